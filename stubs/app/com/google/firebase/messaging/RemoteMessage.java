/*
 * Stand-in for Firebase's RemoteMessage: a push message with an optional notification body and a
 * data map.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
	private final Notification notification;
	private final Map<String, String> data;

	public RemoteMessage(String body, Map<String, String> data) {
		this.notification = body == null ? null : new Notification(body);
		// A null data map stays null here, while Firebase's getData always gives a map.
		this.data = data;
	}

	public Notification getNotification() {
		return notification;
	}

	public Map<String, String> getData() {
		return data;
	}

	public static class Notification {
		private final String body;

		Notification(String body) {
			this.body = body;
		}

		public String getBody() {
			return body;
		}
	}
}
