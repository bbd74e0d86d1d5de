/*
 * Generic over T, so one envelope type parses every endpoint's payload. The class only exposes its
 * three fields through getters.
 */
package com.weldalix.ebike.entity;

/**
 * Envelope of every server answer: code 600 means success and result holds the payload; any other
 * code carries its message in error.
 */
public class HttpResult<T> {

    int code;
    String error;
    T result;

    public int getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

    public T getResult() {
        return result;
    }
}
