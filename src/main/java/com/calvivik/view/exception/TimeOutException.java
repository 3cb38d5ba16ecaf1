/*
 * Checked exception for a timeout, built with or without a detail message.
 */
package com.calvivik.view.exception;

public class TimeOutException extends Exception {

    private static final long serialVersionUID = -8205722362070208211L;


    public TimeOutException(String detailMessage) {
        super(detailMessage);
    }

    public TimeOutException() {
        super();
    }

}
