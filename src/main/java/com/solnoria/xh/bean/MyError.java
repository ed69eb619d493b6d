/*
 * Immutable pair of the ApiCode a failure belongs to and its user-facing message, posted through
 * EventBus.
 */
package com.solnoria.xh.bean;

public class MyError {

    private int requestCode;
    private String message;

    public MyError(int requestCode, String message) {
        this.requestCode = requestCode;
        this.message = message;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String getMessage() {
        return message;
    }
}
