/*
 * Email request payload; the constructor creates the nested client, so it starts out non-null.
 */
package com.quaralix.quaralix.models;

public class ClientEmailBody {
	
	public Client client;
	
	public ClientEmailBody() {
		client = new Client();
	}
	
	public static class Client {
		public String email;
	}
}
