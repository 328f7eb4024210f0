/*
 * Handles two kinds of intent on the IntentService worker thread: local reminder alarms tagged
 * ALM_STATE=almstart, and push messages handed over by GcmBroadcastReceiver. An alarm posts a
 * notification with text from string resources, increments gcm_daycnt in the "gcm" preferences and
 * schedules the next alarm from the comma-separated cumulative offsets in gcm_timerset, which
 * syronorGCM writes. A push message of the regular message type posts its message and title
 * extras, and then the receiver's wake lock is released. Both paths go through sendNotification,
 * whose notification opens the activity named by the PlayMainActivity meta-data.
 */
package syronor.execreate.alvastiapremium.kemcosupportlibraly;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

	/**
	 * A fixed id, so each new notification replaces the one before it.
	 */
	public static final int NOTIFICATION_ID = 1;

	NotificationCompat.Builder builder;
	private NotificationManager mNotificationManager;

	/**
	 * Offsets in milliseconds: 259200000 is 3 days, 604800000 is 7 days, and 2678400000 is 31
	 * days.
	 */
	public static final long DEFAULT_DAY = 259200000L;
	public static final long WEEK_DAY = 604800000L;
	public static final long MONTH_DAY = 2678400000L;

	/**
	 * Cumulative schedule used when gcm_timerset has not been stored.
	 */
	private static final String set_timer_arr = DEFAULT_DAY + "," + WEEK_DAY + ","
			+ MONTH_DAY;

	private PendingIntent getPendingAlm() {
		Intent intervalIntent = new Intent(getApplication(), GcmIntentService.class);
		intervalIntent.putExtra("ALM_STATE", "almstart");

		// The target class, extra and request code 0 are the same as in syronorGCM.getPendingAlm, so
		// both sides refer to one alarm and either can replace or cancel it.
		PendingIntent PIntent = PendingIntent.getService(getApplication(), 0,
				intervalIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		return PIntent;
	}

	public GcmIntentService() {
		super("GcmIntentService");
	}

	static final String TAG = "GCMDemo";

	@SuppressLint("InlinedApi")
	@Override
	protected void onHandleIntent(Intent intent) {

		String stGcmalm = intent.getStringExtra("ALM_STATE");
		// Push intents carry no ALM_STATE, so the value is normalised to "" before equals is
		// called on it.
		stGcmalm = stGcmalm != null ? stGcmalm : "";

		if (stGcmalm.equals("almstart")) {
						Resources resource = getApplication().getResources();

						int iAppName = resource.getIdentifier("notificationTitle",
								"string",
								getPackageName());
						int iAppMsg = resource.getIdentifier("notificationMessage",
								"string",
								getPackageName());

						String stName = resource.getString(iAppName);
						String stMsg = resource.getString(iAppMsg);

						sendNotification(stMsg, stName);

			// アラーム回数をセーブ
			SharedPreferences prefs = getApplicationContext().getSharedPreferences(
					"gcm", 0);
			SharedPreferences.Editor editor = prefs.edit();

			// gcm_daycnt counts alarms fired since syronorGCM last reset it to 0. After the
			// increment it indexes the next cumulative offset.
			int idaycnt = prefs.getInt("gcm_daycnt", 0);
			idaycnt++;
			String stSetTimerArr = prefs.getString("gcm_timerset", set_timer_arr);
			String[] arTimerArr = stSetTimerArr.split(",", 0);

			// Index 0 is never used here, because almOn in syronorGCM schedules the first offset.
			if (arTimerArr.length > idaycnt) {

				// A non-numeric entry throws NumberFormatException. It is swallowed, so the alarm
				// is skipped but the count is still saved below.
				try {

					long delay = Long.valueOf(arTimerArr[idaycnt]);

					if (idaycnt > 0) {
						delay = delay - Long.valueOf(arTimerArr[idaycnt - 1]);
					}

					AlarmManager am = (AlarmManager) getApplication().getSystemService(
							Context.ALARM_SERVICE);

					// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
					am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
							+ delay, getPendingAlm());
				} catch (Exception e) {
				}

			}

			// Saved even when no alarm was scheduled, so the count keeps growing past the end of
			// the list.
			editor.putInt("gcm_daycnt", idaycnt);
			editor.commit();
		} else {

			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			// The getMessageType() intent parameter must be the intent you received
			// in your BroadcastReceiver.
			String messageType = gcm.getMessageType(intent);

			String usrmessage = intent.getStringExtra("message");
			String title = intent.getStringExtra("title");

			// A message with no extras posts nothing, but the wake lock is still released below.
			if (!extras.isEmpty()) { // has effect of unparcelling Bundle
				/**
				 * Filter messages based on message type. Only regular messages
				 * are shown; send errors and deleted messages are ignored.
				 */
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
						.equals(messageType)) {
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
						.equals(messageType)) {
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
						.equals(messageType)) {
					sendNotification(usrmessage, title);
				}
			}

			// Release the wake lock provided by the WakefulBroadcastReceiver.
			GcmBroadcastReceiver.completeWakefulIntent(intent);

		}

	}

	// Put the message into a notification and post it.
	private void sendNotification(String msg, String title) {

		// Any failure, such as a missing PlayMainActivity meta-data entry or class, drops the
		// notification silently.
		try {
			ApplicationInfo ai;
			ai = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;

			Class<?> classMain = Class.forName(
					bundle.getString("PlayMainActivity"), false, getClassLoader());

			// パッケージ名によってアイコンを変える
			String stIconName;
			if (getPackageName().indexOf("sugotoku") != -1) {
				stIconName = "icd_app_sugo_s";

			} else {
				stIconName = "app_icon";
			}

			int iIconID = getResources().getIdentifier(stIconName, "drawable",
					getPackageName());
			int iSmalliconID = getResources().getIdentifier("small_icon",
					"drawable", getPackageName());
			Bitmap bm = BitmapFactory.decodeResource(getResources(), iIconID);

			mNotificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// Request code 0 with no flags, so a PendingIntent matching an earlier one is reused.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, classMain), 0);
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this)
							.setSmallIcon(iSmalliconID).setContentTitle(title)
							.setLargeIcon(bm)
							.setContentText(msg);
			// Auto-cancel removes the notification when it is tapped.
			mBuilder.setAutoCancel(true);
			mBuilder.setContentIntent(contentIntent);

			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		} catch (Exception e) {
		}

	}

}
