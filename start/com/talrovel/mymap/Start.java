// The start: runs the app in its host, Robolectric, as a phone's launcher would. It gives the host what a phone
// has (a compass's sensors, a GPS fix, places for the geocoder stand-in), opens SplashActivity from the launcher
// intent, lets its timer open LocationView and saves a picture of the main screen as target/main-screen.png.
package com.talrovel.mymap;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import geocoding.GeocodingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * RobolectricTestRunner gives the Android host; with native graphics mode, drawing really renders
 * pixels, so the saved picture shows the screen instead of a blank bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// A shadowed SensorManager starts with no sensors, so both are added here, before any
		// activity is created.
		Context app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);
		// These places live in a static list that all runs share, so they must be added before the
		// activities start.
		GeocodingServer.addPlace("1600 Amphitheatre Pkwy, Mountain View", 37.422, -122.084);
		GeocodingServer.addPlace("1 Infinite Loop, Cupertino", 37.3318, -122.0312);
		GeocodingServer.addPlace("Golden Gate Bridge, San Francisco", 37.8199, -122.4783);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, SplashActivity.class);
		// setup() drives the activity through create, start, post-create, resume and visible.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		// Runs every main-looper task due within one simulated second; if nothing was started by
		// then, next is null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The shadow only records the splash's startActivity, so the next activity is built here
		// by hand from the recorded intent.
		LocationView main = Robolectric.buildActivity(LocationView.class, next).setup().get();

		// This fix lies nearest the first place: squared difference 0.0001² + 0.0001² = 2e-8
		// degrees², against about 0.011 for Cupertino and 0.31 for the bridge.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.4221);
		fix.setLongitude(-122.0841);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The events reach only the listeners registered by now, so they must follow
		// LocationView's setup; gravity falls mostly along y, as with an upright phone.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0f, 9.8f, 0.5f }).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] { 20f, 0f, -40f }).build());
		// Each round sleeps 50 ms of real time and runs 100 ms of main-looper time: 2 s and 4 s in
		// all, so work on other threads has real time to post back.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}

		View screen = main.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so the decor view must already be laid
		// out.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// This throws if the target folder does not exist; PNG ignores the quality 100.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("LocationView started; picture of the main screen: target/main-screen.png");
	}
}
