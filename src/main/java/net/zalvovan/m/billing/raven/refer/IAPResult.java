/*
 * Carries the outcome of a billing call as a numeric code and a message, built either from one of
 * the fixed IAPResponse constants or from a raw code and text. Success is decided by the code
 * alone.
 */
package net.zalvovan.m.billing.raven.refer;

/**
 * The result of a billing call: a response code and its message. Code 0 is success.
 */
public class IAPResult {
	/**
	 * Codes are 0 for success, -1001 to -1003 for the first group of failures and -2001 to -2003
	 * for the billing server group.
	 */
	public enum IAPResponse {
		RESPONSE_OK(0, "Success."),
		PARAMETER_INVALIDATE(-1001, "Invalid parameter."),
		INITIALIZE_FAIL(-1002, "Initialization failed."),
		EXCEPTION_OCCURE(-1003, "An exception occurred."),
		BILL_SERVER_ERROR(-2001, "Billing server error."),
		BILL_REGIST_ERROR(-2002, "Billing regist error."),
		BILL_VERIFY_ERROR(-2003, "Billing verify error.");

		private final int response;
		private final String message;

		IAPResponse(int response, String message) {
			this.response = response;
			this.message = message;
		}

		public int getResponse() {
			return response;
		}

		public String getMessage() {
			return message;
		}
	}

	private final int response;
	private final String message;

	public IAPResult(IAPResponse response) {
		this(response.getResponse(), response.getMessage());
	}

	public IAPResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Only the code is compared, so new IAPResult(0, "any text") counts as success and the message
	 * plays no part.
	 */
	public boolean isSuccess() {
		return response == IAPResponse.RESPONSE_OK.getResponse();
	}
}
