/*
 * Checks syronorEulaClass against the bundled EULA and against StubServers' EULA server, whose
 * file is at version 2. It does so by reading the version and the update flag before and after
 * Host.runBackground(), and by reading the SYRONOR_EULA preferences. The EulaActivity tests check
 * how the screen is started and how it returns to the game.
 */
package syronor.support.kemcoeulalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import syronor.Host;

@RunWith(RobolectricTestRunner.class)
public class EulaTest {
	private Activity game;
	private SharedPreferences saved;

	@Before
	public void setUp() throws Exception {
		game = Host.game();
		saved = game.getSharedPreferences("SYRONOR_EULA", 0);
	}

	@Test
	public void bundledEulaIsSavedOnFreshInstall() {
		syronorEulaClass eula = new syronorEulaClass(game);

		// Without the background fetch, only the bundled version 1 is known, and it counts as an
		// update awaiting agreement.
		assertEquals("1", eula.EulaVerCheck());
		assertTrue(eula.EulaUpCheck());
		String text = saved.getString("EULA_STRING", "");
		assertTrue(text.startsWith("eulalang=ja\n"));
		assertTrue(text.contains("eulalang=en\n<HTML>"));
	}

	@Test
	public void newerEulaIsFetchedFromServer() {
		syronorEulaClass eula = new syronorEulaClass(game);
		Host.runBackground();

		assertEquals("2", eula.EulaVerCheck());
		assertTrue(eula.EulaUpCheck());
		assertTrue(saved.getString("EULA_STRING", "").contains("End User License Agreement, version 2"));
	}

	@Test
	public void nothingNewerLeavesTheSavedEula() {
		// A saved version 2 is not older than the server's, so the server answers with an empty
		// body; the saved text stays and no update awaits agreement.
		saved.edit().putString("EULA_VER", "2").putString("EULA_STRING", "agreed").commit();

		syronorEulaClass eula = new syronorEulaClass(game);
		Host.runBackground();

		assertEquals("2", eula.EulaVerCheck());
		assertEquals("agreed", saved.getString("EULA_STRING", ""));
		assertFalse(eula.EulaUpCheck());
	}

	@Test
	public void agreementClearsTheUpdate() {
		syronorEulaClass eula = new syronorEulaClass(game);
		Host.runBackground();
		assertTrue(eula.EulaUpCheck());

		eula.EulaUpCheckOK();

		assertFalse(eula.EulaUpCheck());
	}

	@Test
	public void eulaScreenIsStartedAndRefusedUnsigned() {
		new syronorEulaClass(game);

		EulaActivity.showEula(game);

		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(EulaActivity.class.getName(), started.getComponent().getClassName());
		// showEula is expected to store the caller's class in the static bootActClass so the
		// screen can return to it.
		assertEquals(game.getClass(), EulaActivity.bootActClass);
		Host.assertRefused(EulaActivity.class, started);
	}

	@Test
	public void closeReturnsToTheGameAfterTheProcessIsRestored() {
		EulaActivity.showEula(game);
		Intent started = shadowOf(game).getNextStartedActivity();
		// Clearing the static field imitates a restarted process that has lost it; close() is then
		// expected to find the game's class through the start intent.
		EulaActivity.bootActClass = null;

		// get() without create() never runs onCreate, so the signature check that would stop the
		// screen is not reached.
		EulaActivity screen = Robolectric.buildActivity(EulaActivity.class, started).get();
		screen.close();

		assertEquals(game.getClass().getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void sampleScreenIsRefusedUnsigned() {
		Host.assertRefused(FullscreenActivity.class, null);
	}
}
