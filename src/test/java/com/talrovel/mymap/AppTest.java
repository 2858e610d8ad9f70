/*
 * Runs LocationView under Robolectric, feeds it location fixes and taps, and reads back the map,
 * status panel, dialogs, notification and files the app writes. Each test begins with the statics
 * reset in newProcess and a screen from startMain, which sets controller and main for every helper
 * that reads views. Time moves only through idle, which advances the paused main looper; waitFor
 * also sleeps, so that the app's own threads can progress. Dialogs that run on their own looper
 * threads are found with nextDialog and driven through threadOf and onThread, and those loopers
 * are quit after each test.
 */
package com.talrovel.mymap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import geocoding.GeocodingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts the app's screens in Robolectric and drives them as a user and the host would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	/**
	 * Set by startMain; a second call replaces both, so an earlier screen is reachable only
	 * through a reference the test kept.
	 */
	protected ActivityController<LocationView> controller;
	protected LocationView main;
	/**
	 * Filled by threadOf so that endWorkerThreads can quit these loopers; otherwise their threads
	 * would run on into the next test.
	 */
	private final List<Looper> workerLoopers = new ArrayList<Looper>();

	/** The app keeps its state in statics, which Robolectric carries from test to test. */
	@Before
	public void newProcess() {
		LocationView.gps_signal_ok = false;
		LocationView.network_signal_ok = false;
		LocationView.savedGeocode = "";
		LocationView.savedAddr = "";
		LocationView.filecachelist.clear();
		WidgetProvider.widgetIsCreated = false;
		GeocodingServer.reset();
	}

	protected File setting(String name) {
		return new File(app.getDir("setting", Context.MODE_PRIVATE), name);
	}

	/**
	 * The name joins the two E6 coordinates with an underscore, e.g. place(40001000, -75001000) is
	 * alarms/40001000_-75001000.
	 */
	protected File place(int latE6, int lngE6) {
		return new File(app.getDir("alarms", Context.MODE_PRIVATE), latE6 + "_" + lngE6);
	}

	protected static void write(File file, String text) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes());
		}
	}

	protected static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}

	protected LocationView startMain() {
		// setup takes the activity through create, start and resume; idle(0) then runs what those
		// steps posted, without moving the clock.
		controller = Robolectric.buildActivity(LocationView.class).setup();
		main = controller.get();
		idle(0);
		return main;
	}

	protected MapView map() {
		return main.findViewById(R.id.mapView);
	}

	/**
	 * The result depends on the map's current centre and zoom, so it holds only until the map
	 * moves.
	 */
	protected Point pixelOf(int latE6, int lngE6) {
		return map().getProjection().toPixels(new GeoPoint(latE6, lngE6), null);
	}

	/** The location alarm's notification, or null. */
	protected Notification alarmNotification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4097);
	}

	protected String latestAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	protected void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets worker threads and the main looper run until the condition holds. */
	protected void waitFor(BooleanSupplier condition) {
		// At most 1000 rounds, each advancing the looper clock 10 ms and sleeping 10 ms, so a wait
		// gives up after about ten seconds of each.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			idle(10);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	protected void fix(String provider, double lat, double lng) {
		// Advances the looper clock six seconds before every fix, so successive fixes reach the
		// app spaced in time.
		idle(6000);
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations).simulateLocation(location);
		idle(0);
	}

	protected View topButton(int index) {
		// In the tests, index 0 closes, 1 opens settings, 2 goes to an address, 3 lists places, 4
		// resets mileage, 5 zooms in and 6 zooms out.
		return ((ViewGroup) main.findViewById(R.id.topBar_ll)).getChildAt(index);
	}

	/** The status panel's lines: 0 signal, 1 mileage, 2 address. */
	protected String status(int line) {
		return ((TextView) ((ViewGroup) main.findViewById(R.id.toast_ll)).getChildAt(line)).getText().toString();
	}

	protected void tapMap(int x, int y) {
		View map = main.findViewById(R.id.mapView);
		long down = SystemClock.uptimeMillis();
		// A down and an up at one point, 100 ms apart, make a short tap; idle(400) lets the map's
		// delayed handling of it run.
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y, 0));
		idle(400);
	}

	/** Short tap on the map at (x, y), then the function menu's item. */
	protected void menu(int x, int y, int item) {
		// In the tests, item 0 adds an alarm, 1 a mark, 2 searches around the point, 3 asks for
		// directions and 4 shares.
		tapMap(x, y);
		((ViewGroup) main.findViewById(R.id.showQueryTL)).getChildAt(item).performClick();
		idle(400);
	}

	protected void clickAlert(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle(0);
	}

	/**
	 * A pre-order walk that includes root itself, so get(0) is the first matching view in layout
	 * order.
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root))
			found.add((T) root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	protected static <T extends View> List<T> views(Dialog dialog, Class<T> type) {
		return views(dialog.getWindow().getDecorView(), type);
	}

	/** Waits for a dialog newer than the one given to show, as a worker thread shows it. */
	protected Dialog nextDialog(Dialog previous) {
		// The dialog is compared by identity, so one that is already showing is not taken for the
		// new one; null accepts any dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** The looper thread that shows the dialog; it is ended after the test. */
	protected Handler threadOf(Dialog dialog) {
		View decor = dialog.getWindow().getDecorView();
		// The decor view has no handler until it is attached on the worker thread, so the looper
		// can only be read after this wait.
		waitFor(() -> decor.getHandler() != null);
		Looper looper = decor.getHandler().getLooper();
		workerLoopers.add(looper);
		return new Handler(looper);
	}

	/** Runs the action on the worker thread and waits for it; the action may end the thread. */
	protected void onThread(Handler worker, Runnable action) {
		CountDownLatch done = new CountDownLatch(1);
		// countDown runs after the action in the same message, so an action that quits the looper
		// still releases the wait.
		worker.post(() -> {
			action.run();
			done.countDown();
		});
		try {
			assertTrue(done.await(5, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The dialog's looper thread has ended. */
	protected void assertEnded(Handler worker) {
		waitFor(() -> !worker.getLooper().getThread().isAlive());
	}

	/** Ends the dialogs' looper threads and lets the app's other threads finish before the next test. */
	@After
	public void endWorkerThreads() {
		// quitSafely still runs messages that are already due before the looper ends.
		for (Looper looper : workerLoopers)
			looper.quitSafely();
		// Live threads whose class is in the app's package, such as a widget update thread, must
		// end before the next test resets the statics.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().startsWith("com.talrovel.mymap"))
				waitFor(() -> !thread.isAlive());
	}
}
