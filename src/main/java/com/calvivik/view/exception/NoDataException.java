package com.calvivik.view.exception;

/**
 * The server answered, but without the data asked for. The message is shown to the user.
 */
public class NoDataException extends Exception {

    private static final long serialVersionUID = -4533818346722951374L;

    public NoDataException(String detailMessage) {
        super(detailMessage);
    }

}
