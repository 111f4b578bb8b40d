/*
 * Stand-in for Firebase's token source: this install's push token, made once and kept.
 */
package com.google.firebase.messaging;

import java.util.UUID;

public class FirebaseMessaging {
	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
	private final String token = UUID.randomUUID().toString();

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	/**
	 * This returns the token itself, unlike Firebase, which returns a Task of it.
	 */
	public String getToken() {
		return token;
	}
}
