/*
 * Builds a home-screen widget whose text shows the current position or a saved address, plus the
 * odometer reading, and refreshes it from a background thread. onReceive, for intents with no
 * action, and onUpdate both set LocationView's directory paths. They then build the shared static
 * RemoteViews once and call updateWidgetImmediately. All state lives in static fields, shared with
 * LocationView. An update starts only after the views exist and LocationView.mContext is set, and
 * only while no update thread is running.
 */
package com.talrovel.mymap;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.widget.RemoteViews;

import java.io.File;

public class WidgetProvider extends AppWidgetProvider {
	public static AppWidgetManager appWidgetManager;
	public static ComponentName thisWidget;
	public static Context mContext;
	private LocationManager widget_lm;
	public static RemoteViews remoteViews;
	public static String ACTION_WIDGET_CONFIGURE = "ConfigureWidget";
	public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
	private static int latE6;
	private static int lngE6;
	public static String current_addr = "Retrieving the current location...";
	public static boolean widgetIsCreated = false;
	public static boolean threadIsRunning = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		File fd = context.getDir("setting", Context.MODE_PRIVATE);
		LocationView.settingDirPath = fd.toString() + "/";
		fd = context.getDir("alarms", Context.MODE_PRIVATE);
		LocationView.databaseDirPath = fd.toString() + "/";
		// An intent with no action is handled as a direct refresh; any other intent goes to the
		// AppWidgetProvider base, which dispatches it to callbacks such as onUpdate.
		if (intent.getAction() == null) {
			appWidgetManager = AppWidgetManager.getInstance(context);
			generateWidget(context);
			updateWidgetImmediately();
		} else
			super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		File fd = context.getDir("setting", Context.MODE_PRIVATE);
		LocationView.settingDirPath = fd.toString() + "/";
		fd = context.getDir("alarms", Context.MODE_PRIVATE);
		LocationView.databaseDirPath = fd.toString() + "/";
		WidgetProvider.appWidgetManager = appWidgetManager;
		generateWidget(context);
		updateWidgetImmediately();
	}

	public void generateWidget(Context context) {
		mContext = context;
		// Once built, the views and click intent stay for the life of the process; tapping the
		// widget root opens LocationView.
		if (!widgetIsCreated) {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.jappwidget);
			thisWidget = new ComponentName(context, WidgetProvider.class);
			Intent coordintentMapIntent = new Intent(context, LocationView.class);
			PendingIntent coordpendingIntent = PendingIntent.getActivity(context, 0, coordintentMapIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.widget_rl, coordpendingIntent);
			remoteViews.setTextColor(R.id.jwidget_text, Color.WHITE);
			remoteViews.setTextViewText(R.id.jwidget_text, current_addr);
			widgetIsCreated = true;
		}
	}

	static public void updateWidgetImmediately() {
		// threadIsRunning stops a second update thread from starting while one is still writing
		// the widget text.
		if (widgetIsCreated && remoteViews != null && LocationView.mContext != null && !threadIsRunning) {
			WidgetUpdateThread updateThread = new WidgetUpdateThread();
			updateThread.start();
		}
	}

	public static class WidgetUpdateThread extends Thread {
		public void run() {
			threadIsRunning = true;
			latE6 = LocationView.getlatE6();
			lngE6 = LocationView.getlngE6();
			// A value of -1 for both coordinates marks that no location is available.
			if (latE6 == -1 && lngE6 == -1)
				current_addr = "Location info is not available";

			else {
				// savedGeocode is split on "_" into latitude and longitude E6 values, e.g.
				// "37000000_-122000000"; if parsing fails, both stay -1 and the raw coordinates
				// are shown.
				String[] geosArray = LocationView.savedGeocode.split("_");
				int saved_latE6 = -1;
				int saved_lngE6 = -1;
				try {
					saved_latE6 = Integer.parseInt(geosArray[0]);
					saved_lngE6 = Integer.parseInt(geosArray[1]);
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
				}
				// The saved address is used only when LocationView.distance between the current
				// and saved points is at most 0.01.
				if ((saved_latE6 == -1 && saved_lngE6 == -1)
						|| LocationView.distance(latE6, lngE6, saved_latE6, saved_lngE6) > 0.01)
					current_addr = latE6 + ", " + lngE6;
				else
					current_addr = LocationView.savedAddr;
			}
			// Kilometres are converted to miles, e.g. 16.09344 km / 1.609344 = 10.0 miles.
			double odomiles = LocationView.odokilos / 1.609344;
			
			if (remoteViews != null) {
				remoteViews.setTextViewText(R.id.jwidget_text, "\nAdvanced Google Map\n"+current_addr+"\n Mileage: "+ LocationView.Round(LocationView.odokilos, 2)+ " kilos(" + LocationView.Round(odomiles, 2) + " miles)");
				if (appWidgetManager != null)
					appWidgetManager.updateAppWidget(thisWidget, remoteViews);
			}
			// Cleared at the end so the next updateWidgetImmediately call can start a fresh
			// thread.
			threadIsRunning = false;
		}
	}
}
