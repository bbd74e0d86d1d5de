/*
 * Unchecked, so it can be thrown inside stream operators and reach onError. BaseActivity.showError
 * shows its message as-is.
 */
package com.weldalix.ebike.http;

/**
 * A server answer whose code is not 600: code is the server's code, the message its error text.
 */
public class ApiException extends RuntimeException {

    private int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
