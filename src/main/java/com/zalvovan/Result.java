package com.zalvovan;

/** The outcome of an SDK call: code 0 is success; detail is the API's own error number. */
public class Result {
	private final int code;
	private final int detail;
	private final String message;

	public Result(int code, String message) {
		this(code, 0, message);
	}

	public Result(int code, int detail, String message) {
		this.code = code;
		this.detail = detail;
		this.message = message;
	}

	public boolean isSuccess() {
		return code == 0;
	}

	@Override
	public String toString() {
		return "Result{code=" + code + ", detail=" + detail + ", message=" + message + "}";
	}
}
