package net.zalvovan.crash.impl;

/**
 * Codes put in a report's TAG for crashes that ran out of memory.
 */
enum ErrorCode {
    VM_OUT_OF_MEMORY(1),
    NATIVE_OUT_OF_MEMORY(2);

    final int code;

    ErrorCode(int code) {
        this.code = code;
    }
}
