package com.calvivik.view.xmpp;

/**
 * Asks the chat server for the users of the signed-in account: an empty user list, answered by an
 * AccountUsersIQ that holds them.
 */
public class QueryAccountIQ extends AccountUsersIQ {

}
