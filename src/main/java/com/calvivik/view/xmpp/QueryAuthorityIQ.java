package com.calvivik.view.xmpp;

/**
 * Asks the chat server for the user's mobile settings, answered by an AuthorityIQ.
 */
public class QueryAuthorityIQ extends AuthorityIQ {

}
