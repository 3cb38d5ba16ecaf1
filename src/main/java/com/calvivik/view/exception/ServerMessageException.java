package com.calvivik.view.exception;

/**
 * An error the server sent back in its reply ("error", optionally with "@errorno" appended).
 */
public class ServerMessageException extends Exception {

    private static final long serialVersionUID = 3263916730150414427L;

    public ServerMessageException(String detailMessage) {
        super(detailMessage);
    }

}
