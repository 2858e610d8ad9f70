/*
 * Checks the rules the jobs rest on, through single calls where possible. These cover distance and
 * rounding, which stored or live fix counts as current, how the odometer adds steps, how place
 * files are read and how each radius maps to a zoom level. They also cover which alarms notify and
 * how, and what the widget shows. The remaining tests cover forms that refuse an empty, unknown or
 * early request with an alert. Tests that set LocationView's statics without starting a screen
 * point settingDirPath at the setting directory themselves.
 */
package com.talrovel.mymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The rules that the jobs rest on, and the harmless mistakes that the forms refuse. */
public class RulesTest extends AppTest {
	/**
	 * Spinner entries in order, in kilometres; ZOOMS holds the zoom the map takes after each entry
	 * is saved, index for index.
	 */
	private static final double[] RADII = { 0.1, 0.5, 1.0, 5.0, 10.0, 50.0, 100.0, 200.0 };
	private static final int[] ZOOMS = { 18, 16, 15, 13, 12, 9, 8, 7 };

	/** A GPS fix handed straight to the app's listener, past the host's own distance filter. */
	private void gps(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// No timestamp is set and no looper runs here, and get(0) needs a GPS listener that only a
		// started screen has registered.
		shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0).onLocationChanged(location);
	}

	/**
	 * One degree of arc is about 111.19 km, along a meridian or along the equator. 0.125 is exact
	 * in binary, so 0.13 shows rounding half up and not half to even, which would give 0.12.
	 */
	@Test
	public void distanceIsGreatCircleKilometresAndRoundIsHalfUp() {
		assertEquals(0.0, LocationView.distance(40000000, -75000000, 40000000, -75000000), 0.001);
		assertEquals(111.19, LocationView.distance(40000000, -75000000, 41000000, -75000000), 0.01);
		assertEquals(111.19, LocationView.distance(0, 10000000, 0, 11000000), 0.01);
		assertEquals(1.23, LocationView.Round(1.23456, 2), 0);
		assertEquals(0.13, LocationView.Round(0.125, 2), 0);
	}

	/**
	 * With neither signal live, the stored fix whose file is newer wins, and equal times go to
	 * network. A live GPS signal wins outright. A live network signal beats a newer stored GPS
	 * file.
	 */
	@Test
	public void currentFixIsLiveGpsThenLiveNetworkThenTheNewerStoredFix() throws Exception {
		LocationView.settingDirPath = setting("").getPath() + "/";
		LocationView.current_valid_latE6 = 1;
		LocationView.current_valid_lngE6 = 2;
		LocationView.network_current_valid_latE6 = 3;
		LocationView.network_current_valid_lngE6 = 4;
		write(setting("current_valid_lngE6"), "2");
		write(setting("network_current_valid_lngE6"), "4");
		setting("current_valid_lngE6").setLastModified(2000000000000L);
		setting("network_current_valid_lngE6").setLastModified(1000000000000L);
		assertEquals("1,2", LocationView.getlatE6() + "," + LocationView.getlngE6());
		setting("network_current_valid_lngE6").setLastModified(2000000000000L);
		assertEquals("3,4", LocationView.getlatE6() + "," + LocationView.getlngE6());
		LocationView.gps_signal_ok = true;
		assertEquals("1,2", LocationView.getlatE6() + "," + LocationView.getlngE6());
		LocationView.gps_signal_ok = false;
		LocationView.network_signal_ok = true;
		setting("current_valid_lngE6").setLastModified(2100000000000L);
		assertEquals("3,4", LocationView.getlatE6() + "," + LocationView.getlngE6());
	}

	/**
	 * The first fix adds nothing. A move of about 5 m (0.000045 × 111190) is dropped without
	 * saving the fix. The next two steps of about 14.9 m each round to 0.01 km and add up to 0.02,
	 * where the unrounded 0.0298 would give 0.03.
	 */
	@Test
	public void odometerSkipsTheFirstFixAndMovesUnder10mAndRoundsEachStep() throws Exception {
		startMain();
		gps(40.0, -75.0);
		assertFalse(setting("odoFile").exists());
		gps(40.000045, -75.0);
		assertFalse(setting("odoFile").exists());
		assertEquals("40000000", read(setting("current_valid_latE6")));
		gps(40.000134, -75.0);
		gps(40.000268, -75.0);
		assertEquals("0.02", read(setting("odoFile")));
		assertEquals("Total mileage: 0.02 kilos(0.01 miles)", status(1));
	}

	/**
	 * With no place known to the geocoder, the status line shows the E6 latitude and longitude
	 * separated by a comma.
	 */
	@Test
	public void statusShowsCoordinatesWhenTheGeocoderKnowsNoAddress() {
		startMain();
		fix(LocationManager.GPS_PROVIDER, 40.0, -75.0);
		waitFor(() -> status(2).equals("40000000, -75000000"));
	}

	/**
	 * The add form and then the change form save each spinner entry's radius and zoom, and the
	 * change form preselects the entry just saved. The repeated saves leave RADII.length overlays
	 * at the one point, and one delete removes them all.
	 */
	@Test
	public void eachSpinnerEntrySavesItsRadiusAndZoomsToFitItAndDeleteTakesEveryPinOfThePoint() throws Exception {
		startMain();
		GeoPoint p = map().getProjection().fromPixels(100, 150);
		File file = place(p.getLatitudeE6(), p.getLongitudeE6());
		menu(100, 150, 0);
		Dialog add = ShadowDialog.getLatestDialog();
		views(add, EditText.class).get(1).setText("Gym");
		for (int i = 0; i < RADII.length; i++) {
			views(add, Spinner.class).get(0).setSelection(i);
			views(add, ImageButton.class).get(0).performClick();
			assertEquals("title Gym\napproximity " + RADII[i] + "\ntype alarm\n", read(file));
			assertEquals(ZOOMS[i], map().getZoomLevel());
		}
		Point pin = pixelOf(p.getLatitudeE6(), p.getLongitudeE6());
		tapMap(pin.x, pin.y);
		Dialog change = ShadowDialog.getLatestDialog();
		for (int i = 0; i < RADII.length; i++) {
			views(change, Spinner.class).get(0).setSelection(i);
			views(change, ImageButton.class).get(0).performClick();
			assertEquals("title Gym\napproximity " + RADII[i] + "\ntype alarm\n", read(file));
			assertEquals(ZOOMS[i], map().getZoomLevel());
			assertEquals(i, new PinPoint(app.getDrawable(R.drawable.alarm_icon), main, "0", "0").getPreSelectedPosition(file.getName()));
		}
		assertEquals(RADII.length, map().getOverlays().size());
		views(change, ImageButton.class).get(1).performClick();
		assertEquals(0, map().getOverlays().size());
	}

	/**
	 * When a radius appears twice the last line wins (50.0, position 5); a missing line or a
	 * missing file reads as 0.0 and position 0. A file name that is not two coordinates adds no
	 * overlay.
	 */
	@Test
	public void placeFilesReadTheLastRadiusLineAndSkipBadNames() throws Exception {
		write(place(1, 2), "title A\napproximity 5.0\napproximity 50.0\ntype alarm\n");
		write(place(3, 4), "title B\ntype alarm\n");
		write(new File(app.getDir("alarms", Context.MODE_PRIVATE), "notes"), "title C\napproximity 1.0\ntype alarm\n");
		startMain();
		assertEquals(2, map().getOverlays().size());
		assertEquals(50.0, main.getRecordedKilometer(place(1, 2).getPath()), 0);
		assertEquals(0.0, main.getRecordedKilometer(place(3, 4).getPath()), 0);
		assertEquals(0.0, main.getRecordedKilometer(place(5, 6).getPath()), 0);
		PinPoint pin = new PinPoint(app.getDrawable(R.drawable.alarm_icon), main, "0", "0");
		assertEquals(5, pin.getPreSelectedPosition("1_2"));
		assertEquals(0, pin.getPreSelectedPosition("5_6"));
	}

	/**
	 * Alarm kind "0" vibrates, "1" neither vibrates nor lights, and "2" lights. After the
	 * notifications are cancelled, an alarm about 0.56 km away with a 0.1 km radius does not
	 * notify, nor does a mark at the fix itself.
	 */
	@Test
	public void alarmKindComesFromTheAlarmFileAndOnlyAlarmsInsideTheirRadiusNotify() throws Exception {
		write(place(40005000, -75000000), "title Milk\napproximity 1.0\ntype alarm\n");
		startMain();
		gps(40.0, -75.0);
		assertNotNull(alarmNotification().vibrate);
		write(setting("alarm"), "1");
		main.checkFilesToNotifyUser();
		assertNull(alarmNotification().vibrate);
		assertEquals(0, alarmNotification().flags & Notification.FLAG_SHOW_LIGHTS);
		write(setting("alarm"), "2");
		main.checkFilesToNotifyUser();
		assertTrue((alarmNotification().flags & Notification.FLAG_SHOW_LIGHTS) != 0);
		write(setting("alarm"), "0");
		main.checkFilesToNotifyUser();
		assertNotNull(alarmNotification().vibrate);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.cancelAll();
		write(place(40005000, -75000000), "title Milk\napproximity 0.1\ntype alarm\n");
		write(place(40000000, -75000000), "title Car\napproximity 1.0\ntype stuff\n");
		main.checkFilesToNotifyUser();
		assertNull(alarmNotification());
	}

	/**
	 * The saved address is reused when its key is 50 E6 units (about 5.6 m) from the fix. About
	 * 1.1 km away the widget shows coordinates instead. With no live GPS and network values of -1,
	 * it reports that no location is available.
	 */
	@Test
	public void widgetShowsTheSavedAddressOnlyNearTheFix() {
		LocationView.settingDirPath = setting("").getPath() + "/";
		LocationView.gps_signal_ok = true;
		LocationView.current_valid_latE6 = 40000000;
		LocationView.current_valid_lngE6 = -75000000;
		LocationView.savedGeocode = "40000050_-75000000";
		LocationView.savedAddr = "1 Main St ";
		new WidgetProvider.WidgetUpdateThread().run();
		assertEquals("1 Main St ", WidgetProvider.current_addr);
		LocationView.current_valid_latE6 = 40010000;
		new WidgetProvider.WidgetUpdateThread().run();
		assertEquals("40010000, -75000000", WidgetProvider.current_addr);
		LocationView.gps_signal_ok = false;
		LocationView.network_current_valid_latE6 = -1;
		LocationView.network_current_valid_lngE6 = -1;
		new WidgetProvider.WidgetUpdateThread().run();
		assertEquals("Location info is not available", WidgetProvider.current_addr);
	}

	/**
	 * The tap starts the main screen at once, and a second later nothing else has been started.
	 */
	@Test
	public void splashTapOpensTheMainScreenBeforeTheTimer() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(LocationView.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		idle(1000);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	/**
	 * Both refusals come from the same dialog and thread, so it stays open after each alert. A new
	 * dialog is then needed for the unknown address.
	 */
	@Test
	public void goToRefusesAnEmptyOrUnknownAddressAndShowWhereIAmNeedsAFix() {
		startMain();
		topButton(2).performClick();
		Dialog dialog = nextDialog(null);
		android.os.Handler thread = threadOf(dialog);
		onThread(thread, () -> views(dialog, Button.class).get(0).performClick());
		assertEquals("Address is empty", latestAlert());
		onThread(thread, () -> views(dialog, Button.class).get(1).performClick());
		assertEquals("Location data is not available yet", latestAlert());
		topButton(2).performClick();
		Dialog again = nextDialog(ShadowDialog.getLatestDialog());
		onThread(threadOf(again), () -> {
			views(again, EditText.class).get(0).setText("Atlantis");
			views(again, Button.class).get(0).performClick();
		});
		assertEquals("Can't find the address on the map", latestAlert());
	}

	/**
	 * The fix stored in the setting files is not enough: with no live fix, both directions from
	 * the menu and the radar from a mark are refused. Resetting the alerts makes the second check
	 * see a new alert, and no activity is started.
	 */
	@Test
	public void directionsAndRadarNeedAFix() throws Exception {
		write(place(40000000, -75000000), "title Car\ntype stuff\n");
		write(setting("current_valid_latE6"), "40000000");
		write(setting("current_valid_lngE6"), "-75000000");
		startMain();
		menu(100, 150, 3);
		assertEquals("Still trying to get location data.\nTry again later", latestAlert());
		ShadowAlertDialog.reset();
		Point pin = pixelOf(40000000, -75000000);
		tapMap(pin.x, pin.y);
		views(ShadowDialog.getLatestDialog(), ImageButton.class).get(1).performClick();
		assertEquals("Still trying to get location data.\nTry again later", latestAlert());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/**
	 * On a mark's form, image button 0 starts directions from the fix, 2 renames it and 3 deletes
	 * it; the form stays open after the rename.
	 */
	@Test
	public void tappedMarkGivesDirectionsIsRenamedAndDeleted() throws Exception {
		File file = place(40010000, -75000000);
		write(file, "title Car\ntype stuff\n");
		startMain();
		fix(LocationManager.GPS_PROVIDER, 40.0, -75.0);
		Point pin = pixelOf(40010000, -75000000);
		tapMap(pin.x, pin.y);
		Dialog dialog = ShadowDialog.getLatestDialog();
		views(dialog, ImageButton.class).get(0).performClick();
		Intent route = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(route.getDataString().endsWith("daddr=40.01,-75.0&saddr=40.0,-75.0"));
		tapMap(pin.x, pin.y);
		dialog = ShadowDialog.getLatestDialog();
		views(dialog, EditText.class).get(1).setText("Bike");
		views(dialog, ImageButton.class).get(2).performClick();
		assertEquals("title Bike\ntype stuff\n", read(file));
		views(dialog, ImageButton.class).get(3).performClick();
		assertFalse(file.exists());
		assertEquals(0, map().getOverlays().size());
	}

	/**
	 * With no place files, the list button shows a plain dialog with help text, not an alert.
	 * threadOf registers its looper so that the thread is ended after the test.
	 */
	@Test
	public void emptyListShowsHowToAddPlaces() {
		startMain();
		topButton(3).performClick();
		Dialog help = nextDialog(null);
		threadOf(help);
		assertTrue(views(help, TextView.class).stream().anyMatch(t -> t.getText().toString().startsWith("No location list.")));
		assertFalse(help instanceof AlertDialog);
	}
}
