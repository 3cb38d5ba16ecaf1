/*
 * Holds a server's id, name and address as three public strings.
 */
package com.calvivik.view.bean;

public class Server {

	public String serverId;
	public String serverName;
	public String serverAdd;

	public Server() {

	}
}
