/*
 * Exercises three of the library's features in turn on one plain activity: the EULA check, push
 * registration with its opt-in prompt, and the ad pop-up. Each feature is created and then
 * settle() drains its background work before the outcome is printed. The EULA line printed before
 * settle() therefore shows only bundled values, and the one printed after it shows what the server
 * returned. Play services must be installed before syronorGCM is constructed, because registration
 * checks for it right away.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.PopupWindow;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServers;
import syronor.execreate.alvastiapremium.kemcosupportlibraly.syronorGCM;
import syronor.execreate.alvastiapremium.syronorAdvPop;
import syronor.support.kemcoeulalib.FullscreenActivity;
import syronor.support.kemcoeulalib.syronorEulaClass;

/**
 * The host game's part, under Robolectric: the replacement servers stand in for the real ones, a
 * plain activity stands in for the game. Prints what the project's code did; asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	/** Lets the code's AsyncTasks finish and their results reach the main thread. */
	private static void settle() throws Exception {
		// The serial executor runs queued tasks one at a time in order, so once this empty task
		// completes, every task queued through it earlier has finished; get throws
		// TimeoutException after 30 seconds.
		FutureTask<Void> done = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		done.get(30, TimeUnit.SECONDS);
		// Runs what the finished tasks posted to the main thread, such as their onPostExecute
		// callbacks, which would otherwise never be delivered here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		// Installing a package named com.google.android.gms is what makes GooglePlayServicesUtil
		// report SUCCESS, so push registration can proceed.
		StubServers.start();
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);

		try {
			// The launcher is expected to throw on an unsigned build, so any Throwable is caught
			// and printed rather than ending the run.
			Robolectric.buildActivity(FullscreenActivity.class).setup();
			System.out.println("launcher FullscreenActivity: started");
		} catch (Throwable refused) {
			System.out.println("launcher FullscreenActivity: refused by its signature check (" + refused + ")");
		}

		Activity game = Robolectric.buildActivity(Activity.class).setup().get();

		syronorEulaClass eula = new syronorEulaClass(game);
		// Before settle() only the bundled EULA is known; after it, the server's newer version, if
		// any, has been saved.
		System.out.println("EULA bundled: version " + eula.EulaVerCheck() + ", update flag " + eula.EulaUpCheck());
		settle();
		System.out.println("EULA after the server: version " + eula.EulaVerCheck() + ", update flag " + eula.EulaUpCheck());

		syronorGCM push = new syronorGCM(game, "80001");
		settle();
		System.out.println("push registration finished: " + push.bGCM_PLAY_SERVICE_AVAILABILITY);
		// A prompt appears only when registration succeeded, so getLatestAlertDialog can be null,
		// for example when Play services is missing.
		push.startGCMcheck();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println(prompt == null ? "push opt-in: no prompt"
				: "push opt-in prompt: \"" + shadowOf(prompt).getTitle() + "\" / \"" + shadowOf(prompt).getMessage() + "\"");

		syronorAdvPop pop = new syronorAdvPop(game);
		pop.adv_view();
		settle();
		// Each value falls back to an empty or zero default when no ad was saved.
		SharedPreferences ad = game.getSharedPreferences("SYRONOR_ADVER", 0);
		System.out.println("ad saved: version " + ad.getString("ADV_VER_KEY", "") + ", height "
				+ ad.getInt("HIGHT_VER_KEY", 0) + ", page " + ad.getString("HTML_NAME_KEY", ""));
		PopupWindow shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		System.out.println("ad pop-up shown: " + (shown != null && shown.isShowing()));
		// Releases the pop-up's views and images once the outcome has been printed.
		pop.freeAdvView();
	}
}
