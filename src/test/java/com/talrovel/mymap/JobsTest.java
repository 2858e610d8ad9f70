/*
 * Each test starts one job where a user would: from the launcher, a map tap and its menu, a
 * top-bar button, a tapped pin, sensor events or the widget. It then checks what the job leaves
 * behind: map centre and zoom, setting and place files, status lines, the notification or the
 * started intent. When a job needs saved state, its files are written before startMain, because
 * the screen reads them when it is created. Dialogs that run on their own looper threads are
 * driven through threadOf and onThread, and the test checks that those threads end.
 */
package com.talrovel.mymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import geocoding.GeocodingServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** One test for each job of the app, started where a user starts it. */
public class JobsTest extends AppTest {
	private static final String GPS = LocationManager.GPS_PROVIDER, NETWORK = LocationManager.NETWORK_PROVIDER;

	/**
	 * The app wraps its outgoing intents in a chooser; this reads and consumes the next started
	 * activity and returns the wrapped intent.
	 */
	private Intent chosen() {
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private void assertCentre(int latE6, int lngE6) {
		assertEquals(latE6, map().getMapCenter().getLatitudeE6());
		assertEquals(lngE6, map().getMapCenter().getLongitudeE6());
	}

	/** The text of the widget as the provider last set it. */
	private String widgetText() {
		// Applying the RemoteViews inflates a view tree, and the text is read from that tree.
		return ((TextView) WidgetProvider.remoteViews.apply(app, null).findViewById(R.id.jwidget_text)).getText().toString();
	}

	/**
	 * The touch must start LocationView exactly once: the second read finds nothing queued, so the
	 * splash starts nothing more on its own.
	 */
	@Test
	public void job01_launcherShowsSplashThenOpensMainScreenOnce() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		waitFor(() -> SplashActivity.isAdShown);
		idle(1000);
		splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(LocationView.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	/**
	 * Two place files give two overlays. View setting "0" selects satellite, and the screen opens
	 * at zoom 17 on the stored fix. 12.5 km is shown with 7.77 miles beside it (12.5 × 0.6214 ≈
	 * 7.77).
	 */
	@Test
	public void job02_mainScreenRestoresViewMileageLastFixAndSavedPlaces() throws Exception {
		write(setting("view"), "0");
		write(setting("odoFile"), "12.5");
		write(setting("current_valid_latE6"), "40000000");
		write(setting("current_valid_lngE6"), "-75000000");
		write(place(40001000, -75001000), "title Home\napproximity 1.0\ntype alarm\n");
		write(place(40002000, -75002000), "title Car\ntype stuff\n");
		startMain();
		assertEquals(2, map().getOverlays().size());
		assertCentre(40000000, -75000000);
		assertEquals(17, map().getZoomLevel());
		assertTrue(map().isSatellite());
		assertEquals("Total mileage: 12.5 kilos(7.77 miles)", status(1));
		assertEquals(7, ((ViewGroup) main.findViewById(R.id.topBar_ll)).getChildCount());
		assertTrue(((ViewGroup) main.findViewById(R.id.compass_ll)).getChildAt(0) instanceof LocationView.CompassView);
		assertTrue(((ViewGroup) main.findViewById(R.id.trace_ll)).getChildAt(0) instanceof LocationView.TraceView);
	}

	/**
	 * A network fix alone moves the map and is saved in its own files. GPS fixes 0.01° apart in
	 * latitude add 0.01 × 111.19 ≈ 1.11 km. Once GPS is live, a later network fix leaves the map
	 * where it is.
	 */
	@Test
	public void job03_fixesMoveTheMapAreSavedAndCountMileage() throws Exception {
		startMain();
		fix(NETWORK, 41.0, -74.0);
		assertCentre(41000000, -74000000);
		assertEquals("-74000000", read(setting("network_current_valid_lngE6")));
		assertEquals("Network signal", status(0));
		fix(GPS, 40.0, -75.0);
		fix(GPS, 40.01, -75.0);
		assertCentre(40010000, -75000000);
		assertEquals("40010000", read(setting("current_valid_latE6")));
		assertEquals("1.11", read(setting("odoFile")));
		assertEquals("GPS signal: counting the mileage", status(0));
		fix(NETWORK, 41.0, -74.0);
		assertCentre(40010000, -75000000);
	}

	/**
	 * The address lookup runs off the main thread, hence the wait; the status line ends with a
	 * trailing space.
	 */
	@Test
	public void job04_statusPanelShowsTheStreetAddressOfTheFix() {
		GeocodingServer.addPlace("1 Main St, Springfield", 40.0, -75.0);
		startMain();
		fix(GPS, 40.0001, -75.0001);
		waitFor(() -> status(2).equals("1 Main St, Springfield "));
	}

	/**
	 * The tap centres the map on the tapped point. While the menu is open, back and the close
	 * button only hide it, and close raises no exit dialog.
	 */
	@Test
	public void job05_shortTapOpensTheMenuForThePointAndBackOrCloseHidesIt() {
		startMain();
		View menu = main.findViewById(R.id.showQueryTL);
		GeoPoint tapped = map().getProjection().fromPixels(100, 150);
		tapMap(100, 150);
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertCentre(tapped.getLatitudeE6(), tapped.getLongitudeE6());
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle(400);
		assertEquals(View.GONE, menu.getVisibility());
		tapMap(100, 150);
		topButton(0).performClick();
		idle(400);
		assertEquals(View.GONE, menu.getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * The newline in the geocoded address shows as a space, plus a trailing space. An empty title
	 * is refused with an alert and nothing is saved. Spinner entry 2 saves 1.0 km, zooms to 15 and
	 * closes the form.
	 */
	@Test
	public void job06_alarmAtTheTappedPointIsSavedWithItsRadius() throws Exception {
		startMain();
		GeoPoint p = map().getProjection().fromPixels(100, 150);
		GeocodingServer.addPlace("1 Main St\nSpringfield", p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6);
		menu(100, 150, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText address = views(dialog, EditText.class).get(0);
		waitFor(() -> address.getText().toString().equals("1 Main St Springfield "));
		ImageButton add = views(dialog, ImageButton.class).get(0);
		add.performClick();
		assertEquals("Title is empty", latestAlert());
		views(dialog, EditText.class).get(1).setText("Buy milk");
		views(dialog, Spinner.class).get(0).setSelection(2);
		add.performClick();
		idle(0);
		assertEquals("title Buy milk\napproximity 1.0\ntype alarm\n", read(place(p.getLatitudeE6(), p.getLongitudeE6())));
		assertEquals(1, map().getOverlays().size());
		assertEquals(15, map().getZoomLevel());
		assertFalse(dialog.isShowing());
	}

	/**
	 * A mark's file has no radius line. The first click, with an empty title, writes no file;
	 * after a title is entered the mark is saved and the map zooms to 18.
	 */
	@Test
	public void job07_markAtTheTappedPointIsSaved() throws Exception {
		startMain();
		GeoPoint p = map().getProjection().fromPixels(200, 300);
		menu(200, 300, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ImageButton add = views(dialog, ImageButton.class).get(0);
		add.performClick();
		File file = place(p.getLatitudeE6(), p.getLongitudeE6());
		assertFalse(file.exists());
		views(dialog, EditText.class).get(1).setText("Car");
		add.performClick();
		assertEquals("title Car\ntype stuff\n", read(file));
		assertEquals(1, map().getOverlays().size());
		assertEquals(18, map().getZoomLevel());
	}

	/**
	 * The query is quoted and percent-encoded, so the space becomes %20 and the ampersand %26; the
	 * span around the point is fixed.
	 */
	@Test
	public void job08_searchAroundThePointOpensTheMapsQuery() {
		startMain();
		GeoPoint p = map().getProjection().fromPixels(100, 150);
		menu(100, 150, 2);
		Dialog dialog = ShadowDialog.getLatestDialog();
		views(dialog, EditText.class).get(0).setText("coffee & tea");
		views(dialog, ImageButton.class).get(0).performClick();
		Intent view = chosen();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://maps.google.com/maps?sll=" + p.getLatitudeE6() / 1E6 + "," + p.getLongitudeE6() / 1E6
				+ "&sspn=0.005000,0.009700&q='coffee%20%26%20tea'", view.getDataString());
	}

	/**
	 * The destination is the tapped point and the start is the live fix, both written as decimal
	 * degrees.
	 */
	@Test
	public void job09_directionsGoFromTheFixToThePoint() {
		startMain();
		fix(GPS, 40.0, -75.0);
		GeoPoint p = map().getProjection().fromPixels(100, 150);
		menu(100, 150, 3);
		String url = chosen().getDataString();
		assertTrue(url, url.endsWith("&daddr=" + p.getLatitudeE6() / 1E6 + "," + p.getLongitudeE6() / 1E6 + "&saddr=40.0,-75.0"));
	}

	@Test
	public void job10_sharingSendsTheMapsLinkOfThePoint() {
		startMain();
		GeoPoint p = map().getProjection().fromPixels(100, 150);
		menu(100, 150, 4);
		Intent send = chosen();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("http://maps.google.com/maps?q=" + p.getLatitudeE6() / 1E6 + "," + p.getLongitudeE6() / 1E6,
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * The alarm lies 0.005° north of the fix, about 0.56 km, inside its 1.0 km radius, so it
	 * notifies with a six-entry vibration pattern and the map centres on the alarm.
	 */
	@Test
	public void job11_enteringAnAlarmRadiusNotifies() throws Exception {
		write(place(40005000, -75000000), "title Buy milk\napproximity 1.0\ntype alarm\n");
		startMain();
		fix(GPS, 40.0, -75.0);
		Notification n = alarmNotification();
		assertEquals("Location Alarm", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Check Alarm of Buy milk", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(6, n.vibrate.length);
		assertCentre(40005000, -75000000);
	}

	/**
	 * The third radio button sets view "2", shown as traffic; the sixth sets alarm kind "2". The
	 * last button saves the settings and closes the dialog, and a new screen restores both.
	 */
	@Test
	public void job12_settingsSetTheMapViewAndAlarmKindAndAreRestored() throws Exception {
		startMain();
		topButton(1).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		views(dialog, RadioButton.class).get(2).performClick();
		views(dialog, RadioButton.class).get(5).performClick();
		views(dialog, Button.class).get(views(dialog, Button.class).size() - 1).performClick();
		assertEquals("2", read(setting("view")));
		assertEquals("2", read(setting("alarm")));
		assertTrue(map().isTraffic());
		assertFalse(dialog.isShowing());
		startMain();
		assertTrue(map().isTraffic());
		topButton(1).performClick();
		assertTrue(views(ShadowDialog.getLatestDialog(), RadioButton.class).get(5).isChecked());
	}

	/**
	 * This dialog runs on its own looper thread, so its clicks go through onThread. Button 1
	 * centres on the live fix; button 0 looks up the entered text, matched here in lower case, and
	 * goes there at zoom 17. Each choice ends the dialog's thread.
	 */
	@Test
	public void job13_goToAnAddressAndShowWhereIAm() {
		GeocodingServer.addPlace("Liberty Bell, Philadelphia", 39.9496, -75.1503);
		startMain();
		fix(GPS, 40.0, -75.0);
		topButton(2).performClick();
		Dialog dialog = nextDialog(null);
		Handler worker = threadOf(dialog);
		onThread(worker, () -> views(dialog, Button.class).get(1).performClick());
		assertCentre(40000000, -75000000);
		assertEnded(worker);
		topButton(2).performClick();
		Dialog again = nextDialog(dialog);
		Handler workerAgain = threadOf(again);
		onThread(workerAgain, () -> {
			views(again, EditText.class).get(0).setText("liberty bell");
			views(again, Button.class).get(0).performClick();
		});
		assertCentre(39949600, -75150300);
		assertEquals(17, map().getZoomLevel());
		assertEnded(workerAgain);
	}

	/**
	 * A list item is the place's title followed by a newline; picking it centres on the place at
	 * zoom 13, the zoom for its 5.0 km radius.
	 */
	@Test
	public void job14_listOfSavedPlacesGoesToThePickedOne() throws Exception {
		write(place(40001000, -75001000), "title Home\napproximity 5.0\ntype alarm\n");
		startMain();
		topButton(3).performClick();
		AlertDialog list = (AlertDialog) nextDialog(null);
		assertEquals("Home\n", shadowOf(list).getItems()[0].toString());
		Handler worker = threadOf(list);
		onThread(worker, () -> shadowOf(list).clickOnItem(0));
		assertCentre(40001000, -75001000);
		assertEquals(13, map().getZoomLevel());
		assertEnded(worker);
	}

	/**
	 * The negative button keeps the stored mileage; the positive one writes "0.0" and refreshes
	 * the status line at once.
	 */
	@Test
	public void job15_mileageResetFromTheMainScreen() throws Exception {
		write(setting("odoFile"), "12.5");
		startMain();
		topButton(4).performClick();
		clickAlert(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("12.5", read(setting("odoFile")));
		topButton(4).performClick();
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		assertEquals("0.0", read(setting("odoFile")));
		assertEquals("Total mileage: 0.0 kilos(0.0 miles)", status(1));
	}

	/**
	 * Starting from zoom 17, one zoom-in gives 18, then two zoom-outs give 16.
	 */
	@Test
	public void job16_zoomButtons() {
		startMain();
		topButton(5).performClick();
		assertEquals(18, map().getZoomLevel());
		topButton(6).performClick();
		topButton(6).performClick();
		assertEquals(16, map().getZoomLevel());
	}

	/**
	 * The saved 5.0 km radius preselects spinner position 3. Position 4 saves 10.0 km and zooms to
	 * 12. On the second tap, the form's second image button deletes the file and the pin.
	 */
	@Test
	public void job17_tappedAlarmPinIsChangedThenDeleted() throws Exception {
		File file = place(40000000, -75000000);
		write(file, "title Buy milk\napproximity 5.0\ntype alarm\n");
		write(setting("current_valid_latE6"), "40000000");
		write(setting("current_valid_lngE6"), "-75000000");
		startMain();
		Point pin = pixelOf(40000000, -75000000);
		tapMap(pin.x, pin.y);
		Dialog dialog = ShadowDialog.getLatestDialog();
		Spinner radius = views(dialog, Spinner.class).get(0);
		assertEquals(3, radius.getSelectedItemPosition());
		assertEquals("Buy milk", views(dialog, EditText.class).get(1).getText().toString());
		radius.setSelection(4);
		views(dialog, ImageButton.class).get(0).performClick();
		assertEquals("title Buy milk\napproximity 10.0\ntype alarm\n", read(file));
		assertEquals(12, map().getZoomLevel());
		tapMap(pin.x, pin.y);
		views(ShadowDialog.getLatestDialog(), ImageButton.class).get(1).performClick();
		assertFalse(file.exists());
		assertEquals(0, map().getOverlays().size());
	}

	/**
	 * After the second screen deletes the place, a tap on the same pixel in the first screen must
	 * open no dialog, so the latest dialog stays the delete form.
	 */
	@Test
	public void job17_pinDeletedOnAnotherMapScreenOpensNoDialogThere() throws Exception {
		write(place(40000000, -75000000), "title Buy milk\napproximity 5.0\ntype alarm\n");
		LocationView first = startMain();
		startMain();
		Point pin = pixelOf(40000000, -75000000);
		tapMap(pin.x, pin.y);
		Dialog delete = ShadowDialog.getLatestDialog();
		views(delete, ImageButton.class).get(1).performClick();
		main = first;
		tapMap(pin.x, pin.y);
		assertSame(delete, ShadowDialog.getLatestDialog());
	}

	/**
	 * Gravity along y and a field along x give an azimuth of 270°. The mark's second button opens
	 * the radar: the compass close button shows, the top close button hides and the zoom is 18.
	 * The radar's first text is the 1.11 km distance to a mark 0.01° north, and back leaves radar
	 * mode.
	 */
	@Test
	public void job18_compassTurnsAndRadarShowsTheWayToAMark() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), field = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(gravity);
		shadowOf(sensors).addSensor(field);
		write(place(40010000, -75000000), "title Car\ntype stuff\n");
		startMain();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] { 0f, 9.8f, 0f }).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(field, new float[] { 30f, 0f, 0f }).build());
		assertEquals(270f, LocationView.compassValues[0], 0.01f);
		fix(GPS, 40.0, -75.0);
		Point pin = pixelOf(40010000, -75000000);
		tapMap(pin.x, pin.y);
		views(ShadowDialog.getLatestDialog(), ImageButton.class).get(1).performClick();
		idle(400);
		View compassClose = ((ViewGroup) main.findViewById(R.id.compassbutton_ll)).getChildAt(0);
		assertEquals(View.VISIBLE, compassClose.getVisibility());
		assertEquals(View.GONE, topButton(0).getVisibility());
		assertEquals(18, map().getZoomLevel());
		Canvas radar = new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888));
		((ViewGroup) main.findViewById(R.id.compass_ll)).getChildAt(0).draw(radar);
		assertEquals("1.11 kilos(0.69 miles)", shadowOf(radar).getDrawnTextEvent(0).text);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(400);
		assertEquals(View.GONE, compassClose.getVisibility());
		assertEquals(View.VISIBLE, topButton(0).getVisibility());
	}

	/**
	 * The negative answer stops location updates on pause and unregisters the sensor listener on
	 * destroy. The positive answer keeps running: it shows a toast and leaves the two providers'
	 * listeners registered.
	 */
	@Test
	public void job19_closeRunsInTheBackgroundOrStopsUpdates() {
		startMain();
		topButton(0).performClick();
		clickAlert(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
		controller.pause();
		assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
		controller.stop().destroy();
		assertFalse(shadowOf(LocationView.sensorManager).hasListener(main.sensorListener));
		startMain();
		topButton(0).performClick();
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		controller.pause();
		assertEquals("My Map is running in background", ShadowToast.getTextOfLatestToast());
		assertEquals(2, shadowOf(locations).getLocationUpdateListeners().size());
	}

	/**
	 * The widget is refreshed by its own thread, so the test waits until that thread has stopped
	 * and mileage text is present. Clicking the widget's root view starts LocationView.
	 */
	@Test
	public void job20_widgetShowsAddressAndMileageAndOpensTheMap() {
		GeocodingServer.addPlace("1 Main St, Springfield", 40.0, -75.0);
		startMain();
		fix(GPS, 40.0, -75.0);
		waitFor(() -> status(2).startsWith("1 Main"));
		shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.jappwidget);
		waitFor(() -> !WidgetProvider.threadIsRunning && widgetText().contains("Mileage"));
		assertTrue(widgetText().startsWith("\n"));
		assertTrue(widgetText(), widgetText().endsWith("\n1 Main St, Springfield \n Mileage: 0.0 kilos(0.0 miles)"));
		WidgetProvider.remoteViews.apply(app, null).findViewById(R.id.widget_rl).performClick();
		idle(0);
		assertEquals(LocationView.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Opened with the configure action, the screen finishes setup with RESULT_OK and returns the
	 * same widget id.
	 */
	@Test
	public void job21_widgetConfigurationReturnsOkWithTheWidgetId() {
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.jappwidget);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, LocationView.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		LocationView activity = Robolectric.buildActivity(LocationView.class, configure).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	/**
	 * MileageReset shows its alert during setup and finishes on either answer. Only the positive
	 * answer resets the file and the static total, and the widget then shows the new mileage.
	 */
	@Test
	public void job22_mileageResetScreenResetsOnConfirmAndKeepsOnCancel() throws Exception {
		write(setting("odoFile"), "12.5");
		startMain();
		waitFor(() -> !WidgetProvider.threadIsRunning && widgetText().contains("Mileage: 12.5"));
		ActivityController<MileageReset> reset = Robolectric.buildActivity(MileageReset.class).setup();
		clickAlert(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("12.5", read(setting("odoFile")));
		assertTrue(reset.get().isFinishing());
		reset = Robolectric.buildActivity(MileageReset.class).setup();
		clickAlert(AlertDialog.BUTTON_POSITIVE);
		assertEquals("0.0", read(setting("odoFile")));
		assertEquals(0.0, LocationView.odokilos, 0);
		waitFor(() -> !WidgetProvider.threadIsRunning && widgetText().contains("Mileage: 0.0"));
		assertTrue(reset.get().isFinishing());
	}
}
