/*
 * Runs a map screen that tracks the device position from the GPS and network providers, keeps a
 * kilometre odometer, and lets a short tap on the map open a menu to save alarm or marker places,
 * search nearby, get directions or share the point. Position, odometer and settings are kept as
 * one-value text files in the private setting directory, while each saved place is a file named
 * latE6_lngE6 in the alarms directory, mirrored in filecachelist and drawn as a map overlay.
 * Location listeners update the static position fields, and checkFilesToNotifyUser then compares
 * the position with every saved radius and raises a notification. A sensor listener feeds the
 * azimuth to CompassView, which either spins a small compass or, after bringUpCompass, draws a
 * radar toward one target, while TraceView marks the current and tapped points. Dialogs that run
 * off the UI thread get their own looper, which QuitLooper stops.
 */
package com.talrovel.mymap;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class LocationView extends MapActivity {
	/**
	 * Static so the listeners, dialog threads and nested views all reach the one map that onCreate
	 * finds in the layout; any use before onCreate finds it null.
	 */
	public static MapView mapView;
	/**
	 * The map's own overlay list, taken in onCreate. addPinPointAlarm, addPinPointStuff and
	 * delPinPoint edit it directly.
	 */
	private static List<Overlay> mapOverlays;
	/**
	 * In-memory copy of the saved place files, with at most one FileCache per file name, filled by
	 * retrieveFromFileDataBase and saveToFile through addcache.
	 */
	public static List<FileCache> filecachelist = new ArrayList<FileCache>();
	private static LocationManager this_lm;
	public static SensorManager sensorManager;
	public static LinearLayout showquery_tl;
	public static AlertDialog queryDialog;
	/**
	 * Touch position at ACTION_DOWN, compared on ACTION_UP to tell a short tap from a drag.
	 */
	private static int downed_x = 0, downed_y = 0;
	/**
	 * Last accepted GPS fix in microdegrees, persisted in the setting files; -1 in both
	 * coordinates means no fix has been recorded.
	 */
	public static int current_valid_latE6 = -1;
	public static int current_valid_lngE6 = -1;
	/**
	 * Last network fix in microdegrees, kept apart from the GPS fix so getlatE6 and getlngE6 can
	 * choose between them; -1 means none yet.
	 */
	public static int network_current_valid_latE6 = -1;
	public static int network_current_valid_lngE6 = -1;
	public static CompassView compassView;
	/**
	 * Orientation output from the sensor listener. After each accepted update, index 0 holds the
	 * azimuth in degrees, from 0 up to below 360, in half-degree steps.
	 */
	public static float[] compassValues = new float[3];
	/**
	 * Latest accelerometer and magnetometer readings and the rotation matrices built from them.
	 * Each sensor event refreshes one reading, and the matrices are then rebuilt from both.
	 */
	private static float[] mGravs = new float[3], mGeoMags = new float[3],
			mRotationM = new float[9], mRemapedRotationM = new float[9];
	/**
	 * 3 draws the small spinning compass in a third of the view; 1 switches CompassView to the
	 * full-size radar toward compass_target. onKeyDown also reads it to tell that the radar is
	 * showing.
	 */
	private static int compassScale = 3;
	private static LinearLayout compass_ll;
	/**
	 * Radar target in microdegrees, set by bringUpCompass.
	 */
	private static int compass_target_latE6 = 0, compass_target_lngE6 = 0;
	private static ImageButton compass_close_button;
	/**
	 * Six sevenths of the screen size, used as the minimum width of the dialogs.
	 */
	public static int top_tl_width, top_tl_height;
	private static ImageButton top_close_button, top_list_button,
			top_goto_button, top_conf_button, top_mileagereset_button;
	private static ImageButton zoomIn_button, zoomOut_button;
	/**
	 * Each flag is set by the first fix from its provider and is never cleared in this class. Once
	 * gps_signal_ok is true, getlatE6 and getlngE6 always prefer GPS.
	 */
	public static boolean gps_signal_ok = false;
	public static boolean network_signal_ok = false;
	private static TableLayout toast_ll;
	private static TextView toast_tv, toast2_tv, toast3_tv;
	/**
	 * Total distance in kilometres, loaded from odoFile and written back there on each change.
	 */
	public static double odokilos = 0;
	private static int mAppWidgetId;
	private static EditText address_et, todo_title_et;
	public static Dialog add_location_dl;
	/**
	 * The directory paths end with a slash so that file names can be appended. savedGeocode holds
	 * latE6_lngE6 of the last reverse-geocoded spot and savedAddr its address text, reused while
	 * the position stays within 10 metres.
	 */
	public static String settingDirPath, databaseDirPath, savedGeocode = "",
			savedAddr = "";
	public static Context mContext;
	/**
	 * Countdown of frames for the growing ring that TraceView draws around a tapped point;
	 * showQueryDialog sets it to 5.
	 */
	public static int showPointedPlace = 0;
	private static int pointedlatE6 = 0, pointedlngE6 = 0;
	public static boolean pointedValid = false;
	/**
	 * Set while a CurrentlocationThread is geocoding, so the listeners don't start a second one.
	 */
	private static boolean currentLocationThreadIsRunning = false;
	private static Spinner approximitySpinner;
	/**
	 * Chosen in alert_to_close. onPause keeps the location updates only when it is true.
	 */
	private static boolean run_in_background = false;
	private static LocationListener gpsLocationListener, networkLocationListener;
	private static boolean islicenseExpired = false;
    /**
     * Spinner labels. saveToFile matches the selected label against these to pick the radius in
     * kilometres, so each label stands for one radius value there.
     */
    public final static String approxOption01 = "Within 0.1 kilometer (0.06 miles)"; 
	public final static String approxOption05 = "Within 0.5 kilometer (0.3 miles)"; 
	public final static String approxOption10 = "Within 1 kilometer (0.6 miles)"; 
	public final static String approxOption50 = "Within 5 kilometer (3 miles)";
	public final static String approxOption100 = "Within 10 kilometer (6 miles)"; 
	public final static String approxOption500 = "Within 50 kilometer (30 miles)"; 
	public final static String approxOption1000 = "Within 100 kilometer (60 miles)"; 
	public final static String approxOption2000 = "Within 200 kilometer (120 miles)"; 
	/**
	 * Removes the first entry whose file name matches. Since addcache keeps at most one entry per
	 * name, one removal is enough, and an unknown name leaves the list unchanged.
	 */
	public void delcache(String filename) {
		for (int i = 0; filecachelist != null && i < filecachelist.size(); i++) {
			if (filecachelist.get(i).fileName.equals(filename)) {
				filecachelist.remove(i);
				break;
			}
		}
	}
	/**
	 * Replaces any entry for the same file with a new one, so saving the same point again keeps a
	 * single entry holding the latest values.
	 */
	public void addcache(String filename, double approximity, String title,
			String type) {
		delcache(filename);
		FileCache filecache = new FileCache(filename, approximity, title, type);
		filecachelist.add(filecache);
	}
	/**
	 * Linear search by file name. It returns null when the place was never cached, which callers
	 * that read approximity must expect.
	 */
	public FileCache getcache(String filename) {
		for (int i = 0; filecachelist != null && i < filecachelist.size(); i++) {
			if (filecachelist.get(i).fileName.equals(filename))
				return filecachelist.get(i);
		}
		return null;
	}
	/**
	 * Compares the modification times of the two longitude files, which the listeners rewrite on
	 * each accepted fix. A missing file reports 0, so with neither file present the result is
	 * true, and a tie also favours the network fix.
	 */
	public static boolean isNetworkNewerThanGPS() {
		File network_file = new File(settingDirPath + "network_current_valid_lngE6");
		File gps_file = new File(settingDirPath + "current_valid_lngE6");
		return network_file.lastModified() >= gps_file.lastModified();
	}
	/**
	 * Picks the latitude source in this order: live GPS, live network, then whichever saved fix
	 * was written last. Example: with no live signal and the GPS file newer than the network file,
	 * isNetworkNewerThanGPS is false and the saved GPS value is returned. The result is -1 when no
	 * fix of the chosen kind exists.
	 */
	public static int getlatE6() {
		int latE6;
		if (gps_signal_ok) {
			latE6 = current_valid_latE6;
		} else if ( network_signal_ok ) {
			latE6 = network_current_valid_latE6;
		} else if ( !isNetworkNewerThanGPS() ) {
			latE6 = current_valid_latE6;
		} else {
			latE6 = network_current_valid_latE6;
		}
		return latE6;
	}
	/**
	 * Makes the same choice as getlatE6, so the two calls return a matching pair as long as the
	 * signal flags and files don't change between them.
	 */
	public static int getlngE6() {
		int lngE6;
		if (gps_signal_ok) {
			lngE6 = current_valid_lngE6;
		} else if ( network_signal_ok ) {
			lngE6 = network_current_valid_lngE6;
		} else if ( !isNetworkNewerThanGPS() ) {
			lngE6 = current_valid_lngE6;
		} else {
			lngE6 = network_current_valid_lngE6;
		}
		return lngE6;
	}
	/**
	 * Walks every place file, and for each alarm whose saved radius contains the current position
	 * it posts a notification and pans the map to that place. The notification style comes from
	 * the alarm setting written by confDialog: 0 vibrates, 1 plays a ringtone, 2 shows a light.
	 */
	public void checkFilesToNotifyUser() {
		if (mContext != null) {
			int cur_lat = getlatE6();
			int cur_lng = getlngE6();
			// Goes on unless both coordinates hold the -1 marker.
			if (cur_lat != -1 || cur_lng != -1) {
				// Falls back to vibration when the alarm file is missing or unreadable.
				int alarmId = 0;

				try {
					DataInputStream dis = new DataInputStream(
							new FileInputStream(settingDirPath + "alarm"));
					String nLine = dis.readLine();
					if (nLine != null) {
						alarmId = Integer.parseInt(nLine.trim());
					}

					dis.close();
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				} catch (ArrayIndexOutOfBoundsException e) {
				} catch (NumberFormatException e) {
				}				
				File file = new File(databaseDirPath);
				// list returns null when the directory can't be read, which the loop condition
				// treats as no files.
				String sFile[] = file.list();
				for (int i = 0; sFile != null && i < sFile.length; i++) {
					try {
						// File names are latE6_lngE6. A name that doesn't parse throws
						// NumberFormatException, which is caught at the end of the loop body, so
						// that file is skipped.
						String sArray[] = sFile[i].split("_");
						double distance = distance(cur_lat, cur_lng, Integer
								.parseInt(sArray[0]), Integer
								.parseInt(sArray[1]));
						double recorded_kilometer = getRecordedKilometer(databaseDirPath
								+ sFile[i]);
						// Example: a place 0.3 km away with a saved radius of 0.5 km triggers. A
						// file with no approximity line gives a radius of 0 and never triggers.
						if (distance < recorded_kilometer) {
							NotificationManager this_nm = (NotificationManager) mContext
									.getSystemService(Context.NOTIFICATION_SERVICE);

							// Every alarm uses the same notification id below, so when several
							// places are in range each new notification replaces the previous one
							// and the last match stays shown.
							Notification notify = new Notification(R.drawable.app_icon, "",
									System.currentTimeMillis());
							notify.icon = R.drawable.app_icon;
							notify.when = System.currentTimeMillis();
							notify.number = 1;
							// Auto-cancel clears the notification when the user taps it.
							notify.flags |= Notification.FLAG_AUTO_CANCEL;
							Intent intent = new Intent(mContext,
									LocationView.class);
							String temp = "Check Alarm of ";
							String type = "";
							try {
								DataInputStream dis = new DataInputStream(
										new FileInputStream(databaseDirPath
												+ sFile[i]));
								String nLine = dis.readLine();
								while (nLine != null) {
									String ssArray[] = nLine.split(" ");
									// substring(6) drops the leading word title and its space, so
									// the whole title, spaces included, is appended.
									if (ssArray[0].equals("title"))
										temp += nLine.substring(6);
									else if (ssArray[0].equals("type"))
										type = ssArray[1];
									nLine = dis.readLine();
								}

								dis.close();
							} catch (FileNotFoundException e) {
							} catch (IOException e) {
							} catch (ArrayIndexOutOfBoundsException e) {
							} catch (NumberFormatException e) {
							}

							// Marker places (type stuff) can be in range too, but they raise no
							// notification and don't move the map.
							if (type.equals("alarm")) {
								notify.setLatestEventInfo(
										mContext,
										"Location Alarm",
										temp,
										PendingIntent.getActivity(mContext, 0,
												intent,
												PendingIntent.FLAG_CANCEL_CURRENT));
								if (alarmId == 0) {
									// The vibration pattern alternates off and on durations in
									// milliseconds, starting with the delay before the first buzz.
									long times[] = { 0, 300, 200, 300, 400, 300 };
									notify.vibrate = times;
								} else if (alarmId == 1) {
									notify.sound = RingtoneManager
											.getValidRingtoneUri(mContext);
								} else if (alarmId == 2) {
									notify.ledARGB = 0xee11ee11;
									notify.ledOnMS = 5000;
									notify.ledOffMS = 1000;
									notify.flags |= Notification.FLAG_SHOW_LIGHTS;
								}
								this_nm.notify(4097, notify);

								// Pans to the place that raised the alarm. With several matches,
								// the map ends on the last one in the directory listing.
								GeoPoint p = new GeoPoint(Integer
										.parseInt(sArray[0]), Integer
										.parseInt(sArray[1]));
								MapController mc = mapView.getController();
								mc.animateTo(p);
							}
						}
					} catch (NumberFormatException e) {
					}
				}
			}
		}

	}
	/**
	 * Reads a place file and returns the value of its last approximity line. It returns 0 when
	 * there is no such line or the file can't be read or parsed.
	 */
	public double getRecordedKilometer(String filepathname) {
		double recorded_kilometer = 0;
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(
					filepathname));
			String nLine = dis.readLine();
			while (nLine != null) {
				String sArray[] = nLine.split(" ");
				if (sArray[0].equals("approximity")) {
					recorded_kilometer = Double.parseDouble(sArray[1]);
				}
				nLine = dis.readLine();
			}
			dis.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (ArrayIndexOutOfBoundsException e) {
		} catch (NumberFormatException e) {
		}
		return recorded_kilometer;
	}
	/**
	 * Great-circle distance in kilometres, by the spherical law of cosines. Example: two points
	 * one degree of latitude apart on the same meridian give an angle of 1 degree; times 60 and
	 * 1.1515 that is about 69.09 miles, and times 1.609344 about 111.2 km.
	 */
	public static double distance(int lat1E6, int lng1E6, int lat2E6,
			int lng2E6) {
		// Microdegree integers become decimal degrees, so 12345678 becomes 12.345678.
		double lat1 = lat1E6 / 1000000d;
		double lon1 = lng1E6 / 1000000d;
		double lat2 = lat2E6 / 1000000d;
		double lon2 = lng2E6 / 1000000d;
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2))
				+ Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2))
				* Math.cos(deg2rad(theta));
		// acos returns radians in 0..PI, so the result is never negative and at most half the
		// globe, about 20015 km. Identical points can round the sum just above 1, taken as 1.
		dist = Math.acos(Math.min(dist, 1));
		dist = rad2deg(dist);
		// Degrees of arc times 60 give nautical miles, and times 1.1515 give statute miles.
		dist = dist * 60 * 1.1515;
		dist *= 1.609344; // mile to kilometer
		return dist;
	}
	public static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}
	public static double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}
	/**
	 * Switches the compass into radar mode aimed at the given target, which is passed as decimal
	 * strings of microdegree values. It needs a known current position and otherwise only shows an
	 * alert. A string that isn't an integer makes parseInt throw.
	 */
	public void bringUpCompass(String slatE6, String slngE6) {
		int cur_latE6 = getlatE6();
		int cur_lngE6 = getlngE6();
		if (cur_latE6 == -1 && cur_lngE6 == -1) {
			alert("Current location is unknown yet", LocationView.this);
		} else {
			GeoPoint p = new GeoPoint(cur_latE6, cur_lngE6);
			MapController mc = mapView.getController();
			mc.animateTo(p);
			// Zoom 18 keeps the map close around the current position while the radar is up.
			mc.setZoom(18);

			// Slides the compass in over 300 ms, from one view height above its place down to its
			// normal position.
			Animation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(300);
			animation.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationEnd(Animation animation) {

				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
					// Radar mode starts as the slide begins, so the next onDraw already draws at
					// full size.
					compassScale = 1;
					// runOnUiThread keeps the visibility changes on the UI thread. All top bar
					// buttons are hidden, and only the compass close button stays.
					LocationView.this.runOnUiThread(new Runnable() {
						public void run() {
							compass_close_button.setVisibility(View.VISIBLE);
							top_close_button.setVisibility(View.GONE);
							top_goto_button.setVisibility(View.GONE);
							top_list_button.setVisibility(View.GONE);
							top_conf_button.setVisibility(View.GONE);
							top_mileagereset_button.setVisibility(View.GONE);
						}
					});
				}
			});
			compassView.startAnimation(animation);
			// The target is stored after the animation starts, and onDraw reads it on later
			// frames.
			compass_target_latE6 = Integer.parseInt(slatE6);
			compass_target_lngE6 = Integer.parseInt(slngE6);
			// The map stops taking clicks until bringDownCompass turns them back on.
			mapView.setClickable(false);
		}
	}
	public static double Round(double Rval, int Rpl) {
		double p = Math.pow(10, Rpl);
		double tmp = Math.round(Rval * p);
		return tmp / p;
	}
	/**
	 * Slides the function menu out to the left (up false) or in from the left (up true) over 300
	 * ms, swapping it with the status panel, the top buttons and the zoom buttons. Hiding changes
	 * visibility only when the slide ends and showing does so as soon as it starts, so the menu
	 * stays visible for the whole animation either way. The close button is left visible so it can
	 * dismiss the menu.
	 */
	public void bringFunctionQuery(boolean up) {
		if (!up) {
			Animation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(300);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					LocationView.this.runOnUiThread(new Runnable() {
						public void run() {
							showquery_tl.setVisibility(View.GONE);
							toast_ll.setVisibility(View.VISIBLE);
							top_goto_button.setVisibility(View.VISIBLE);
							top_list_button.setVisibility(View.VISIBLE);
							top_conf_button.setVisibility(View.VISIBLE);
							top_mileagereset_button
									.setVisibility(View.VISIBLE);							
							zoomIn_button.setVisibility( View.VISIBLE );
							zoomOut_button.setVisibility( View.VISIBLE );
						}
					});

				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}

			});
			showquery_tl.startAnimation(animation);
		} else {
			Animation animation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(300);
			animation.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationEnd(Animation animation) {

				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
					LocationView.this.runOnUiThread(new Runnable() {
						public void run() {
							showquery_tl.setVisibility(View.VISIBLE);
							toast_ll.setVisibility(View.GONE);
							top_goto_button.setVisibility(View.GONE);
							top_list_button.setVisibility(View.GONE);
							top_conf_button.setVisibility(View.GONE);
							top_mileagereset_button.setVisibility(View.GONE);							
							zoomIn_button.setVisibility( View.GONE );
							zoomOut_button.setVisibility( View.GONE );
						}
					});
				}
			});

			showquery_tl.startAnimation(animation);
		}
	}
	/**
	 * Back first closes the function menu, then the radar, and only otherwise goes to the default
	 * handling. While islicenseExpired is set, every key goes straight to the default handling.
	 */
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		if ( islicenseExpired )
			return super.onKeyDown(keyCode, event);
		
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& showquery_tl.getVisibility() == View.VISIBLE) {
			bringFunctionQuery(false);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && compassScale == 1) {
			bringDownCompass();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		// Reached only after bringDownCompass, so Back is consumed instead of closing the
		// activity.
		return true;
	}      
	/**
	 * Builds the whole screen, restores the saved state from the setting files, registers the
	 * sensors and location listeners, and sets the app widget configuration result. The position
	 * files must be read before getlatE6 is used for the first map centre further down.
	 */
	public void onCreate(Bundle savedInstanceState) {
		// mContext is set before anything else because static helpers such as alert, and the
		// listeners, use it.
		mContext = this;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Makes sure a private directory named la exists as a directory, replacing a plain file of
		// that name.
		String licenseDirPath = mContext.getDir("la", Context.MODE_PRIVATE).toString()+"/";
		File licenseDirFile = new File(licenseDirPath);
		if (!(licenseDirFile.exists() && licenseDirFile.isDirectory())) {
			licenseDirFile.delete();
			licenseDirFile.mkdir();
		}

		// Starts with no widget and a cancelled result. Both change only when the launching intent
		// carries a widget id.
		mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		setResult(RESULT_CANCELED);
		// getDir creates these private directories on first use. Place files go in the alarms
		// directory and single-value settings in the setting directory.
		File settingFileDir = mContext.getDir("setting", Context.MODE_PRIVATE);
		settingDirPath = settingFileDir.toString()+"/";
		File alarmFileDir = mContext.getDir("alarms", Context.MODE_PRIVATE);
		databaseDirPath = alarmFileDir.toString()+"/";

		mapView = (MapView) findViewById(R.id.mapView);
		mapView.setBuiltInZoomControls(false);
		mapView.setClickable(true);
		mapView.setLongClickable(true);
		mapView.setTraffic(false);
		this_lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		compass_ll = (LinearLayout) findViewById(R.id.compass_ll);
		// The compass and trace views are plain Views added to their containers. CompassView is
		// redrawn on each accepted sensor update.
		compassView = new CompassView(this);
		compass_ll.addView(compassView);
		LinearLayout trace_ll = (LinearLayout) findViewById(R.id.trace_ll);
		TraceView traceView = new TraceView(this);
		trace_ll.addView(traceView);

		showquery_tl = (TableLayout) findViewById(R.id.showQueryTL);
		showquery_tl.setVisibility(View.GONE);
		// A translucent black backing keeps the white menu labels readable over the map.
		showquery_tl.setBackgroundColor(Color.argb(70, 0, 0, 0));
		pointedValid = false;

		{
			// Each menu entry is a RadioButton used as a button. Its handler opens a dialog for
			// the tapped point, slides the menu away, clears the tapped marker and unchecks itself
			// so it can be picked again.
			final RadioButton r = new RadioButton(this);
			r.setTextColor(Color.WHITE);
			r.setText(getResources().getString(R.string.set_location_to_do_alarm));
			showquery_tl.addView(r);
			r.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					addLocationAlarmDialog();
					bringFunctionQuery(false);
					pointedValid = false;
					r.setChecked(false);
				}
			});
		}
		{
			final RadioButton r = new RadioButton(this);
			showquery_tl.addView(r);
			r.setText(getResources().getString(R.string.put_mark_to_remeber_the_position));
			r.setTextColor(Color.WHITE);
			r.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					addLocationStuffDialog();
					bringFunctionQuery(false);
					pointedValid = false;
					r.setChecked(false);
				}
			});
		}
		{
			final RadioButton r = new RadioButton(this);
			showquery_tl.addView(r);
			r.setText(getResources().getString(R.string.search_place_around_this_location));
			r.setTextColor(Color.WHITE);
			r.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					searchKeywordDialog();
					bringFunctionQuery(false);
					pointedValid = false;
					r.setChecked(false);
				}
			});
		}
		{
			final RadioButton r = new RadioButton(this);
			showquery_tl.addView(r);
			r.setText(getResources().getString(R.string.get_the_direction_to_go));
			r.setTextColor(Color.WHITE);
			r.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					getDirectionDialog();
					bringFunctionQuery(false);
					pointedValid = false;
					r.setChecked(false);
				}
			});
		}

		{
			final RadioButton r = new RadioButton(this);
			showquery_tl.addView(r);
			r.setText(getResources().getString(R.string.share_the_location_to_friends));
			r.setTextColor(Color.WHITE);
			r.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					sendEmailDialog();
					bringFunctionQuery(false);
					pointedValid = false;
					r.setChecked(false);
				}
			});
		}

		{
			// Status panel with three lines: signal status, then mileage in toast3_tv, then the
			// current address in toast2_tv, added in that visual order.
			toast_ll = (TableLayout) findViewById(R.id.toast_ll);
			toast_tv = new TextView(this);
			toast2_tv = new TextView(this);
			toast3_tv = new TextView(this);				
			toast_ll.setBackgroundColor(Color.argb(150, 10, 10, 20));
			toast_ll.addView(toast_tv);
			toast_ll.addView(toast3_tv);				
			toast_ll.addView(toast2_tv);
		}
		{
			LinearLayout compassbutton_ll = (LinearLayout) findViewById(R.id.compassbutton_ll);
			compassbutton_ll.setGravity(Gravity.RIGHT);
			compass_close_button = new ImageButton(this);
			compass_close_button.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.close_icon));
			compassbutton_ll.addView(compass_close_button);
			compass_close_button.setVisibility(View.GONE);
			compass_close_button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					bringDownCompass();
				}
			});
		}
		// Both sensors are needed, because the rotation matrix in sensorListener is built from the
		// latest reading of each.
		sensorManager.registerListener(sensorListener, sensorManager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(sensorListener, sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
		// Restores the map mode saved by confDialog: 0 is satellite, 1 street, 2 traffic. A
		// missing or unreadable file keeps the defaults set above.
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(
					settingDirPath + "view"));
			String nLine = dis.readLine();
			if (nLine != null) {
				switch (Integer.parseInt(nLine.trim())) {
				case 0:
					mapView.setStreetView(false);
					mapView.setTraffic(false);
					mapView.setSatellite(true);
					break;
				case 1:
					mapView.setSatellite(false);
					mapView.setTraffic(false);
					mapView.setStreetView(true);
					break;
				case 2:
					mapView.setSatellite(false);
					mapView.setStreetView(false);
					mapView.setTraffic(true);
					break;
				default:
					break;
				}
			}
			dis.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (ArrayIndexOutOfBoundsException e) {
		} catch (NumberFormatException e) {
		}

		// a short tap on the map opens the function menu
		mapView.setOnTouchListener(new View.OnTouchListener() {
			// A touch counts as a tap when the finger moves less than 25 pixels on each axis and
			// lifts within 350 ms; for example, a 10-pixel drift released after 200 ms opens the
			// menu at the lift point. Returning false leaves the event to the map, so panning and
			// zooming still work.
			public boolean onTouch(View v, MotionEvent event) {
				int bit = event.getAction();
				switch (bit) {
				case MotionEvent.ACTION_DOWN:
					downed_x = (int) event.getX();
					downed_y = (int) event.getY();
					break;
				case MotionEvent.ACTION_UP: {
					if (Math.abs(event.getX() - downed_x) < 25
							&& Math.abs(event.getY() - downed_y) < 25) {
						if ((event.getEventTime() - event.getDownTime()) <= 350) {
							showQueryDialog((int) event.getX(),
									(int) event.getY());
						}
					}
				}
				default:
					break;
				}
				return false;
			}
		});
		{
			// Example: a 480-pixel-wide screen gives a top_tl_width of 480*6/7 = 411 with integer
			// division.
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			top_tl_width = metrics.widthPixels * 6 / 7;
			top_tl_height = metrics.heightPixels * 6 / 7;
		}
		LinearLayout top_bar_ll = (LinearLayout) findViewById(R.id.topBar_ll);
		top_bar_ll.setBackgroundColor(Color.argb(0, 0, 0, 0));
		{
			top_close_button = new ImageButton(this);
			top_close_button.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.close_icon));
			top_bar_ll.addView(top_close_button);
			// While the menu is shown, the close button only hides it. Otherwise it asks whether
			// to keep running in the background before finishing.
			top_close_button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (showquery_tl.getVisibility() == View.VISIBLE) {
						bringFunctionQuery(false);
					} else {
						alert_to_close(mContext);
					}
				}
			});
		}
		{
			top_conf_button = new ImageButton(this);
			top_conf_button.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.setting_icon));
			top_bar_ll.addView(top_conf_button);
			top_conf_button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					confDialog();
				}
			});
		}			
		{
			top_goto_button = new ImageButton(this);
			top_goto_button.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.goto_icon));
			top_bar_ll.addView(top_goto_button);
			top_goto_button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The address dialog runs on its own looper thread; see GotoThread.
					GotoThread gotoThread = new GotoThread(mContext);
					gotoThread.start();
				}
			});
		}
		{
			top_list_button = new ImageButton(this);
			top_list_button.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.list_icon));
			top_bar_ll.addView(top_list_button);
			top_list_button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ShowListThread show = new ShowListThread(mContext);
					show.start();
				}
			});
		}
		{
			top_mileagereset_button = new ImageButton(this);
			top_mileagereset_button.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.mileage_reset_button));
			top_bar_ll.addView(top_mileagereset_button);
			top_mileagereset_button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder ad = new AlertDialog.Builder(
							mContext);
					ad.setTitle(R.string.app_name);
					ad.setMessage(getResources().getString(
							R.string.do_you_want_to_reset_the_mileage));
					ad.setPositiveButton(getResources().getString(R.string.reset),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									// Resetting writes 0 to odoFile at once, so the next start
									// also begins from zero, and then refreshes the widget and the
									// mileage line.
									odokilos = 0;
									try {
										DataOutputStream dos = new DataOutputStream(
												new FileOutputStream(
														settingDirPath
																+ "odoFile"));
										dos.writeBytes(odokilos + "");
										dos.close();
									} catch (FileNotFoundException e) {
									} catch (IOException e) {
									}
									WidgetProvider.updateWidgetImmediately();
									// There are 1.609344 km to the mile, so 16.09344 km shows as
									// 10.0 miles.
									double odomiles = odokilos / 1.609344;
									toast3_tv.setText(getResources().getString(R.string.total_mileage)+": "
											+ Round(odokilos, 2)
											+ " kilos(" + Round(odomiles, 2) + " miles)");										
								}
							});
					ad.setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
								}
							});
					ad.show();
				}
			});
		}

		{
			zoomIn_button = new ImageButton(this);
			zoomIn_button.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.zoomin_icon));
			top_bar_ll.addView(zoomIn_button);
			zoomIn_button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					LocationView.mapView.getController().zoomIn();
				}
			});
		}
		{
			zoomOut_button = new ImageButton(this);
			zoomOut_button.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.zoomout_icon));
			top_bar_ll.addView(zoomOut_button);
			zoomOut_button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					LocationView.mapView.getController().zoomOut();
				}
			});
		}
		{
			mapOverlays = mapView.getOverlays();
		}
		// Saved places are loaded after mapOverlays is set, because each one adds an overlay.
		retrieveFromFileDataBase();
		{
			// odoFile holds one decimal number. Missing or unparsable text leaves the total at 0.
			odokilos = 0;
			try {
				DataInputStream dis = new DataInputStream(
						new FileInputStream(settingDirPath + "odoFile"));
				String nLine = dis.readLine();
				if (nLine != null) {
					odokilos = Double.parseDouble(nLine);
				}
				dis.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} catch (ArrayIndexOutOfBoundsException e) {
			} catch (NumberFormatException e) {
			}
		}
		{
			// Each coordinate is read from its own file and falls back to -1 on its own.
			current_valid_latE6 = -1;
			try {
				DataInputStream dis = new DataInputStream(
						new FileInputStream(settingDirPath + "current_valid_latE6"));
				String nLine = dis.readLine();
				if (nLine != null) {
					current_valid_latE6 = Integer.parseInt(nLine);
				}
				dis.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} catch (ArrayIndexOutOfBoundsException e) {
			} catch (NumberFormatException e) {
			}
			current_valid_lngE6 = -1;
			try {
				DataInputStream dis = new DataInputStream(
						new FileInputStream(settingDirPath + "current_valid_lngE6"));
				String nLine = dis.readLine();
				if (nLine != null) {
					current_valid_lngE6 = Integer.parseInt(nLine);
				}
				dis.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} catch (ArrayIndexOutOfBoundsException e) {
			} catch (NumberFormatException e) {
			}
		}
		{			
			network_current_valid_latE6 = -1;
			try {
				DataInputStream dis = new DataInputStream(
						new FileInputStream(settingDirPath + "network_current_valid_latE6"));
				String nLine = dis.readLine();
				if (nLine != null) {
					network_current_valid_latE6 = Integer.parseInt(nLine);
				}
				dis.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} catch (ArrayIndexOutOfBoundsException e) {
			} catch (NumberFormatException e) {
			}
			network_current_valid_lngE6 = -1;
			try {
				DataInputStream dis = new DataInputStream(
						new FileInputStream(settingDirPath + "network_current_valid_lngE6"));
				String nLine = dis.readLine();
				if (nLine != null) {
					network_current_valid_lngE6 = Integer.parseInt(nLine);
				}
				dis.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} catch (ArrayIndexOutOfBoundsException e) {
			} catch (NumberFormatException e) {
			}
		}
		// Starts at zoom 17 and centres on the best known position. When neither fix was saved,
		// the provider's last known GPS location is tried.
		MapController mc = mapView.getController();
		mc.setZoom(17);
		int cur_latE6 = getlatE6();
		int cur_lngE6 = getlngE6();
		if (cur_latE6 == -1 && cur_lngE6 == -1) {
			Location lc = this_lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (lc != null) {
				cur_latE6 = (int) (lc.getLatitude() * 1E6);
				cur_lngE6 = (int) (lc.getLongitude() * 1E6);
			}
		}
		// With no position at all, the map keeps its default centre.
		if (cur_latE6 != -1 || cur_lngE6 != -1) {
			GeoPoint p = new GeoPoint(cur_latE6, cur_lngE6);
			mc.animateTo(p);
		}
		// Starts reverse geocoding of the current position so the address line fills in.
		// CurrentlocationThread returns at once when the position is unknown.
		if (!currentLocationThreadIsRunning) {
			CurrentlocationThread currentlocationThread = new CurrentlocationThread(mContext, currentLocationHandler);
			currentlocationThread.start();
		}
		{
			double odomiles = odokilos / 1.609344;
			toast3_tv.setText(getResources().getString(R.string.total_mileage)+": "
					+ Round(odokilos, 2) + " kilos(" + Round(odomiles, 2)+ " miles)");
		}
		if(!gps_signal_ok && !network_signal_ok) {
			toast_tv.setText(getResources().getString(R.string.updating_gps_information));
		} 
		{
			gpsLocationListener = new LocationListener() {
				// Accepts a GPS fix when none was recorded before, or when it is more than 0.01 km
				// (10 m) from the last one. Each accepted fix after the first adds its rounded
				// step to the odometer, and every accepted fix is persisted. Each call also marks
				// GPS as live, refreshes the status text, checks the alarms and refreshes the
				// widget.
				public void onLocationChanged(Location location) {
					MapController mc = mapView.getController();
					double lat = location.getLatitude();
					double lng = location.getLongitude();
					// With no saved fix, the distance is measured against the -1 marker, but it
					// isn't added, because the first-fix test below comes first.
					double distance = distance( (int) (1E6 * lat), (int) (1E6 * lng),
							current_valid_latE6, current_valid_lngE6);
					if ((current_valid_latE6 == -1 && current_valid_lngE6 == -1)
							|| distance > 0.01) {
						GeoPoint p = new GeoPoint((int) (1E6 * lat),
								(int) (1E6 * lng));
						mc.animateTo(p);
						if (!(current_valid_latE6 == -1 && current_valid_lngE6 == -1)) {
						// Each step is rounded to two decimals before it is added, so 0.0137 km
						// adds 0.01 and 0.026 km adds 0.03.
						odokilos += Round(distance, 2);
						try {
							DataOutputStream dos = new DataOutputStream(
									new FileOutputStream(settingDirPath
											+ "odoFile"));
							dos.writeBytes(odokilos + "");
							dos.close();
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}
						}
						// The new fix becomes the reference for the next 10 m test. It is written
						// to files so that the next start and isNetworkNewerThanGPS see it.
						current_valid_latE6 = (int) (1E6 * lat);
						current_valid_lngE6 = (int) (1E6 * lng);
						try {
							DataOutputStream dos = new DataOutputStream(
									new FileOutputStream(settingDirPath
											+ "current_valid_latE6"));
							dos.writeBytes(current_valid_latE6 + "");
							dos.close();
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}
						try {
							DataOutputStream dos = new DataOutputStream(
									new FileOutputStream(settingDirPath
											+ "current_valid_lngE6"));
							dos.writeBytes(current_valid_lngE6 + "");
							dos.close();
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}
					}
					gps_signal_ok = true;
					{
						double odomiles = odokilos / 1.609344;
						toast_tv.setText(getResources().getString(R.string.gps_signal_counting_the_mileage));							
						toast3_tv.setText(getResources().getString(R.string.total_mileage)+": "
								+ Round(odokilos, 2) + " kilos("
								+ Round(odomiles, 2) + " miles)");
					}

					checkFilesToNotifyUser();
					WidgetProvider.updateWidgetImmediately();
					if (!currentLocationThreadIsRunning) {
						CurrentlocationThread currentlocationThread = new CurrentlocationThread(mContext, currentLocationHandler);
						currentlocationThread.start();
					}
				}

				public void onProviderDisabled(String provider) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}
			};
			// Updates come no more often than every 5000 ms or every 10 m of movement. onResume
			// repeats these registrations.
			this_lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					5000, 10, gpsLocationListener);
			networkLocationListener = new LocationListener() {
				// Network fixes are used only until GPS has delivered one and are ignored after
				// that. Every network fix is taken, with no distance filter here and no change to
				// the odometer.
				public void onLocationChanged(Location location) {
					if (!gps_signal_ok) {
						MapController mc = mapView.getController();
						double lat = location.getLatitude();
						double lng = location.getLongitude();

						GeoPoint p = new GeoPoint((int) (1E6 * lat),
								(int) (1E6 * lng));
						mc.animateTo(p);
						network_signal_ok = true;
						network_current_valid_latE6 = (int) (1E6 * lat);
						network_current_valid_lngE6 = (int) (1E6 * lng);
						try {
							DataOutputStream dos = new DataOutputStream(
									new FileOutputStream(settingDirPath
											+ "network_current_valid_latE6"));
							dos.writeBytes(network_current_valid_latE6 + "");
							dos.close();
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}
						try {
							DataOutputStream dos = new DataOutputStream(
									new FileOutputStream(settingDirPath
											+ "network_current_valid_lngE6"));
							dos.writeBytes(network_current_valid_lngE6 + "");
							dos.close();
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}
						WidgetProvider.updateWidgetImmediately();
						if (!currentLocationThreadIsRunning) {
							CurrentlocationThread currentlocationThread = new CurrentlocationThread(mContext, currentLocationHandler);
							currentlocationThread.start();
						}
						// The status line switches to the network notice. The GPS listener
						// overwrites it once a GPS fix arrives.
						toast_tv.setText("Network signal");
					}
				}

				public void onProviderDisabled(String provider) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}
			};
			this_lm.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 5000, 10,
					networkLocationListener);
		}
		// When the activity is launched to configure a widget, the widget id from the intent
		// decides the result below.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				sendBroadcast(new Intent(this, WidgetProvider.class));
				WidgetProvider.updateWidgetImmediately();
		} else {
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(this);
			RemoteViews views = new RemoteViews(getPackageName(),
					R.layout.jappwidget);
			appWidgetManager.updateAppWidget(mAppWidgetId, views);

			Intent resultValue = new Intent();
			
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					mAppWidgetId);
			// Returning RESULT_OK with the same widget id confirms the widget placement. The
			// earlier RESULT_CANCELED stands whenever this branch isn't reached.
			setResult(Activity.RESULT_OK, resultValue);
			
			sendBroadcast(new Intent(this, WidgetProvider.class));
			WidgetProvider.updateWidgetImmediately();
		}
	}

	/**
	 * Unless run_in_background was chosen, both listeners are removed and the activity manager is
	 * asked to restart this package. With background running, only a toast is shown and the
	 * listeners stay registered.
	 */
	public void onPause() {
		super.onPause();
		if (this_lm != null) { 
			if( !run_in_background ) {
				if (this.gpsLocationListener!=null) {
					this_lm.removeUpdates(gpsLocationListener);
				}
				if (this.networkLocationListener!=null) {
				this_lm.removeUpdates(networkLocationListener);
				}
				ActivityManager this_am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE); 
				this_am.restartPackage(getPackageName());				
			} else {
				Toast.makeText( mContext, getResources().getString(R.string.app_name)+" is running in background", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Both answers finish the activity. The answer only sets run_in_background, which onPause
	 * reads as the activity goes away.
	 */
	public void alert_to_close( Context cxt ) { 
        AlertDialog.Builder ad = new AlertDialog.Builder(cxt); 
        ad.setTitle(R.string.app_name); 
        ad.setMessage("Do you want to run this on background?"); 
        ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
                 public void onClick(DialogInterface dialog, int whichButton) { 
                 	run_in_background = true;
                 	LocationView.this.finish(); 
                 } 
        });
        ad.setNegativeButton("No", new DialogInterface.OnClickListener() { 
                 public void onClick(DialogInterface dialog, int whichButton) { 
                 	run_in_background = false;
                 	LocationView.this.finish(); 
                 } 
        });
        ad.show(); 
	}	
	/**
	 * The compass sensors registered in onCreate are released with the screen.
	 */
	public void onDestroy() {
		super.onDestroy();
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(sensorListener);
	}
	/**
	 * Registers both listeners again with the same 5000 ms and 10 m limits used in onCreate,
	 * undoing the removal in onPause when the activity comes back.
	 */
	public void onResume() {
		super.onResume();
		if (this_lm != null) {
			if (this.gpsLocationListener!=null)
				this_lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10,
					gpsLocationListener);
			if (this.networkLocationListener!=null)			
				this_lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10,
					networkLocationListener);
		}	
	}	
	/**
	 * MapActivity requires this method; returning false reports that no route is displayed.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	public final SensorEventListener sensorListener = new SensorEventListener() {

		// Stores the newest reading for its sensor, then rebuilds the orientation from both stored
		// readings. getRotationMatrix returns false when the readings can't give a rotation, such
		// as in free fall, and the compass then keeps its last value.
		public void onSensorChanged(SensorEvent event) {
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				System.arraycopy(event.values, 0, mGravs, 0, 3);
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				for (int i = 0; i < 3; i++) {
					mGeoMags[i] = event.values[i];
				}
				break;
			default:
				return;
			}

			if (SensorManager.getRotationMatrix(mRotationM, null, mGravs,
					mGeoMags)) {
				// Remapping the X and Z axes gives the azimuth for a device held upright rather
				// than lying flat.
				SensorManager.remapCoordinateSystem(mRotationM,
						SensorManager.AXIS_X, SensorManager.AXIS_Z, mRemapedRotationM);
				SensorManager.getOrientation(mRemapedRotationM, compassValues);
				// Rounds to half degrees and folds the result into 0..360. Example: -90.3 degrees
				// doubles to -180.6, rounds to -181 and halves to -90.5; then (-90.5+360)%360
				// gives 269.5.
				float mAzimuth = (float) Math.round(Math
						.toDegrees(compassValues[0]) * 2) / 2f;
				mAzimuth = (mAzimuth + 360) % 360;
				compassValues[0] = mAzimuth;

				if (compassView != null) {
					compassView.invalidate();
				}
			}
		}

		public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
		}
	};
	/**
	 * Draws either a small rotating compass or, when compassScale is 1, a full-size radar toward
	 * compass_target. onDraw repaints from the shared static state each time.
	 */
	public class CompassView extends View {

		private Paint arrowLPaint = new Paint();
		private Paint arrowRPaint = new Paint();
		private Paint circlePaint = new Paint();
		private Paint targetPaint = new Paint();
		private Paint arcPaint = new Paint();
		private Path lPath = new Path();
		private Path rPath = new Path();
		private float arcAngle = 0;

		/**
		 * Two mirrored triangles share the centre line from (0,-30) to (0,30) and flare out 13
		 * pixels at the bottom, giving a two-tone needle drawn around the canvas origin.
		 */
		public CompassView(Context context) {
			super(context);
			lPath.moveTo(0, -30);
			lPath.lineTo(-13, 35);
			lPath.lineTo(0, 30);
			lPath.close();
			rPath.moveTo(0, -30);
			rPath.lineTo(13, 35);
			rPath.lineTo(0, 30);
			rPath.close();
		}

		protected void onDraw(Canvas canvas) {
			Paint arrowlpaint = arrowLPaint;
			Paint arrowrpaint = arrowRPaint;
			Paint circlepaint = circlePaint;
			Paint targetpaint = targetPaint;
			Paint arcpaint = arcPaint;
			canvas.drawColor(Color.argb(0, 0, 0, 0));
			arrowlpaint.setAntiAlias(true);
			arrowlpaint.setColor(Color.argb(245, 72, 61, 139));// DARKSLATEBLUE
			arrowrpaint.setAntiAlias(true);
			arrowrpaint.setColor(Color.argb(245, 102, 91, 169));// brighter DARKSLATEBLUE

			// w and h cover a third of the canvas in compass mode and all of it in radar mode, and
			// the origin moves to the centre of that area. Example: a 480-pixel canvas at scale 3
			// gives w 160 and a centre x of 80.
			int w = canvas.getWidth() / compassScale;
			int h = canvas.getHeight() / compassScale;
			int cx = w / 2;
			int cy = h / 2;
			canvas.translate(cx, cy);
			circlepaint.setAntiAlias(true);

			if (compassScale != 1) {
				if (compassValues != null) {
					// Rotating the canvas by the azimuth turns the needle and the rings with the
					// device heading.
					canvas.rotate(compassValues[0]);
				}
				circlepaint.setColor(Color.argb(255, 65, 105, 225));
				circlepaint.setStyle(Paint.Style.STROKE);
				circlepaint.setStrokeWidth(1.3f);
				canvas.drawCircle(0, 0, w / 8, circlepaint);
				canvas.drawCircle(0, 0, w / 4, circlepaint);
				canvas.drawCircle(0, 0, w / 2, circlepaint);
				canvas.drawPath(lPath, arrowlpaint);
				canvas.drawPath(rPath, arrowrpaint);
			} else {
				int cur_latE6 = getlatE6();
				int cur_lngE6 = getlngE6();
				if (cur_latE6 == -1 && cur_lngE6 == -1) {
				} else {
					// The radar needs a current position. Without one, nothing is drawn beyond the
					// translated canvas.
					double target_distance = distance(cur_latE6, cur_lngE6,
							compass_target_latE6, compass_target_lngE6); // kilos
					// The latitude difference is negated because screen y grows downward, so a
					// target to the north lands above the centre.
					double target_y = -(compass_target_latE6 - cur_latE6);
					// Raw microdegree differences serve as the direction vector, so degrees
					// east-west and north-south are weighted alike when the angle is taken.
					double target_x = compass_target_lngE6 - cur_lngE6;
					// The target's distance is converted to pixels at the map's current zoom, so
					// the dot sits as far from the centre as the point would on the map, capped at
					// cx to stay inside the radar area.
					double diameter = mapView
							.getProjection()
							.metersToEquatorPixels(
									((float) target_distance * 1000));
					if (diameter > cx)
						diameter = cx;
					// The bearing in screen coordinates, minus the device azimuth. Example: a
					// target due east gives 0 degrees; with the device facing 90 degrees this
					// becomes -90, and cos and sin of -90 place the dot straight above the centre.
					double setha = Math.atan2(target_y, target_x);
					double setha_degree = setha * 180 / Math.PI;
					setha_degree = (setha_degree - compassValues[0]) % 360;
					setha = setha_degree * Math.PI / 180;
					float x = (float) (diameter * Math.cos(setha));
					float y = (float) (diameter * Math.sin(setha));
					targetpaint.setAntiAlias(true);
					targetpaint.setColor(Color.argb(255, 255, 20, 20));
					targetpaint.setStyle(Paint.Style.FILL);
					canvas.drawColor(Color.argb(190, 49, 79, 79));
					circlepaint.setColor(Color.argb(255, 50, 205, 50));
					circlepaint.setStyle(Paint.Style.STROKE);
					circlepaint.setStrokeWidth(1.3f);
					canvas.drawCircle(0, 0, w / 8, circlepaint);
					canvas.drawCircle(0, 0, w / 4, circlepaint);
					canvas.drawCircle(0, 0, w / 2, circlepaint);
					canvas.drawLine(-w / 2, 0, w / 2, 0, circlepaint);
					canvas.drawLine(0, -w / 2, 0, w / 2, circlepaint);

					canvas.drawCircle(x, y, 5.5f, targetpaint);
					double dist = Round(target_distance, 2);
					double distmiles = Round(dist / 1.609344 , 2);
					// The distance label is drawn in the target paint at the centre.
					canvas.drawText(dist+" kilos("+distmiles+" miles)", 0, 0, targetpaint);

					// Each frame advances the sweep by 5 degrees. All ten wedges end at arcAngle,
					// with sweeps from 10 down to 1 degrees and rising alpha, so they overlap most
					// at the leading edge and fade behind it.
					arcAngle += 5.0f;
		            arcAngle %= 360;
		            arcpaint.setColor( Color.argb(20,0,255,100));
		            canvas.drawArc( new RectF( -w/2, -w/2, w/2, w/2 ) , arcAngle, -10.0f, true, arcpaint );
		            arcpaint.setColor( Color.argb(30,0,255,90));
		            canvas.drawArc( new RectF( -w/2, -w/2, w/2, w/2 ) , arcAngle, -9.0f, true, arcpaint );
		            arcpaint.setColor( Color.argb(40,0,255,80));
		            canvas.drawArc( new RectF( -w/2, -w/2, w/2, w/2 ) , arcAngle, -8.0f, true, arcpaint );
		            arcpaint.setColor( Color.argb(50,0,255,70));
		            canvas.drawArc( new RectF( -w/2, -w/2, w/2, w/2 ) , arcAngle, -7.0f, true, arcpaint );
		            arcpaint.setColor( Color.argb(60,0,255,60));
		            canvas.drawArc( new RectF( -w/2, -w/2, w/2, w/2 ) , arcAngle, -6.0f, true, arcpaint );
		            arcpaint.setColor( Color.argb(70,0,255,50));
		            canvas.drawArc( new RectF( -w/2, -w/2, w/2, w/2 ) , arcAngle, -5.0f, true, arcpaint );
		            arcpaint.setColor( Color.argb(80,0,255,40));
		            canvas.drawArc( new RectF( -w/2, -w/2, w/2, w/2 ) , arcAngle, -4.0f, true, arcpaint );
		            arcpaint.setColor( Color.argb(90,0,255,30));
		            canvas.drawArc( new RectF( -w/2, -w/2, w/2, w/2 ) , arcAngle, -3.0f, true, arcpaint );
		            arcpaint.setColor( Color.argb(100,0,255,20));
		            canvas.drawArc( new RectF( -w/2, -w/2, w/2, w/2 ) , arcAngle, -2.0f, true, arcpaint );
		            arcpaint.setColor( Color.argb(110,0,255,10));
		            canvas.drawArc( new RectF( -w/2, -w/2, w/2, w/2 ) , arcAngle, -1.0f, true, arcpaint );
				}
			}

		}

		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
		}

		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
		}
	}

	/**
	 * Overlay that marks the current position and the tapped point on top of the map. It converts
	 * microdegrees to screen pixels with the map's projection on each draw.
	 */
	public class TraceView extends View {

		private Paint pinnedPaint = new Paint();
		private Paint targetPaint = new Paint();
		private Point point_out = new Point();
		private GeoPoint geo_in;

		public TraceView(Context context) {
			super(context);
			targetPaint.setAntiAlias(true);
			targetPaint.setStyle(Paint.Style.FILL);
		}
		private boolean toggle = true;
		private int w, h;

		protected void onDraw(Canvas canvas) {
			Paint targetpaint = targetPaint;
			Paint pinnedpaint = pinnedPaint;
			int cur_latE6 = getlatE6();
			int cur_lngE6 = getlngE6();			
			w = canvas.getWidth();
			h = canvas.getHeight();

			// Alternates blue and green on every draw, so the position dot blinks as the view is
			// redrawn.
			if (toggle)
				targetpaint.setColor(Color.argb(180, 20, 20, 255));
			else
				targetpaint.setColor(Color.argb(180, 20, 255, 20));
			toggle = !toggle;

			// Until either provider has reported in this session, a text notice replaces the dot,
			// even when a saved position exists.
			if (!gps_signal_ok && ! network_signal_ok) {
				targetpaint.setTextSize(20);
				canvas.drawText("Getting GPS...", w / 5, h / 2,
						targetpaint);

			} else {
				geo_in = new GeoPoint(cur_latE6, cur_lngE6);
				mapView.getProjection().toPixels(geo_in, point_out);
				canvas.drawCircle(point_out.x, point_out.y, 6f, targetpaint);
			}

			if (pointedValid) {
				pinnedpaint.setColor(Color.RED);
				pinnedpaint.setStyle(Paint.Style.STROKE);
				pinnedpaint.setStrokeWidth(3);
				geo_in = new GeoPoint(pointedlatE6, pointedlngE6);
				mapView.getProjection().toPixels(geo_in, point_out);
				canvas.drawCircle(point_out.x, point_out.y, 6f, pinnedpaint);

				// The ring radius grows as the counter drops, one step per draw: w/5, w/4, w/3,
				// w/2 and finally w, after which the counter stays at 0.
				if (showPointedPlace > 0) {
					canvas.drawCircle(point_out.x, point_out.y, w
							/ showPointedPlace, pinnedpaint);
					showPointedPlace--;
				}

			}

		}

		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
		}

		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
		}
	}

	/**
	 * Shows a message box with one OK button that just closes it. The button text is read through
	 * the static mContext, so onCreate must have run; cxt decides which window owns the dialog.
	 */
	public static void alert(CharSequence cs, Context cxt) {
		AlertDialog.Builder ad = new AlertDialog.Builder(cxt);
		ad.setTitle(R.string.app_name);
		ad.setMessage(cs);
		ad.setPositiveButton(mContext.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		ad.show();
	}

	/**
	 * Shares the tapped point as a map query link through any app that accepts plain text. For
	 * example, 12345678 and 23456789 microdegrees become q=12.345678,23.456789.
	 */
	private void sendEmailDialog() {
		double pointed_lat = pointedlatE6 / 1000000d;
		double pointed_lng = pointedlngE6 / 1000000d;

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.location_information));
		i.putExtra(android.content.Intent.EXTRA_TEXT, "http://maps.google.com/maps?q="
				+ pointed_lat + "," + pointed_lng);
		startActivity(Intent.createChooser(i, getResources().getString(R.string.select_application)));

	}
	/**
	 * Settings dialog for the map mode and the alarm style. Radio button ids 0, 1 and 2 are the
	 * values saved to the view and alarm files and read back by onCreate and
	 * checkFilesToNotifyUser, so these ids and those switch cases must stay in step.
	 */
	void confDialog() {
		final Dialog top_view_dl = new Dialog(LocationView.this);
		top_view_dl.setTitle(getResources().getString(R.string.settings));
		ScrollView svl = new ScrollView(this);
		top_view_dl.addContentView(svl, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		final TableLayout top_view_tl = new TableLayout(LocationView.this);
		top_view_tl.setMinimumWidth( top_tl_width );
		top_view_tl.setMinimumHeight(400);
		svl.addView(top_view_tl);

		top_view_dl.show();

		TableRow tr0 = new TableRow(LocationView.this);
		top_view_tl.addView(tr0); 
		
		TextView viewTitle = new TextView(LocationView.this);
		viewTitle.setText(getResources().getString(R.string.view_setting));
		tr0.addView(viewTitle);
		
		final RadioGroup viewRadioGroup = new RadioGroup(LocationView.this); 

        TableRow tr1 = new TableRow(LocationView.this); 
        top_view_tl.addView(tr1);
        tr1.addView(viewRadioGroup);
        
        final RadioButton satellite_rb = new RadioButton(LocationView.this); 
        satellite_rb.setText(getResources().getString(R.string.satellite_view));
        // setId makes the group's checked id equal to the value that gets saved.
        satellite_rb.setId(0);
        viewRadioGroup.addView(satellite_rb); 
 
        final RadioButton street_rb = new RadioButton(LocationView.this); 
        street_rb.setText(getResources().getString(R.string.street_view));
        street_rb.setId(1);
        viewRadioGroup.addView(street_rb); 
        
        final RadioButton traffic_rb = new RadioButton(LocationView.this); 
        traffic_rb.setText(getResources().getString(R.string.traffic_view));
        traffic_rb.setId(2);
        viewRadioGroup.addView(traffic_rb); 
        
        // Preselects the current map mode. If none of the three is on, nothing is checked, so
        // applying saves -1, which the switch in onCreate ignores.
        if( mapView.isSatellite() ) { 
        	viewRadioGroup.check(0); 
        } else if( mapView.isStreetView()) { 
        	viewRadioGroup.check(1); 
        } else if( mapView.isTraffic()) { 
        	viewRadioGroup.check(2); 
        }
        TableRow tr2 = new TableRow(LocationView.this); 
        top_view_tl.addView(tr2); 
		
		TextView alarmTitle = new TextView(LocationView.this); 
		alarmTitle.setText(getResources().getString(R.string.alarm_setting));
		tr2.addView(alarmTitle);

        final RadioGroup alarmGroup = new RadioGroup(LocationView.this); 
        
        TableRow tr3 = new TableRow(LocationView.this); 
        top_view_tl.addView(tr3);
        tr3.addView(alarmGroup);
        
        final RadioButton vibrate_rb = new RadioButton(LocationView.this); 
        vibrate_rb.setText(getResources().getString(R.string.vibrator));
        vibrate_rb.setId(0);
        alarmGroup.addView(vibrate_rb); 
 
        final RadioButton sound_rb = new RadioButton(LocationView.this); 
        sound_rb.setText(getResources().getString(R.string.sound));
        sound_rb.setId(1);
        alarmGroup.addView(sound_rb); 
        
        final RadioButton led_rb = new RadioButton(LocationView.this); 
        led_rb.setText(getResources().getString(R.string.led_light));
        led_rb.setId(2);
        alarmGroup.addView(led_rb); 
        
        // Vibration is preselected, then replaced by the saved choice when the alarm file can be
        // read.
        alarmGroup.check(0);
        
		try {
			DataInputStream dis = new DataInputStream(
					new FileInputStream(settingDirPath + "alarm"));
			String nLine = dis.readLine();
			if (nLine != null) {
				int alarmId = Integer.parseInt(nLine.trim());
				alarmGroup.check(alarmId); 
			}

			dis.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (ArrayIndexOutOfBoundsException e) {
		} catch (NumberFormatException e) {
		}

		Button apply_bt = new Button(LocationView.this);
		apply_bt.setText(getResources().getString(R.string.apply));
		final LinearLayout tr4 = new LinearLayout(LocationView.this);
		tr4.setGravity(Gravity.RIGHT);		
		top_view_tl.addView(tr4);
		tr4.addView(apply_bt);

		apply_bt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Applies the map mode at once and writes both choices, each as a single number,
				// before closing.
				int viewId = viewRadioGroup.getCheckedRadioButtonId();
				int alarmId = alarmGroup.getCheckedRadioButtonId();
				switch (viewId) {
				case 0:
					mapView.setStreetView(false);
					mapView.setTraffic(false);
					mapView.setSatellite(true);
					break;
				case 1:
					mapView.setSatellite(false);
					mapView.setTraffic(false);
					mapView.setStreetView(true);
					break;
				case 2:
					mapView.setSatellite(false);
					mapView.setStreetView(false);
					mapView.setTraffic(true);
					break;
				default:
					break;
				}
				// save the view and alarm settings
				try {
					DataOutputStream dos = new DataOutputStream(
							new FileOutputStream(settingDirPath + "view"));
					dos.writeBytes(viewId + "");
					dos.close();
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
				try {
					DataOutputStream dos = new DataOutputStream(
							new FileOutputStream(settingDirPath + "alarm"));
					dos.writeBytes(alarmId + "");
					dos.close();
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
				top_view_dl.dismiss();
			}
		});
	}
	/**
	 * Builds the list of saved places on its own thread. Looper.prepare lets dialogs and handlers
	 * be created on this thread, and Looper.loop then keeps the thread alive to dispatch the
	 * dialog's events. quitLooper ends it once the dialog is cancelled or closed with no alert
	 * left showing on this thread.
	 */
	private class ShowListThread extends Thread {
		Context mContext;

		ShowListThread(Context cxt) {
			mContext = cxt;
		}

		/**
		 * Builds one list entry per place file: the title from its first title line, or an empty
		 * entry when there is none, plus the coordinates as text. Picking an entry parses the
		 * coordinates back, pans there and zooms to fit the saved radius.
		 */
		public void run() {
			Looper.prepare();
			
			File file = new File( databaseDirPath );
		    final String sFile[] = file.list();
			
			List<String> slist = new ArrayList<String>();
			final List<String> corList = new ArrayList<String>();
			String cord = null;
			for (int i = 0; sFile != null && i < sFile.length; i++) {
				String sArray[] = sFile[i].split("_");
				String title = "";
				try {
					// cord holds Latitude: X, a newline, then Longitude: Y. The click handler
					// splits it on the newline and then on the space to get X and Y back.
					cord = "Latitude: "+sArray[0] +"\n"+"Longitude: "+ sArray[1];
				} catch( NumberFormatException e ) {
					alert(getResources().getString(R.string.cant_connect_to_the_network_to_get_the_map), mContext);
					return;
				}
				try {
					DataInputStream dis = new DataInputStream(
							new FileInputStream(databaseDirPath+sArray[0] + "_"
									+ sArray[1]));
					String nLine = dis.readLine();
					while (nLine != null) {
						String ssArray[] = nLine.split(" ");
						if (ssArray[0].equals("title")) {
							// The title keeps a trailing newline so it shows as its own line in
							// the list.
							title = nLine.substring(6) + "\n";
							break;
						}
						nLine = dis.readLine();
					}
					dis.close();
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				} catch (ArrayIndexOutOfBoundsException e) {
				} catch (NumberFormatException e) {
				}
				slist.add(title);
				corList.add( cord );
			}

			if (slist.size() != 0) {
				final CharSequence[] items = new CharSequence[slist.size()];

				for (int i = 0; i < slist.size(); i++) {
					items[i] = slist.get(i);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(getResources().getString(R.string.ok));
				builder.setOnCancelListener(quitLooper);
				builder.setSingleChoiceItems(items, -1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								try {
									String sArray[] = corList.get(item).split("\n");
									
									String latArray[] = sArray[0].split(" "); 
									// Takes the second word of each line, so Latitude: 12345678
									// yields 12345678 microdegrees.
									int lat = Integer.parseInt(latArray[1]);
									String lngArray[] = sArray[1].split(" "); 
									int lng = Integer.parseInt(lngArray[1]);
									
									GeoPoint p = new GeoPoint( lat, lng);
									MapController mc = mapView.getController();
									mc.animateTo(p);
									String filename = latArray[1]+ "_"
											+ lngArray[1];
									// Zoom levels follow the radius, from 0.1 km at zoom 18 down
									// to 200 km at zoom 7. A marker place has radius 0 and matches
									// no level, so the zoom stays as it is; a file with no cache
									// entry makes getcache return null and lands in the
									// NullPointerException branch.
									if( getcache(filename).approximity == 0.1 ) mc.setZoom(18);
									else if( getcache(filename).approximity == 0.5 ) mc.setZoom(16);
									else if( getcache(filename).approximity == 1.0 ) mc.setZoom(15);
									else if( getcache(filename).approximity == 5.0 ) mc.setZoom(13);
									else if( getcache(filename).approximity == 10.0 ) mc.setZoom(12);
									else if( getcache(filename).approximity == 50.0 ) mc.setZoom(9);
									else if( getcache(filename).approximity == 100.0 ) mc.setZoom(8);
									else if( getcache(filename).approximity == 200.0 ) mc.setZoom(7);									
									((Dialog) dialog).setOnDismissListener(quitLooper);
									
								} catch ( NumberFormatException e ) {
									alert(getResources().getString(R.string.cant_connect_to_the_network_to_get_the_map), mContext);
								} catch ( ArrayIndexOutOfBoundsException e ) {
									alert(getResources().getString(R.string.cant_connect_to_the_network_to_get_the_map), mContext);
								} catch ( NullPointerException e ) {
									alert(getResources().getString(R.string.cant_connect_to_the_network_to_get_the_map), mContext);
								}
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// With no saved places, an instruction dialog explains how to add them. Its OK
				// button ends the looper through the dismiss listener.
				final Dialog top_view_dl = new Dialog(mContext);
				top_view_dl.setTitle(getResources().getString(R.string.information));
				top_view_dl.setOnCancelListener(quitLooper);
				ScrollView svl = new ScrollView(mContext);
				top_view_dl.addContentView(svl, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT));

				final TableLayout top_view_tl = new TableLayout(mContext);
				top_view_tl.setMinimumWidth( top_tl_width );
				top_view_tl.setMinimumHeight(200);
				svl.addView(top_view_tl);
				top_view_dl.show();

		        TableRow tr1 = new TableRow(mContext); 
		        top_view_tl.addView(tr1); 
		        TextView label_tv = new TextView(mContext); 
				label_tv.setText( getResources().getString(R.string.no_location_list)+"\n\n"
						+ getResources().getString(R.string.to_set_the_alarm)+"\n"
						+ getResources().getString(R.string.first_short_tap_on_the_map)+"\n"
						+ getResources().getString(R.string.second_choose_set_location_to_do_alarm)+"\n"
						+ getResources().getString(R.string.third_write_todo_title)+"\n"
						+ getResources().getString(R.string.fourth_set_the_radius_to_be_alerted_from_the_point)+"\n\n"
						+ getResources().getString(R.string.to_set_mark_to_location_the_position)+"\n"
						+ getResources().getString(R.string.first_choose_put_mark_to_location_the_position)+"\n"
						+ getResources().getString(R.string.second_write_position_name)+"\n"
						+ getResources().getString(R.string.third_find_position_with_radar_by_clicking_the_icon)+"\n"
						);
				tr1.addView(label_tv);

				LinearLayout tr7 = new LinearLayout(mContext);
				top_view_tl.addView(tr7);
				tr7.setGravity(Gravity.RIGHT);	
				
				Button okButton = new Button(mContext);
				okButton.setText(getResources().getString(R.string.ok));
				okButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						top_view_dl.setOnDismissListener(quitLooper);
						top_view_dl.dismiss();
					}
				});
				tr7.addView(okButton);
			}
			// Blocks here, dispatching dialog events, until QuitLooper calls quit.
			Looper.loop();
		}
	}

	

	/**
	 * Ends a dialog thread's looper once its dialog is gone: the cancel listener of each such
	 * dialog, and its dismiss listener where it closes with no alert left showing on the thread.
	 */
	private final QuitLooper quitLooper = new QuitLooper();

	/**
	 * Both callbacks quit the looper of the thread they run on, which is the dialog thread whose
	 * looper dispatches that dialog's events.
	 */
	private static class QuitLooper implements DialogInterface.OnCancelListener,
			DialogInterface.OnDismissListener {
		public void onCancel(DialogInterface dialog) {
			Looper.myLooper().quit();
		}

		public void onDismiss(DialogInterface dialog) {
			Looper.myLooper().quit();
		}
	}

	private class GotoThread extends Thread {
		Context mContext;

		GotoThread(Context cxt) {
			mContext = cxt;
		}

		public void run() {
			Looper.prepare();
			final Dialog top_view_dl = new Dialog(mContext);
			top_view_dl.setTitle(getResources().getString(R.string.go_to_the_address));
			top_view_dl.setOnCancelListener(quitLooper);
			ScrollView svl = new ScrollView(mContext);
			top_view_dl.addContentView(svl, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));

			final TableLayout top_view_tl = new TableLayout(mContext);
			top_view_tl.setMinimumWidth( top_tl_width );
			top_view_tl.setMinimumHeight(110);
			svl.addView(top_view_tl);
			top_view_dl.show();

	        // TABLE ROW
	        TableRow tr1 = new TableRow(mContext); 
	        top_view_tl.addView(tr1); 
	        TextView address_label_tv = new TextView(mContext); 
			address_label_tv.setText("\n"+getResources().getString(R.string.street_address));
			tr1.addView(address_label_tv);			
	        // TABLE ROW
	        TableRow tr2 = new TableRow(mContext); 
	        top_view_tl.addView(tr2); 
	        
			// address_et is the shared static field, so this dialog rebinds it, and
			// addressFindingHandler writes to whichever dialog set it last.
			address_et = new EditText(mContext);			
			{				
				address_et.setSingleLine(true);
				address_et.setWidth( top_tl_width );
				tr2.addView(address_et);
			}
	        TableRow tr7 = new TableRow(mContext); 
	        top_view_tl.addView(tr7); 			
			Button gotoButton = new Button(mContext);
			gotoButton.setText( getResources().getString(R.string.go_to) );
			gotoButton.setWidth(top_tl_width);
			tr7.addView(gotoButton);
			gotoButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (address_et.getText().toString().trim().equals("")) {
						alert( getResources().getString(R.string.address_is_empty),
								mContext);
					} else {
						Geocoder geoCoder = new Geocoder(mContext,
								Locale.getDefault());
						try {
							// getFromLocationName can block on the network. Here it runs on this
							// dialog's own thread, not on the UI thread.
							List<Address> addresses = geoCoder
									.getFromLocationName(address_et.getText()
											.toString(), 1);
							if (addresses.size() > 0) {
								GeoPoint p = new GeoPoint(
										(int) (addresses.get(0).getLatitude() * 1E6),
										(int) (addresses.get(0).getLongitude() * 1E6));
								MapController mc = mapView.getController();
								mc.animateTo(p);
								mc.setZoom(17);
								top_view_dl.setOnDismissListener(quitLooper);
							} else {
								alert( getResources().getString(R.string.cant_find_the_address_on_map), mContext);
							}
						} catch (IOException e) { 
							alert( getResources().getString(R.string.cant_find_the_address_on_map), mContext);
						}
						top_view_dl.dismiss();
					}
				}
			});
	        TableRow tr8 = new TableRow(mContext); 
	        top_view_tl.addView(tr8); 
			Button showWhereButton = new Button(mContext);
			showWhereButton.setText( getResources().getString(R.string.show_where_i_am) );
			showWhereButton.setWidth(top_tl_width);
			tr8.addView(showWhereButton);
			showWhereButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if ( !gps_signal_ok && !network_signal_ok ) {
						alert(getResources().getString(R.string.location_data_is_not_available_yet), mContext );
					} else {
						GeoPoint p = new GeoPoint(getlatE6(), getlngE6());
						MapController mc = mapView.getController();
						mc.animateTo(p);
						top_view_dl.setOnDismissListener(quitLooper);
					}
					top_view_dl.dismiss();
				}
			});
			Looper.loop();

		}
	}

	/**
	 * Created with the activity on the UI thread, so its messages run there and may touch the
	 * status text. An empty address is ignored and the previous line stays.
	 */
	final Handler currentLocationHandler = new Handler() {
		public void handleMessage(Message msg) {
			String addr = msg.getData().getString("current_location");

			if (!addr.equals("")) {
				toast2_tv.setText( addr );
			}
		}
	};
	/**
	 * Fills the address field of the open add-place dialog. An empty result keeps the coordinate
	 * text.
	 */
	final Handler addressFindingHandler = new Handler() {
		public void handleMessage(Message msg) {
			String addr = msg.getData().getString("address");

			if (!addr.equals("")) {
				address_et.setText(addr);
			}
		}
	};
	private class CurrentlocationThread extends Thread {
		Context mContext;
		Handler mHandler;

		CurrentlocationThread(Context cxt, Handler handle) {
			mContext = cxt;
			mHandler = handle;
		}

		/**
		 * Reverse geocodes the current position into an address line for the status panel. When
		 * the position is within 10 m (0.01 km) of the last geocoded one, the saved address is
		 * sent again without a lookup. On failure or an empty result the raw microdegree pair is
		 * sent instead and savedGeocode stays unchanged, so the next run tries again.
		 */
		public void run() {
			if (mContext != null) {
				int cur_latE6 = getlatE6();
				int cur_lngE6 = getlngE6();
				if (cur_latE6 == -1 && cur_lngE6 == -1)
					return;
				currentLocationThreadIsRunning = true;
				// While nothing is saved or the text doesn't parse, both saved values stay -1,
				// which forces a lookup.
				String geosArray[] = savedGeocode.split("_");
				int saved_latE6 = -1, saved_lngE6 = -1;
				try {
					saved_latE6 = Integer.parseInt(geosArray[0]);
					saved_lngE6 = Integer.parseInt(geosArray[1]);
				} catch (ArrayIndexOutOfBoundsException e) {
				} catch (NumberFormatException e) {
				}
				if ((saved_latE6 == -1 && saved_lngE6 == -1)
						|| distance(cur_latE6, cur_lngE6, saved_latE6,
								saved_lngE6) > 0.01) {
					// The loop body runs exactly once.
					for (int trial = 0; trial < 1; trial++) {
						Geocoder geoCoder = new Geocoder(mContext,
								Locale.getDefault());
						double lat = cur_latE6 / 1000000d;
						double lng = cur_lngE6 / 1000000d;
						try {
							List<Address> addresses = geoCoder
									.getFromLocation(lat, lng, 1);
							String add = "";
							if (addresses.size() > 0) {
								// Joins every address line, each followed by a space.
								for (int i = 0; i <= addresses.get(0)
										.getMaxAddressLineIndex(); i++)
									add += addresses.get(0).getAddressLine(i)
											+ " ";
								if (!add.equals("")) {
									send_current_location_message(add);
									savedGeocode = cur_latE6 + "_" + cur_lngE6;
									savedAddr = add;
								} else {
									send_current_location_message(cur_latE6
											+ ", " + cur_lngE6);
								}
							} else {
								send_current_location_message(cur_latE6 + ", "
										+ cur_lngE6);
							}
						} catch (IOException e) {
							send_current_location_message(cur_latE6 + ", "
									+ cur_lngE6);
						}
					}
				} else { // Use the saved geocode
					{
						send_current_location_message(savedAddr);
					}
				}
				currentLocationThreadIsRunning = false;
			}
		}

		/**
		 * Wraps the text in a Bundle under current_location and hands it to the UI-thread handler.
		 */
		private void send_current_location_message(String addr) {
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("current_location", addr);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}

	
	/**
	 * Runs one reverse geocode for a fixed point off the UI thread and posts the result through
	 * the handler it was given.
	 */
	private class AddressFindingThread extends Thread {
		Context mContext;
		int latE6, lngE6;
		Handler mHandler;

		AddressFindingThread(int lat, int lng, Context cxt, Handler handle) {
			mContext = cxt;
			latE6 = lat;
			lngE6 = lng;
			mHandler = handle;
		}

		/**
		 * Looks up one address for the point and sends the joined lines, even when they are empty.
		 * An IOException from the lookup means nothing is sent.
		 */
		public void run() {

			for (int trial = 0; trial < 1; trial++) {
				Geocoder geoCoder = new Geocoder(mContext, Locale.getDefault());
				try {
					List<Address> addresses = geoCoder.getFromLocation(
							latE6 / 1E6, lngE6 / 1E6, 1);
					String add = "";
					if (addresses.size() > 0) {
						for (int i = 0; i <= addresses.get(0)
								.getMaxAddressLineIndex(); i++)
							add += addresses.get(0).getAddressLine(i) + " ";
					}
					send_mapview_message(add);
				} catch (IOException e) {
				}
			}
		}

		private void send_mapview_message(String mesg) {
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("address", mesg);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Slides the compass up out of view, then restores the top buttons, returns to compass mode at
	 * scale 3 and re-enables map clicks. These state changes wait for the end of the slide, so the
	 * radar keeps drawing while it moves.
	 */
	private void bringDownCompass() {
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f);
		animation.setDuration(300);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				LocationView.this.runOnUiThread(new Runnable() {
					public void run() {
						top_close_button.setVisibility(View.VISIBLE);
						top_goto_button.setVisibility(View.VISIBLE);
						top_list_button.setVisibility(View.VISIBLE);
						top_conf_button.setVisibility(View.VISIBLE);
						top_mileagereset_button.setVisibility(View.VISIBLE);
						compassScale = 3;
						compass_close_button.setVisibility(View.GONE);
					}
				});
				mapView.setClickable(true);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}

		});
		compassView.startAnimation(animation);
	}

	/**
	 * Opens a directions link from the current position (saddr) to the tapped point (daddr). It
	 * needs a live provider; with only saved positions it shows an alert instead.
	 */
	private void getDirectionDialog() {
		double pointedlat = pointedlatE6 / 1000000d;
		double pointedlng = pointedlngE6 / 1000000d;
		double curlat = getlatE6() / 1000000d;
		double curlng = getlngE6() / 1000000d;
		if( !gps_signal_ok && !network_signal_ok ) {
			alert(getResources().getString(R.string.still_trying_to_get_location_data), mContext );			
		} else {
			Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri
					.parse("http://maps.google.com/maps?f=d" + "&utm_campaign=en"
							+ "&utm_medium=ha" + "&utm_source=en-ha-na-us-bk-dd"
							+ "&utm_term=google%20direction" + "&daddr="
							+ pointedlat + "," + pointedlng + "&saddr=" + curlat + ","
							+ curlng));
			i.addCategory(Intent.CATEGORY_BROWSABLE);			
			startActivity(Intent.createChooser(i, getResources().getString(R.string.select_application)));
		}
	}

	/**
	 * Searches for the typed keyword around the tapped point: sll centres the search, sspn sets a
	 * fixed span, and the keyword is URL-encoded inside quotes. The dialog stays open after the
	 * search starts.
	 */
	private void searchKeywordDialog() {
		final Dialog search_location_dl = new Dialog(LocationView.this);
		search_location_dl.setTitle(getResources().getString(R.string.search_place_around_this_location));
		ScrollView svl = new ScrollView(this);
		search_location_dl.addContentView(svl, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		final TableLayout top_view_tl = new TableLayout(LocationView.this);
		top_view_tl.setMinimumWidth( top_tl_width );
		top_view_tl.setMinimumHeight(100);
		svl.addView(top_view_tl);
		search_location_dl.show();

		{
			TableRow tr1 = new TableRow(LocationView.this);
			top_view_tl.addView(tr1);
			TextView search_label_tv = new TextView(LocationView.this);
			search_label_tv.setText(getResources().getString(R.string.e_g_starbucks));
			tr1.addView(search_label_tv);
		}//TR1
        TableRow tr2 = new TableRow(LocationView.this); 
        top_view_tl.addView(tr2); 
		final EditText keyword_et = new EditText(LocationView.this);
        keyword_et.setWidth(top_tl_width);
        keyword_et.setSingleLine();
        tr2.addView(keyword_et); 
        LinearLayout tr3 = new LinearLayout(LocationView.this); 
        top_view_tl.addView(tr3); 
        tr3.setGravity(Gravity.RIGHT);
        ImageButton searchButton = new ImageButton(LocationView.this); 
        searchButton.setBackgroundDrawable(getResources()
				.getDrawable(R.drawable.app_icon));
		tr3.addView(searchButton);
				searchButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						double lat = pointedlatE6 / 1E6;
						double lng = pointedlngE6 / 1E6;
						Intent i = new Intent(Intent.ACTION_VIEW,
								android.net.Uri
										.parse("http://maps.google.com/maps?"
												+ "sll=" + lat + "," + lng
												+ "&sspn=0.005000,0.009700"
												+ "&q='"
												+ Uri.encode(keyword_et.getText()
														.toString()) + "'"));
						i.addCategory(Intent.CATEGORY_BROWSABLE);
						startActivity(Intent.createChooser(i, getResources().getString(R.string.select_application)));
					}
				});
	}

	/**
	 * Dialog that saves the tapped point as a marker place. The point is copied into finals first,
	 * so later taps can't change what gets saved. Saving writes the file, adds the overlay and
	 * centres on the point at zoom 18.
	 */
	private void addLocationStuffDialog() {
		final int default_latE6 = pointedlatE6;
		final int default_lngE6 = pointedlngE6;
		add_location_dl = new Dialog(this);
		add_location_dl.setTitle(getResources().getString(R.string.add_position_to_find_later));
		ScrollView svl = new ScrollView(this);
		add_location_dl.addContentView(svl, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		final TableLayout top_view_tl = new TableLayout(LocationView.this);
		top_view_tl.setMinimumWidth( top_tl_width );
		top_view_tl.setMinimumHeight(200);
		svl.addView(top_view_tl);
		add_location_dl.show();

		{
			TableRow tr1 = new TableRow(LocationView.this);
			top_view_tl.addView(tr1);
			TextView address_label_tv = new TextView(this);
			address_label_tv.setText("Street Address");
			tr1.addView(address_label_tv);
		}
		{
			// TABLE ROW
			TableRow tr2 = new TableRow(LocationView.this);
			top_view_tl.addView(tr2);

			address_et = new EditText(this);
			{
				address_et.setEnabled(false);
				address_et.setWidth( top_tl_width );
				address_et.setText("");
				tr2.addView(address_et);
				// The thread starts before the placeholder text is set. Its result, though,
				// arrives through the UI-thread handler, which can't run until this method
				// returns, so the looked-up address lands after the placeholder.
				new AddressFindingThread(default_latE6, default_lngE6, this, addressFindingHandler)
						.start();
				address_et.setText("Latitude: " + default_latE6
						+ "\nLongitude: " + default_lngE6);
				address_et.setEnabled(false);

			}
		}
		{
			TableRow tr3 = new TableRow(LocationView.this);
			top_view_tl.addView(tr3);
			TextView todo_title_tv = new TextView(LocationView.this);
			todo_title_tv.setText( getResources().getString(R.string.title_position_name) );
			tr3.addView(todo_title_tv);
		}
		{
			// TABLE ROW
			TableRow tr4 = new TableRow(LocationView.this);
			top_view_tl.addView(tr4);

			{
				todo_title_et = new EditText(LocationView.this);
				todo_title_et.setSingleLine(true);
				todo_title_et.setWidth( top_tl_width );
				tr4.addView(todo_title_et);
			}
		}
		LinearLayout tr7 = new LinearLayout(LocationView.this);
		top_view_tl.addView(tr7);
		tr7.setGravity(Gravity.RIGHT);
		ImageButton addButton = new ImageButton(LocationView.this);
		addButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.stuff_icon));
		tr7.addView(addButton);
		addButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// An empty or all-space title is refused. A failed write shows an error and leaves
				// the dialog open.
				if (todo_title_et.getText().toString().trim().equals("")) {
					alert(getResources().getString(
							R.string.title_is_empty),
							mContext);
				} else if (saveToFile(default_latE6, default_lngE6, "stuff")) {
					addPinPointStuff(default_latE6, default_lngE6);
					add_location_dl.dismiss();
					GeoPoint p = new GeoPoint(default_latE6, default_lngE6);
					MapController mc = mapView.getController();
					mc.animateTo(p);
					mc.setZoom(18);
					mapView.invalidate();
				} else {
					alert( getResources().getString(R.string.cant_register), mContext);
				}
			}
		});
	}

	/**
	 * Same flow as addLocationStuffDialog, plus a radius spinner. Saving an alarm also runs
	 * checkFilesToNotifyUser at once, so a point already in range alerts straight away, and the
	 * zoom follows the chosen radius.
	 */
	private void addLocationAlarmDialog() {
		final int default_latE6 = pointedlatE6;
		final int default_lngE6 = pointedlngE6;
		add_location_dl = new Dialog(this);
		add_location_dl.setTitle("Add Alarm");
		ScrollView svl = new ScrollView(this);
		add_location_dl.addContentView(svl, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		final TableLayout top_view_tl = new TableLayout(LocationView.this);
		top_view_tl.setMinimumWidth( top_tl_width );
		top_view_tl.setMinimumHeight(250);
		svl.addView(top_view_tl);
		add_location_dl.show();

		{
			TableRow tr1 = new TableRow(LocationView.this);
			top_view_tl.addView(tr1);
			TextView address_label_tv = new TextView(this);
			address_label_tv.setText(getResources().getString(R.string.street_address));
			tr1.addView(address_label_tv);
		}
		{
			// TABLE ROW
			TableRow tr2 = new TableRow(LocationView.this);
			top_view_tl.addView(tr2);

			address_et = new EditText(this);
			{
				address_et.setEnabled(false);
				address_et.setWidth( top_tl_width );
				address_et.setText("");
				tr2.addView(address_et);
				new AddressFindingThread(default_latE6, default_lngE6, this, addressFindingHandler)
						.start();
				address_et.setText("Latitude: " + default_latE6
						+ "\nLongitude: " + default_lngE6);
				address_et.setEnabled(false);

			}
		}
		{
			TableRow tr3 = new TableRow(LocationView.this);
			top_view_tl.addView(tr3);
			TextView todo_title_tv = new TextView(LocationView.this);
			todo_title_tv.setText( getResources().getString(R.string.title) );
			tr3.addView(todo_title_tv);
		}
		{
			// TABLE ROW
			TableRow tr4 = new TableRow(LocationView.this);
			top_view_tl.addView(tr4);

			{
				todo_title_et = new EditText(LocationView.this);
				todo_title_et.setSingleLine(true);
				todo_title_et.setWidth( top_tl_width );
				tr4.addView(todo_title_et);
			}
		}
		{
			// SPINNER
			TableRow tr8 = new TableRow(LocationView.this);
			top_view_tl.addView(tr8);
			// The spinner entries are the eight approxOption labels in order, from 0.1 to 200 km;
			// saveToFile reads the selected label back.
			approximitySpinner = new Spinner(LocationView.this);
			tr8.addView(approximitySpinner);
			ArrayList<String> approximityArray = new ArrayList<String>();
			approximityArray.add(approxOption01);
			approximityArray.add(approxOption05);
			approximityArray.add(approxOption10);
			approximityArray.add(approxOption50);
			approximityArray.add(approxOption100);
			approximityArray.add(approxOption500);
			approximityArray.add(approxOption1000);
			approximityArray.add(approxOption2000);
			{
				ArrayAdapter<String> approximityAdapter = new ArrayAdapter<String>(
						this, android.R.layout.simple_spinner_item);
				approximityAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				Iterator<String> spinneriter = approximityArray.iterator();

				while (spinneriter.hasNext()) {
					approximityAdapter.add(spinneriter.next());
				}
				approximitySpinner.setAdapter(approximityAdapter);
			}
		}
		LinearLayout tr7 = new LinearLayout(LocationView.this);
		top_view_tl.addView(tr7);
		tr7.setGravity(Gravity.RIGHT);
		ImageButton addButton = new ImageButton(LocationView.this);
		addButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.alarm_icon));
		tr7.addView(addButton);

		addButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (todo_title_et.getText().toString().trim().equals("")) {
					alert( getResources().getString(R.string.title_is_empty), mContext);
				} else if (saveToFile(default_latE6, default_lngE6, "alarm")) {
					addPinPointAlarm(default_latE6, default_lngE6);
					add_location_dl.dismiss();
					GeoPoint p = new GeoPoint(default_latE6, default_lngE6);
					MapController mc = mapView.getController();
					mc.animateTo(p);
					mapView.invalidate();
					checkFilesToNotifyUser();

					String filename = default_latE6 + "_" + default_lngE6;
					// getcache finds the entry that saveToFile has just added, so it isn't null
					// here.
					if( getcache(filename).approximity == 0.1 ) mc.setZoom(18);
					else if( getcache(filename).approximity == 0.5 ) mc.setZoom(16);
					else if( getcache(filename).approximity == 1.0 ) mc.setZoom(15);
					else if( getcache(filename).approximity == 5.0 ) mc.setZoom(13);
					else if( getcache(filename).approximity == 10.0 ) mc.setZoom(12);
					else if( getcache(filename).approximity == 50.0 ) mc.setZoom(9);
					else if( getcache(filename).approximity == 100.0 ) mc.setZoom(8);
					else if( getcache(filename).approximity == 200.0 ) mc.setZoom(7);
				} else {
					alert( getResources().getString(R.string.cant_register), mContext);
				}
			}
		});
	}

	/**
	 * Rewrites the place file for the point with a title line, an approximity line for alarms and
	 * a type line, then updates the cache. Saving the same point again replaces both the old file
	 * and the old entry. Example: an alarm with the label Within 5 kilometer (3 miles) writes
	 * approximity 5.0. Returns false if the file can't be created or written.
	 */
	private boolean saveToFile(int default_latE6, int default_lngE6, String type) {
		boolean result = false;
		String filename = default_latE6 + "_" + default_lngE6;
		double approximity = 0;
		File file = new File(databaseDirPath+filename);
		// Deleting first means the new content fully replaces the old, and createNewFile succeeds
		// for a point that was saved before.
		file.delete();
		try {
			file.createNewFile();
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(
					file));
			// Each line is key, space, value. Readers split on spaces and take the title text from
			// character 6 on.
			dos.writeBytes("title " + todo_title_et.getText().toString() + "\n");
			if (type.equals("alarm")) {		
				if( approximitySpinner.getSelectedItem().toString().equals( approxOption01 ) ) {
					dos.writeBytes("approximity " + 0.1 + "\n");
					approximity = 0.1;	
				} else if( approximitySpinner.getSelectedItem().toString().equals( approxOption05 ) ) {
					dos.writeBytes("approximity " + 0.5 + "\n");
					approximity = 0.5;
				} else if( approximitySpinner.getSelectedItem().toString().equals( approxOption10 ) ) {
					dos.writeBytes("approximity " + 1.0 + "\n");
					approximity = 1.0;
				} else if( approximitySpinner.getSelectedItem().toString().equals( approxOption50 ) ) {
					dos.writeBytes("approximity " + 5.0 + "\n");
					approximity = 5.0;
				} else if( approximitySpinner.getSelectedItem().toString().equals( approxOption100 ) ) {
					dos.writeBytes("approximity " + 10.0 + "\n");
					approximity = 10.0;
				} else if( approximitySpinner.getSelectedItem().toString().equals( approxOption500 ) ) {
					dos.writeBytes("approximity " + 50.0 + "\n");
					approximity = 50.0;
				} else if( approximitySpinner.getSelectedItem().toString().equals( approxOption1000 ) ) {
					dos.writeBytes("approximity " + 100.0 + "\n");
					approximity = 100.0;
				} else if( approximitySpinner.getSelectedItem().toString().equals( approxOption2000 ) ) {
					dos.writeBytes("approximity " + 200.0 + "\n");
					approximity = 200.0;
				} 
			}
			dos.writeBytes("type " + type + "\n");
			dos.close();
			addcache(filename, approximity, todo_title_et.getText().toString(), type);
			result = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * Each place gets its own PinPoint overlay holding one item at the point, with the coordinates
	 * as strings. delPinPoint reads item 0 of each overlay as that point.
	 */
	void addPinPointAlarm(int latE6, int lngE6) {
		Drawable drawable = getResources().getDrawable(R.drawable.alarm_icon);
		PinPoint pinpoint = new PinPoint(drawable, this, latE6 + "",
				lngE6 + "");
		GeoPoint point = new GeoPoint(latE6, lngE6);
		OverlayItem overlayitem = new OverlayItem(point, latE6 + "", lngE6 + "");
		pinpoint.addOverlay(overlayitem);
		mapOverlays.add(pinpoint);
	}

	void addPinPointStuff(int latE6, int lngE6) {
		Drawable drawable = getResources().getDrawable(R.drawable.stuff_icon);
		PinPoint pinpoint = new PinPoint(drawable, this, latE6 + "",
				lngE6 + "");
		GeoPoint point = new GeoPoint(latE6, lngE6);
		OverlayItem overlayitem = new OverlayItem(point, latE6 + "", lngE6 + "");
		pinpoint.addOverlay(overlayitem);
		mapOverlays.add(pinpoint);
	}

	/**
	 * Removes every overlay whose first item sits at the point. remove(i--) steps the index back
	 * so that the overlay which slides into slot i is checked too. Every overlay in the list is
	 * cast to PinPoint.
	 */
	public void delPinPoint(int latE6, int lngE6) {
		for (int i = 0; i < mapOverlays.size(); i++) {
			PinPoint pp = (PinPoint) mapOverlays.get(i);
			int plat = pp.getOverlay(0).getPoint().getLatitudeE6();
			int plgn = pp.getOverlay(0).getPoint().getLongitudeE6();
			if (plat == latE6 && plgn == lngE6) {
				mapOverlays.remove(i--);
			}
		}
		mapView.invalidate();
	}

	/**
	 * Loads each place file into the cache and adds its overlay by type; files of other types are
	 * cached but not drawn. Any read or parse error skips the rest of that file's handling, though
	 * its cache entry is added before its coordinates are parsed.
	 */
	public void retrieveFromFileDataBase() {
		String sArray[] = null;
		File file = new File(databaseDirPath);
		String sFile[] = file.list();
		for (int i = 0; sFile != null && i < sFile.length; i++) {
			try {
				sArray = sFile[i].split("_");
			} catch (NumberFormatException e) {
				continue;
			}
			try {
				DataInputStream dis = new DataInputStream(
						new FileInputStream(databaseDirPath+sFile[i]));
				String title = "", nLine = dis.readLine();
				Double approximity = 0.0;
				String type = "";
				while (nLine != null) {
					String ssArray[] = nLine.split(" ");
					if (ssArray[0].equals("title"))
						title = nLine.substring(6);
					if (ssArray[0].equals("approximity")){
						approximity = Double.parseDouble(ssArray[1]);
					}
					if (ssArray[0].equals("type"))
						type = ssArray[1];
					nLine = dis.readLine();
				}
				dis.close();
				addcache(sFile[i], approximity, title, type);
				if (type.equals("alarm")) {
					addPinPointAlarm(Integer.parseInt(sArray[0]), Integer
							.parseInt(sArray[1]));
				} else if (type.equals("stuff")) {
					addPinPointStuff(Integer.parseInt(sArray[0]), Integer
							.parseInt(sArray[1]));
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} catch (ArrayIndexOutOfBoundsException e) {
			} catch (NumberFormatException e) {
			}
		}
	}

	/**
	 * Converts the tap pixel to a map point, stores it as the tapped point, pans there, starts the
	 * five-frame ring and slides the menu in. pointedValid is set last, so TraceView draws the
	 * marker only after the coordinates are stored.
	 */
	private void showQueryDialog(int pixelX, int pixelY) {
		showPointedPlace = 5;

		GeoPoint p = mapView.getProjection().fromPixels(pixelX, pixelY);
		pointedlatE6 = p.getLatitudeE6();
		pointedlngE6 = p.getLongitudeE6();
		MapController mc = mapView.getController();
		mc.animateTo(p);

		bringFunctionQuery(true);
		pointedValid = true;
	}

	/**
	 * Writes to the error log under the tag LM.
	 */
	public static void log(String s) {
		Log.e("LM", s);
	}

    /**
     * Cached view of one place file, keyed by its latE6_lngE6 name. approximity is 0 for markers.
     */
    public class FileCache {
    	public String fileName;
    	public String title;
    	public String type;
    	public double approximity;
    	FileCache ( String filename, double approximity, String title, String type ) {
    		this.fileName = filename;
    		this.approximity = approximity;
    		this.title = title;
    		this.type = type;
    	}    
    }	  
}
