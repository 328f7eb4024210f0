// Stand-in for Google Play services' GCM client (neither Play services nor Google's push service
// can be had here): registration ids are computed on the device from the app and the sender ids.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null) {
			throw new IOException("MISSING_SENDER");
		}
		// The same package and senders always give the same id here, unlike ids issued by Google's
		// server.
		String key = context.getPackageName() + ":" + String.join(",", senderIds);
		return "APA91" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
