package net.zalvovan.crash.impl;

/**
 * Outcome of one request: code 0 is success; 1 is an HTTP failure status; 65538 a request that
 * could not be made; 65539 and 65540 a network failure and a timeout.
 */
class RequestResult {

    private final int code;
    private final String message;

    RequestResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        return "RequestResult{code=" + code + ", message=" + message + "}";
    }
}
