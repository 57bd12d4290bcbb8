/*
 * Shared mail-test settings: a host taken from the general test constants, three numbered POP3
 * user and password pairs, and a message text.
 */
package com.solmevia.net.test;

public interface Constants {
	String TestHost = com.solmevia.test.Constants.TestHost;

	String TestPOP3RemoteUser1 = "test";
	String TestPOP3Password1 = "pass";
	String TestPOP3RemoteUser2 = "test2";
	String TestPOP3Password2 = "pass2";
	String TestPOP3RemoteUser3 = "test3";
	String TestPOP3Password3 = "pass3";
	
    String TestMessageText = "Automatically generated Tiger test";
}
