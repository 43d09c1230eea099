// Stand-in for the Google Play services class GoogleCloudMessaging, written from the app's calls.
// No push service is reached: register only makes up a registration id.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	/** Message type of a downstream message. */
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static GoogleCloudMessaging instance = null;

	private final Context context;
	/**
	 * Made once per instance, so repeated registrations give the same id.
	 */
	private final String instanceID = UUID.randomUUID().toString();

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		return instance;
	}

	/**
	 * Returns "package:senderIds:instanceUUID" at once; nothing is sent anywhere.
	 */
	public String register(String... senderIds) throws IOException {
		return context.getPackageName() + ":" + TextUtils.join(",", senderIds) + ":" + instanceID;
	}

	/**
	 * For a com.google.android.c2dm.intent.RECEIVE intent, its "message_type" extra or
	 * MESSAGE_TYPE_MESSAGE when there is none; null for any other intent.
	 */
	public String getMessageType(Intent intent) {
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
			return null;
		String messageType = intent.getStringExtra("message_type");
		return (messageType != null) ? messageType : MESSAGE_TYPE_MESSAGE;
	}
}
