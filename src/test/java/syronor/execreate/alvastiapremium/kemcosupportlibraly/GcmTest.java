/*
 * Drives syronorGCM through launches, answers to its opt-in prompt, lost connections and server
 * errors. Results are checked in the gcm preferences, in the per-package registration set kept by
 * StubServers, and in the alarms and notifications. launch() repeats a game start: construct, run
 * the background registration, then call startGCMcheck(); answer() clicks a dialog button and runs
 * the request that the click starts. gcm_error is expected to read 0 after a success, 1 after a
 * failed add and 2 after a failed delete, and the next launch is expected to retry whichever one
 * failed.
 */
package syronor.execreate.alvastiapremium.kemcosupportlibraly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import stubs.StubServers;
import syronor.Host;
import syronor.support.kemcoeulalib.FullscreenActivity;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
	/**
	 * Registration ids are derived from the sender, so another sender such as 80002 yields a
	 * different id.
	 */
	private static final String SENDER = "80001";

	private Activity game;
	private StubServers servers;
	private SharedPreferences gcm;

	@Before
	public void setUp() throws Exception {
		game = Host.game();
		servers = StubServers.start();
		// The server object is shared across tests, so the flag set by
		// serverErrorsCountAsFailedAddAndDelete must be cleared here.
		servers.registrationDown = false;
		gcm = game.getSharedPreferences("gcm", 0);
	}

	/**
	 * Without this package, GooglePlayServicesUtil reports SERVICE_MISSING and register throws;
	 * withoutPlayServicesOptOutIsSavedWithoutPrompt relies on that case.
	 */
	private void installPlayServices() {
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(game.getPackageManager()).installPackage(playServices);
	}

	private String regid(String sender) throws Exception {
		// The same package and sender always give the same id, so this equals the id the code
		// registered.
		return GoogleCloudMessaging.getInstance(game).register(sender);
	}

	private Set<String> registered() {
		// Returns the server's live set: adding to it, as noReportsTheDeletion does, seeds the
		// server.
		return servers.registered(game.getPackageName());
	}

	/** A launch of the game: registration, then the check that init's comment asks for. */
	private syronorGCM launch(String sender) {
		syronorGCM push = new syronorGCM(game, sender);
		Host.runBackground();
		push.startGCMcheck();
		return push;
	}

	private void answer(int button) {
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The click runs the button's listener; idling delivers what the listener posted, and
		// runBackground runs the add or delete request it started.
		prompt.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Host.runBackground();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when nothing has been posted under NOTIFICATION_ID.
		return shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
	}

	private void handle(Intent intent) {
		// The service is created so that it has a context, then onHandleIntent is called directly
		// on this thread rather than on IntentService's worker.
		GcmIntentService service = Robolectric.buildService(GcmIntentService.class, intent).create().get();
		service.onHandleIntent(intent);
	}

	@Test
	public void optInIsAskedOnceRegistered() {
		installPlayServices();

		launch(SENDER);

		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals("Notifications", shadowOf(prompt).getTitle().toString());
		assertEquals(game.getString(syronor.execreate.alvastiapremium.R.string.startGcmCheckDigMessage),
				shadowOf(prompt).getMessage().toString());
		assertEquals("Yes", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("No", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void withoutPlayServicesOptOutIsSavedWithoutPrompt() {
		// Without Play services the expected outcome is a toast showing GcmCheckVerError, no
		// dialog, and both flags saved as false.
		launch(SENDER);

		assertEquals(game.getString(syronor.execreate.alvastiapremium.R.string.GcmCheckVerError),
				ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(gcm.getBoolean("gcm_first_check", true));
		assertFalse(gcm.getBoolean("gcm_ok", true));
	}

	@Test
	public void yesReportsTheRegistration() throws Exception {
		installPlayServices();
		launch(SENDER);

		answer(DialogInterface.BUTTON_POSITIVE);

		String regid = regid(SENDER);
		assertTrue(registered().contains(regid));
		assertEquals(0, gcm.getInt("gcm_error", -1));
		assertEquals(regid, gcm.getString("gcm_regid", null));
		assertTrue(gcm.getBoolean("gcm_ok", false));
		assertFalse(gcm.getBoolean("gcm_first_check", true));
	}

	@Test
	public void noReportsTheDeletion() throws Exception {
		installPlayServices();
		// The id is placed on the server first so that its removal can be observed.
		registered().add(regid(SENDER));
		launch(SENDER);

		answer(DialogInterface.BUTTON_NEGATIVE);

		assertFalse(registered().contains(regid(SENDER)));
		assertEquals(0, gcm.getInt("gcm_error", -1));
		assertFalse(gcm.getBoolean("gcm_ok", true));
		// Opting out is expected to leave no reminder alarms.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void failedAddIsRetriedOnNextLaunch() throws Exception {
		installPlayServices();
		launch(SENDER);
		// The connection is unplugged after the launch, so only the add request started by the Yes
		// answer finds the servers unreachable.
		Host.unplug();

		answer(DialogInterface.BUTTON_POSITIVE);

		assertEquals(1, gcm.getInt("gcm_error", -1));
		assertNull(gcm.getString("gcm_regid", null));
		// Restores the proxy ports that unplug replaced, ready for the retry launch.
		servers.pointProxies();

		launch(SENDER);
		// Runs the work queued by startGCMcheck during this launch, which is where the retry of
		// the failed add is expected.
		Host.runBackground();

		assertEquals(0, gcm.getInt("gcm_error", -1));
		assertEquals(regid(SENDER), gcm.getString("gcm_regid", null));
		assertTrue(registered().contains(regid(SENDER)));
	}

	@Test
	public void failedDeleteIsRetriedOnNextLaunch() throws Exception {
		installPlayServices();
		launch(SENDER);
		answer(DialogInterface.BUTTON_POSITIVE);
		Host.unplug();

		syronorGCM push = launch(SENDER);
		// Called directly while unplugged, so the delete request fails and gcm_error becomes 2.
		push.gcm_delete();
		Host.runBackground();

		assertEquals(2, gcm.getInt("gcm_error", -1));
		assertTrue(registered().contains(regid(SENDER)));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		servers.pointProxies();

		launch(SENDER);
		Host.runBackground();

		assertEquals(0, gcm.getInt("gcm_error", -1));
		assertFalse(registered().contains(regid(SENDER)));
	}

	@Test
	public void serverErrorsCountAsFailedAddAndDelete() throws Exception {
		installPlayServices();
		launch(SENDER);
		// The server is reachable but answers 503, and this is expected to be recorded like a
		// connection failure: 1 for the add, 2 for the delete.
		servers.registrationDown = true;

		answer(DialogInterface.BUTTON_POSITIVE);

		assertEquals(1, gcm.getInt("gcm_error", -1));
		assertNull(gcm.getString("gcm_regid", null));

		syronorGCM push = launch(SENDER);
		Host.runBackground();
		push.gcm_delete();
		Host.runBackground();

		assertEquals(2, gcm.getInt("gcm_error", -1));
	}

	@Test
	public void changedRegistrationIsAddedAgain() throws Exception {
		installPlayServices();
		launch(SENDER);
		answer(DialogInterface.BUTTON_POSITIVE);

		// A different sender gives a new id. The add sends the stored id as stored_regid, and the
		// server drops it, so only the new id remains.
		launch("80002");
		Host.runBackground();

		assertEquals(regid("80002"), gcm.getString("gcm_regid", null));
		assertTrue(registered().contains(regid("80002")));
		assertFalse(registered().contains(regid(SENDER)));
	}

	@Test
	public void remindersFollowTheCumulativeOffsets() {
		installPlayServices();
		launch(SENDER);
		answer(DialogInterface.BUTTON_POSITIVE);
		String title = game.getString(syronor.execreate.alvastiapremium.R.string.notificationTitle);
		String message = game.getString(syronor.execreate.alvastiapremium.R.string.notificationMessage);

		// The offsets 259200000, 604800000 and 2678400000 ms (3, 7 and 31 days) are cumulative, so
		// the gaps between alarms are 3 days, then 345600000 ms (4 days), then 2073600000 ms (24
		// days).
		long[] waits = { 259200000L, 604800000L - 259200000L, 2678400000L - 604800000L };
		for (long wait : waits) {
			ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
			// The alarm was set at some moment before now, so trigger − now − wait equals that
			// moment minus now: never positive, and above −60000 if it was set within the last
			// minute.
			long late = alarm.triggerAtTime - System.currentTimeMillis() - wait;
			assertTrue("alarm off by " + late, late <= 0 && late > -60000);
			Intent fired = shadowOf(alarm.operation).getSavedIntent();
			assertEquals("almstart", fired.getStringExtra("ALM_STATE"));

			// Handling the fired intent is expected to post the reminder and, except after the
			// last offset, to set the next alarm.
			handle(fired);

			assertEquals(title, notification().extras.getString(Notification.EXTRA_TITLE));
			assertEquals(message, notification().extras.getString(Notification.EXTRA_TEXT));
		}
		// After the third offset no alarm remains, and gcm_daycnt has counted all three.
		assertNull(alarms().peekNextScheduledAlarm());
		assertEquals(3, gcm.getInt("gcm_daycnt", 0));
	}

	@Test
	public void nonNumericOffsetEndsTheReminders() {
		// The third argument is the offset list; "soon" cannot be read as a number.
		syronorGCM push = new syronorGCM(game, SENDER, "259200000,soon,2678400000");
		push.almOn();

		// Handling the first alarm is expected to stop at the unreadable second offset, leaving no
		// alarm and gcm_daycnt at 1.
		handle(shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent());

		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals(1, gcm.getInt("gcm_daycnt", 0));
	}

	@Test
	public void pushMessageIsShownAndWakeLockReleased() {
		// Idling delivers the broadcast to GcmBroadcastReceiver, which starts GcmIntentService
		// while holding a wake lock.
		game.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("title", "Event").putExtra("message", "Double points today"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(game.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Handling is expected to post the message's title and text with a tap that opens
		// FullscreenActivity, and to release the wake lock.
		handle(started);

		assertEquals("Event", notification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Double points today", notification().extras.getString(Notification.EXTRA_TEXT));
		Intent opens = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(FullscreenActivity.class.getName(), opens.getComponent().getClassName());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void sendErrorAndDeletedMessagesPostNothing() {
		// Both types other than a message are expected to post nothing yet still release the wake
		// lock.
		for (String type : new String[] { GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR,
				GoogleCloudMessaging.MESSAGE_TYPE_DELETED }) {
			game.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
					.putExtra("message_type", type).putExtra("title", "Event"));
			shadowOf(Looper.getMainLooper()).idle();

			handle(shadowOf(game.getApplication()).getNextStartedService());

			assertNull(notification());
			assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		}
	}

	@Test
	public void launchDialogIsRefusedUnsigned() {
		Host.assertRefused(DialogActivity.class, new Intent(game, DialogActivity.class)
				.putExtra("TITLE", "Alvastia").putExtra("MESSAGE", "Play now?"));
	}
}
