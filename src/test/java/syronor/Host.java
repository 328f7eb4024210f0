/*
 * Gives every test the same setup path. game() starts StubServers and diverts every AsyncTask into
 * a queue, and runBackground() drains that queue later, so a test controls exactly when background
 * work and its main-thread callbacks run. unplug() and assertRefused() cover the cases of
 * unreachable servers and a screen that refuses to start.
 */
package syronor;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.net.ServerSocket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.StubServers;

/** What the tests share: the game's activity, the servers, and the code's AsyncTasks run on cue. */
public final class Host {
	/**
	 * Static, so it is shared across tests in the JVM; game() clears it so that tasks left over
	 * from an earlier test never run in a later one.
	 */
	private static final Queue<Runnable> background = new ConcurrentLinkedQueue<>();

	private Host() {
	}

	/** Starts the replacement servers, holds AsyncTasks back and returns a plain game activity. */
	public static Activity game() throws Exception {
		StubServers.start();
		background.clear();
		// From here on, an AsyncTask that is executed is only queued, not run.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Runs the held AsyncTasks, and what they post to the main thread, until none is left. */
	public static void runBackground() {
		// A callback can start another AsyncTask, which lands in the queue and is run by this same
		// loop.
		for (Runnable task; (task = background.poll()) != null; ) {
			task.run();
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Points the proxies at a closed port, so that every server is unreachable. */
	public static void unplug() throws Exception {
		int closed;
		// Binding to port 0 takes a free port, which closes again when the try block ends, so
		// connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		System.setProperty("http.proxyPort", String.valueOf(closed));
		System.setProperty("https.proxyPort", String.valueOf(closed));
	}

	/** The screen's signature check stops it before it shows anything on this unsigned build. */
	public static void assertRefused(Class<? extends Activity> screen, Intent intent) {
		NullPointerException refused = assertThrows(NullPointerException.class,
				() -> Robolectric.buildActivity(screen, intent).create());
		assertTrue(refused.getMessage(), refused.getMessage().contains("signatures"));
	}
}
