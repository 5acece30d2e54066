/*
 * Runs the app under Robolectric against a local HTTP server that serves stubs/server. The server
 * is restarted for each test, and some tests put their own XML in place of a file. Helpers launch
 * the main activity as the launcher would, wait for its background downloads, and read its private
 * fields by reflection to tell which album image shows. The tests drive swipes, D-pad keys, the
 * option menu and slide show, saving and emailing the image, the series list, the ad config and
 * the album update check, and confirm that stored settings survive a bad or missing server.
 */
package com.obvilor.CuteSerials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CuteSerialsTest {
	/**
	 * Reassigned by serveInstead and by some tests, so stopServer stops whichever server is
	 * current.
	 */
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		server = ConfigServer.serve();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Serves the given files' content in place of stubs/server's from now on. */
	private void serveInstead(String... nameAndContent) throws Exception {
		server.stop(0);
		server = ConfigServer.serve(nameAndContent);
	}

	/** Starts the app as the launcher does and lets its downloads finish. */
	private CuteSerials launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Checks that the manifest makes CuteSerials the launcher screen, so every test starts
		// where a user would.
		assertEquals(CuteSerials.class.getName(), intent.getComponent().getClassName());
		CuteSerials activity = Robolectric.buildActivity(CuteSerials.class, intent).setup().get();
		// The activity's downloads run as AsyncTasks; without this wait the tests would read state
		// before the config and album checks apply.
		finishBackgroundWork();
		return activity;
	}

	/** Waits for the AsyncTasks started so far, then runs what they posted to the UI thread. */
	static void finishBackgroundWork() throws Exception {
		// A task queued on the serial executor runs only after the tasks queued before it, so a
		// result from this marker means the earlier execute() downloads have finished. Idling the
		// main looper then runs their onPostExecute, and the 20-second limit turns a stuck
		// download into a TimeoutException.
		FutureTask<Void> marker = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		marker.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertShows(CuteSerials activity, int index) throws Exception {
		// imgidx and listImages are private and read by reflection; the shown bitmap is compared
		// by width and height with the asset decoded afresh, since it is a different Bitmap
		// object.
		assertEquals(index, (int) ReflectionHelpers.getField(activity, "imgidx"));
		Vector<String> album = ReflectionHelpers.getField(activity, "listImages");
		Bitmap expected = BitmapFactory.decodeStream(activity.getAssets().open(album.get(index)));
		ImageSwitcher switcher = activity.findViewById(R.id.ImageSwitcher);
		// Robolectric's ViewAnimator keeps a displayed child of its own, so the view that
		// ImageSwitcher.setImageDrawable fills stays the one getNextView() names.
		Bitmap shown = ((BitmapDrawable) ((ImageView) switcher.getNextView()).getDrawable()).getBitmap();
		assertEquals(expected.getWidth(), shown.getWidth());
		assertEquals(expected.getHeight(), shown.getHeight());
	}

	private static void fling(View view, float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		// A down, a move to the midpoint and an up within 20 ms at a fixed height make one quick
		// horizontal gesture; the tests pass 300 to 50 to go forward and 50 to 300 to go back.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	private static void key(CuteSerials activity, int action, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
	}

	private static AdView banner(CuteSerials activity, int container) {
		LinearLayout layout = activity.findViewById(container);
		// Null when nothing was added to the container; otherwise its first child is taken as the
		// banner.
		return layout.getChildCount() == 0 ? null : (AdView) layout.getChildAt(0);
	}

	@Test
	public void launch_showsFirstImageOfTheAlbum() throws Exception {
		CuteSerials activity = launch();
		Vector<String> album = ReflectionHelpers.getField(activity, "listImages");
		assertEquals("a_red_circle.png", album.get(0));
		assertShows(activity, 0);
	}

	@Test
	public void swipe_movesBothWaysAndWraps() throws Exception {
		CuteSerials activity = launch();
		View switcher = activity.findViewById(R.id.ImageSwitcher);
		int last = ReflectionHelpers.<Vector<String>>getField(activity, "listImages").size() - 1;
		// Right to left moves forward and left to right moves back; back from 0 wraps to the last
		// index, and forward from the last wraps to 0.
		fling(switcher, 300, 50);
		assertShows(activity, 1);
		fling(switcher, 50, 300);
		assertShows(activity, 0);
		fling(switcher, 50, 300);
		assertShows(activity, last);
		fling(switcher, 300, 50);
		assertShows(activity, 0);
		fling(switcher, 300, 290); // too short to count
		assertShows(activity, 0);
	}

	@Test
	public void dpad_movesOnReleaseAndStopsSlideShow() throws Exception {
		CuteSerials activity = launch();
		activity.findViewById(R.id.ImageSwitcher).requestFocus();
		shadowOf(activity).clickMenuItem(R.id.slide_show);
		// The key down alone leaves the slide show running; only the release moves the image and
		// stops the timer.
		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(activity.timer_started);
		key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
		assertShows(activity, 1);
		assertFalse(activity.timer_started);
		assertEquals("Slide show stopped", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle(); // a tick posted before the stop may still move once
		// Read after the idle so a last tick cannot change it; releasing right then goes back one,
		// for example from 2 to 1.
		int shown = ReflectionHelpers.getField(activity, "imgidx");
		key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertShows(activity, shown - 1);
	}

	@Test
	public void optionButton_opensMenuWithFourItems() throws Exception {
		CuteSerials activity = launch();
		activity.findViewById(R.id.optionButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the menu panel is a window of its own beside the activity's
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		String[] roots = windows.getViewRootNames();
		// The newest root view is the menu panel, whose first child holds one row per item.
		ViewGroup menu = (ViewGroup) ((ViewGroup) windows.getRootView(roots[roots.length - 1])).getChildAt(0);
		assertEquals(4, menu.getChildCount());
		assertEquals("Slide show", ((TextView) menu.getChildAt(0)).getText().toString());
	}

	@Test
	public void slideShow_advancesUntilChosenAgain() throws Exception {
		CuteSerials activity = launch();
		shadowOf(activity).clickMenuItem(R.id.slide_show);
		assertEquals("Slide show started", ShadowToast.getTextOfLatestToast());
		// Polls at most 100 times with 20 ms sleeps, about two seconds, idling the looper so timer
		// ticks posted to it run, until the index leaves 0.
		for (int i = 0; i < 100 && (int) ReflectionHelpers.getField(activity, "imgidx") == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertShows(activity, 1);
		shadowOf(activity).clickMenuItem(R.id.slide_show);
		assertEquals("Slide show stopped", ShadowToast.getTextOfLatestToast());
		// Stopping also clears the timer field, not just the flag.
		assertNull(activity.timer);

		// Closing the screen during a slide show ends its timer.
		ActivityController<CuteSerials> closed = Robolectric.buildActivity(CuteSerials.class).setup();
		shadowOf(closed.get()).clickMenuItem(R.id.slide_show);
		Timer timer = closed.get().timer;
		closed.pause().stop().destroy();
		// A cancelled java.util.Timer rejects schedule with IllegalStateException, so this shows
		// that destroy cancelled the timer captured while the show ran.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0));
	}

	@Test
	public void saveFile_writesTheImageBytes() throws Exception {
		// Saved files go under /sdcard, so that directory is created before launch.
		new File("/sdcard").mkdirs();
		CuteSerials activity = launch();
		shadowOf(activity).clickMenuItem(R.id.save_file);
		byte[] image = Files.readAllBytes(new File("src/main/assets/a_red_circle.png").toPath());
		// GetFilename is private and takes the image bytes, so calling it with the asset's bytes
		// predicts the saved file's name.
		String name = ReflectionHelpers.callInstanceMethod(activity, "GetFilename",
				ReflectionHelpers.ClassParameter.from(byte[].class, image));
		assertEquals("File saved:/sdcard/cuteserials/" + name, ShadowToast.getTextOfLatestToast());
		assertArrayEquals(image, Files.readAllBytes(new File("/sdcard/cuteserials/" + name).toPath()));
	}

	/**
	 * Native graphics mode makes Bitmap encoding real, so the attachment's size and MIME type can
	 * be decoded back from the file.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void sendEmail_attachesTheImageAsJpeg() throws Exception {
		new File("/sdcard").mkdirs();
		CuteSerials activity = launch();
		shadowOf(activity).clickMenuItem(R.id.send_email);
		File file = new File("/sdcard/" + activity.getString(R.string.tmpPicFileName));
		BitmapFactory.Options options = new BitmapFactory.Options();
		assertEquals(120, BitmapFactory.decodeStream(new FileInputStream(file), null, options).getWidth());
		assertEquals(90, options.outHeight);
		assertEquals("image/jpeg", options.outMimeType);
		// Robolectric records the started intent instead of launching it, so the email intent's
		// extras can be checked directly.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals(activity.getString(R.string.sendEmailTitle), intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.sendEmailContent), intent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(file), intent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void getMore_listsSeriesAndOpensTheTappedLink() throws Exception {
		// Two entries, so tapping row 1 checks that the second name maps to the second link.
		serveInstead("serieslist.xml", "<serieslist version=\"2\">"
				+ "<series name=\"Foxes\" link=\"market://details?id=foxes\"/>"
				+ "<series name=\"Owls\" link=\"market://details?id=owls\"/></serieslist>");
		CuteSerials activity = launch();
		shadowOf(activity).clickMenuItem(R.id.get_more);
		Intent started = shadowOf(activity).getNextStartedActivity();
		// The recorded intent is launched by hand; SeriesList then downloads the list, so
		// background work is finished again.
		SeriesList list = Robolectric.buildActivity(SeriesList.class, started).setup().get();
		finishBackgroundWork();
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals("Owls", list.getListAdapter().getItem(1));
		shadowOf(list.getListView()).performItemClick(1);
		Intent market = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=owls", market.getDataString());
	}

	@Test
	public void adConfig_isStoredMovesTheBannerAndServesTheNextLaunch() throws Exception {
		// Layout top moves the banner from b1 to b2, and the adid becomes the banner's text.
		serveInstead("adconfig.xml", "<config><layout>top</layout><adid>other-unit</adid></config>");
		CuteSerials activity = launch();
		SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
		assertEquals("top", settings.getString("layoutConfig", null));
		assertEquals("other-unit", settings.getString("adidConfig", null));
		assertNull(banner(activity, R.id.b1));
		assertEquals("other-unit", banner(activity, R.id.b2).getText().toString());

		// Built with create() only and no wait, so the banner here comes from the settings the
		// previous launch stored.
		CuteSerials next = Robolectric.buildActivity(CuteSerials.class).create().get();
		assertNull(banner(next, R.id.b1));
		assertEquals("other-unit", banner(next, R.id.b2).getText().toString());
		banner(next, R.id.b2).performClick();
		assertEquals(View.GONE, next.findViewById(R.id.b2).getVisibility());

		// First an unfinished document with no adid, then no server at all; neither changes the
		// stored layout or unit.
		for (boolean serving : new boolean[] { true, false }) {
			server.stop(0);
			if (serving) {
				server = ConfigServer.serve("adconfig.xml", "<config><layout>safe</layout>");
			}
			activity = launch();
			assertEquals("top", settings.getString("layoutConfig", null));
			assertEquals("other-unit", banner(activity, R.id.b2).getText().toString());
		}
	}

	@Test
	public void bannerClick_hidesItsContainerUnlessSafe() throws Exception {
		CuteSerials activity = launch();
		// Under the default served config the click leaves b1 shown; under layout top the clicked
		// b2 is hidden.
		banner(activity, R.id.b1).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.b1).getVisibility());

		serveInstead("adconfig.xml", "<config><layout>top</layout><adid>other-unit</adid></config>");
		activity = launch();
		banner(activity, R.id.b2).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.b2).getVisibility());
	}

	@Test
	public void albumUpdate_toastsAndStoresOnlyANewerVersion() throws Exception {
		// Version 5 is taken as an update: the toast shows and 5 is stored.
		serveInstead("serieslist.xml", "<serieslist version=\"5\"/>");
		CuteSerials activity = launch();
		assertEquals(activity.getString(R.string.XmlToastInfo), ShadowToast.getTextOfLatestToast());
		SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
		assertEquals(5, settings.getInt("ver", -1));

		// The same version again, or no server, shows no toast and keeps 5.
		for (boolean serving : new boolean[] { true, false }) {
			ShadowToast.reset();
			server.stop(0);
			if (serving) {
				server = ConfigServer.serve("serieslist.xml", "<serieslist version=\"5\"/>");
			}
			launch();
			assertEquals(0, ShadowToast.shownToastCount());
			assertEquals(5, settings.getInt("ver", -1));
		}

		// A version that is not a plain integer ends the check without a crash or a change.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		CountDownLatch crashed = new CountDownLatch(1);
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashed.countDown());
		try {
			// The loop's last pass left no server running, so a new one is started here.
			server = ConfigServer.serve("serieslist.xml", "<serieslist version=\"6.0\"/>");
			launch();
			assertFalse(crashed.await(1, TimeUnit.SECONDS));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(5, settings.getInt("ver", -1));
	}

	@Test
	public void seriesListData_hasNoVersionForBadOrUnversionedXml() {
		// The first document is unterminated and the second has no version attribute; both give
		// null.
		assertNull(SeriesListData.getVersionNumFromXml(new ByteArrayInputStream("<serieslist".getBytes())));
		assertNull(SeriesListData.getVersionNumFromXml(new ByteArrayInputStream("<serieslist/>".getBytes())));
	}
}
