/*
 * Checks the ad pop-up against StubServers' ad server. Each test creates syronorAdvPop on a fresh
 * activity, calls one of its show methods and runs the held background work with
 * Host.runBackground(). It then inspects the latest PopupWindow and the SYRONOR_ADVER preferences.
 * The helpers locate views by their position in the pop-up's layout, so changing the order of that
 * layout's children breaks them.
 */
package syronor.execreate.alvastiapremium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;
import syronor.Host;

@RunWith(RobolectricTestRunner.class)
public class AdvPopTest {
	private Activity game;
	private StubServers servers;
	private SharedPreferences saved;

	@Before
	public void setUp() throws Exception {
		game = Host.game();
		// Host.game() has already started the servers; start() returns the same running instance,
		// fetched here so that adVersion can be changed.
		servers = StubServers.start();
		saved = game.getSharedPreferences("SYRONOR_ADVER", 0);
	}

	/**
	 * Robolectric records the most recent PopupWindow of the application, so this is null until
	 * the code creates one.
	 */
	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	// The pop-up's layout holds the banner, the news button and the ad (close tab, then the page).
	private static View part(int index) {
		return ((ViewGroup) popup().getContentView()).getChildAt(index);
	}

	private static WebView adPage() {
		// The ad part's second child is the page container, and the WebView is that container's
		// second child.
		ViewGroup page = (ViewGroup) ((ViewGroup) part(2)).getChildAt(1);
		return (WebView) page.getChildAt(1);
	}

	private static void touch(View view, int action) {
		// Times and coordinates are all zero; only the action differs from one tap to the next.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	private static int drawnFrom(ImageView image) {
		// The drawable's shadow remembers the resource id it was loaded from, so the banner can be
		// compared with R.drawable values.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void newsModeShowsTheUpdatedAdAndRemembersTheChoice() {
		syronorAdvPop pop = new syronorAdvPop(game);
		// The preferences start empty, so the server answers UPDATE,2,150,news.html, which the
		// asserts below expect to be saved and loaded.
		pop.adv_view(10, 20);
		Host.runBackground();

		assertEquals("2", saved.getString("ADV_VER_KEY", ""));
		assertEquals(150, saved.getInt("HIGHT_VER_KEY", 0));
		assertEquals("news.html", saved.getString("HTML_NAME_KEY", ""));
		assertTrue(popup().isShowing());
		assertEquals(View.VISIBLE, part(2).getVisibility());
		assertEquals("http://www.adhost.example/ad/news.html", shadowOf(adPage()).getLastLoadedUrl());

		// Releasing a touch on the close tab (child 0 of the ad part) folds the ad away: OPEN_FLAG
		// becomes false and the news button is shown in its place.
		touch(((ViewGroup) part(2)).getChildAt(0), MotionEvent.ACTION_UP);

		assertFalse(saved.getBoolean("OPEN_FLAG", true));
		assertEquals(View.VISIBLE, part(1).getVisibility());
		assertEquals(View.GONE, part(2).getVisibility());

		// Pressing the news button reopens the ad and stores OPEN_FLAG as true.
		touch(part(1), MotionEvent.ACTION_DOWN);

		assertTrue(saved.getBoolean("OPEN_FLAG", false));
		assertEquals(View.GONE, part(1).getVisibility());
		assertEquals(View.VISIBLE, part(2).getVisibility());
	}

	@Test
	public void okReusesTheSavedAd() {
		// With version 2 saved, the server answers OK. The saved height 120 and page saved.html
		// are then expected instead of 150 and news.html, and OPEN_FLAG false starts the ad
		// folded.
		saved.edit().putString("ADV_VER_KEY", "2").putInt("HIGHT_VER_KEY", 120)
				.putString("HTML_NAME_KEY", "saved.html").putBoolean("OPEN_FLAG", false).commit();

		new syronorAdvPop(game).adv_view(10, 20);
		Host.runBackground();

		assertTrue(popup().isShowing());
		assertEquals(View.VISIBLE, part(1).getVisibility());
		assertEquals("http://www.adhost.example/ad/saved.html", shadowOf(adPage()).getLastLoadedUrl());
		assertEquals(120, saved.getInt("HIGHT_VER_KEY", 0));
	}

	@Test
	public void okWithoutSavedAdBuildsNothing() {
		// With an empty version, the server answers OK to a device that has no saved version, so
		// there is no ad to show and no pop-up is expected.
		servers.adVersion = "";
		try {
			new syronorAdvPop(game).adv_view();
			Host.runBackground();
		} finally {
			// Restored in finally because the server object outlives this test, and the other
			// tests expect version 2.
			servers.adVersion = "2";
		}

		assertNull(popup());
		assertEquals("", saved.getString("ADV_VER_KEY", ""));
	}

	@Test
	public void englishDeviceGetsTheEnglishBanner() {
		new syronorAdvPop(game).adv_view();
		Host.runBackground();

		assertEquals(R.drawable.kemcobanner_en, drawnFrom((ImageView) part(0)));
	}

	@Test
	public void bannerModeShowsSizedBannerThenHidesAndReleases() {
		syronorAdvPop pop = new syronorAdvPop(game);

		pop.adv_bunner_view(5, 7);
		Host.runBackground();

		ImageView banner = (ImageView) part(0);
		assertTrue(popup().isShowing());
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(R.drawable.kemcobanner_en, drawnFrom(banner));
		// The banner spans the screen's shorter side at the 640 by 75 proportions; for example, a
		// 480-pixel side gives (int) (480 / 640f × 75) = 56 pixels of height.
		int side = Math.min(game.getResources().getDisplayMetrics().widthPixels,
				game.getResources().getDisplayMetrics().heightPixels);
		assertEquals(side, popup().getWidth());
		assertEquals((int) (side / 640f * 75f), popup().getHeight());

		pop.adv_view_off();

		assertFalse(popup().isShowing());

		// Kept before freeAdvView so that its content view can still be inspected after the
		// release.
		PopupWindow hidden = popup();
		pop.freeAdvView();

		assertNull(banner.getDrawable());
		assertNull(hidden.getContentView().getBackground());
	}
}
