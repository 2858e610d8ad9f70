/*
 * Draws saved map pins, each with a translucent radius circle, and opens an edit dialog when one
 * is tapped. A tap records the tapped item's latE6 and lngE6 strings. Joined as "latE6_lngE6",
 * they name both the record file under LocationView.databaseDirPath and the entry in the
 * LocationView cache. Depending on the cached type, either an alarm dialog (title plus radius
 * spinner) or a stuff dialog (title plus directions and compass buttons) is built in code, filled
 * from the record file, and updated by a background thread that reverse-geocodes the point. Saving
 * rewrites both the file and the cache entry, and deleting removes the item, the file and the
 * cache entry. Both depend on the coordinate strings and dialog widgets left by the latest tap.
 */
package com.talrovel.mymap;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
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

//This is the pinpoint overlay to show in the mapview

public class PinPoint extends ItemizedOverlay {
    /**
     * Backing list for the overlay. ItemizedOverlay reads it only through size() and createItem(),
     * and only after populate() runs, so every change to this list is followed by populate().
     */
    private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
    /**
     * The item picked by the latest onTap. The delete buttons remove exactly this object from
     * mOverlays.
     */
    private OverlayItem mItem;
    private Context mContext;
    /**
     * Created anew by changeLocationAlarmDialog and read by saveToFile. Because it only exists for
     * alarm dialogs, saveToFile reads it only when the type is "alarm".
     */
    private Spinner approximitySpinner;
    
    /**
     * These widget fields are reassigned each time a dialog is built. The handler and saveToFile
     * always act on the widgets of the most recently opened dialog.
     */
    private EditText address_et;
    private EditText todo_title_et;
    private EditText todo_content_et;
    
    /**
     * Coordinates in millionths of a degree, kept as strings. The constructor sets them, and each
     * tap overwrites them. They form the record key and are parsed back to int for the geocoder,
     * the delete call and the directions URL.
     */
    public String slatE6;
    public String slngE6;
    
    public Drawable marker;
    
    /**
     * The no-argument Handler binds to the looper of the thread that creates this overlay.
     * Geocoder results posted from AddressFindingThread are therefore applied on that thread, not
     * on the worker.
     */
    final Handler addressFindingHandler = new Handler() {
        @Override
            public void handleMessage(Message msg) {
            String addr = msg.getData().getString("address");
            // An empty string means the geocoder found no address. In that case the
            // latitude/longitude text the dialog wrote stays in the field instead of being
            // blanked.
            if (!addr.equals("")) {
                address_et.setText(addr);
            }
        }
    };

    
    
    public void addOverlay(OverlayItem overlay) {
	mOverlays.add(overlay);
        // populate() must follow the add, or the map keeps using the old item count and never
        // draws or hit-tests the new pin.
        populate();
    }

    /**
     * The constructor stores the coordinates of the first pin as the initial key. mContext is
     * later cast to LocationView everywhere, so it must be that activity.
     */
    public PinPoint(Drawable defaultMarker, Context context, String latE6, String lngE6) {
	// boundCenter sets the drawable's bounds so that its middle, not its bottom edge, sits on each
	// item's point.
	super(boundCenter(defaultMarker));
        marker = defaultMarker;
        mContext = context;
        slatE6 = latE6;
        slngE6 = lngE6;
    }

    @Override
    public OverlayItem createItem(int i) {
	// Called by ItemizedOverlay during populate() for indices 0 to size()-1.
	return mOverlays.get(i);
    }
    
    public OverlayItem getOverlay(int i) {
        return mOverlays.get(i);
    }
    
    @Override
    public int size() {
	return mOverlays.size();
    }


    public void draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow) {
        // initialize default value
        Paint circle_paint = new Paint();
        // An alpha of 27 out of 255 makes the radius circle mostly transparent, so the map stays
        // visible underneath.
        circle_paint.setColor(Color.argb(27, 50, 104, 238));
        Point center = new Point();
        // The circle is centred on getCenter() converted to screen pixels. It is drawn before
        // super.draw, so the pin marker appears on top of it.
        mapView.getProjection().toPixels(getCenter(), center);
        // The radius is in kilometres. It falls back to 0.1 (100 m) when the cache has no record
        // for the current key.
        double approximity = 0.1;
        LocationView.FileCache cache = ((LocationView)mContext).getcache(slatE6+"_"+slngE6);
        if (cache != null) {
            approximity = cache.approximity;
        }
        // The kilometre radius becomes metres and then pixels at the current zoom. For example, an
        // approximity of 0.5 gives 500 m, which metersToEquatorPixels scales to the map.
        float r = mapView.getProjection().metersToEquatorPixels((float)approximity*1000);

        canvas.drawCircle(center.x, center.y, r, circle_paint);
        super.draw(canvas, mapView, shadow);
        boundCenter(marker);
    }


    /**
     * Builds and shows the edit dialog for "alarm" records. Its fields, spinner and buttons are
     * all created in code, and it reads the record for slatE6/slngE6 to prefill the title.
     */
    private void changeLocationAlarmDialog() {


        // Initialize the dialog that shows up when user click on the pinpool on the mapview
        final Dialog top_view_dl = new Dialog(mContext);
        top_view_dl.setTitle("Change Alarm");

        ScrollView svl = new ScrollView(mContext);
        top_view_dl.addContentView(svl, new RelativeLayout.LayoutParams(
                                   RelativeLayout.LayoutParams.WRAP_CONTENT,
                                   RelativeLayout.LayoutParams.WRAP_CONTENT));
        TableLayout top_view_tl = new TableLayout(mContext);
        top_view_tl.setMinimumWidth(LocationView.top_tl_width);
        top_view_tl.setMinimumHeight(200);
        svl.addView(top_view_tl);

        // The dialog is shown before its rows are added. Widgets added to the table afterwards
        // still appear, because they are part of the shown content view.
        top_view_dl.show();

        
        TableRow tr1 = new TableRow(mContext);
        top_view_tl.addView(tr1);
        
        TextView address_label_tv = new TextView(mContext);
        address_label_tv.setText("Street Address");
        tr1.addView(address_label_tv);

        TableRow tr2 = new TableRow(mContext);
        top_view_tl.addView(tr2);
        
        // The address field is read-only. It first shows the raw coordinates, and the geocoder
        // result may replace them later.
        address_et = new EditText(mContext);
        address_et.setWidth(LocationView.top_tl_width);
        address_et.setText("");
        address_et.setEnabled(false);
        tr2.addView(address_et);
        
        TableRow tr3 = new TableRow(mContext);
        top_view_tl.addView(tr3);
        
        TextView todo_title_tv = new TextView(mContext);
        todo_title_tv.setText("Title");
        tr3.addView(todo_title_tv);

        TableRow tr4= new TableRow(mContext);
        top_view_tl.addView(tr4);
        todo_title_et = new EditText(mContext);
        todo_title_et.setSingleLine(true);
        todo_title_et.setWidth(LocationView.top_tl_width);
        tr4.addView(todo_title_et);

        TableRow tr8= new TableRow(mContext);
        top_view_tl.addView(tr8);

        approximitySpinner = new Spinner(mContext);
        tr8.addView(approximitySpinner);
        
        // The same labels are compared in saveToFile. Their order must match the indices returned
        // by getPreSelectedPosition.
        ArrayList<String> approximityArray = new ArrayList<String>();
        approximityArray.add(LocationView.approxOption01);
        approximityArray.add(LocationView.approxOption05);
        approximityArray.add(LocationView.approxOption10);
        approximityArray.add(LocationView.approxOption50);
        approximityArray.add(LocationView.approxOption100);
        approximityArray.add(LocationView.approxOption500);
        approximityArray.add(LocationView.approxOption1000);
        approximityArray.add(LocationView.approxOption2000);
        
        ArrayAdapter<String> approximityAdapter = new ArrayAdapter<String>(mContext,android.R.layout.simple_spinner_item);
        approximityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Iterator<String> approximityIter = approximityArray.iterator();
        while (approximityIter.hasNext()) {
            approximityAdapter.add(approximityIter.next());
        }
        approximitySpinner.setAdapter(approximityAdapter);
        
        // The stored radius value maps to a spinner index. A missing file or an unknown value
        // selects index 0, the first label.
        int approximityPosition = getPreSelectedPosition(slatE6+"_"+slngE6);
        approximitySpinner.setSelection(approximityPosition);


        LinearLayout tr7 = new LinearLayout(mContext);
        top_view_tl.addView(tr7);
        tr7.setGravity(Gravity.RIGHT);
        
        ImageButton changeButton = new ImageButton(mContext);
        changeButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.change_icon));
        changeButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // saveToFile rewrites the record and refreshes the cache entry. On
                        // success, the map is redrawn and the activity rechecks which records
                        // should notify the user.
                        if (saveToFile(slatE6, slngE6, "alarm")) {
                            top_view_dl.dismiss();
                            ((LocationView)mContext).mapView.invalidate();
                            ((LocationView)mContext).checkFilesToNotifyUser();
                            MapController mc = ((LocationView)mContext).mapView.getController();
                            String filename = slatE6+"_"+slngE6;
                            // Zoom follows the newly saved radius: 0.1→18, 0.5→16, 1→15, 5→13,
                            // 10→12, 50→9, 100→8, 200→7. Any other value, such as 0 when no label
                            // matched in saveToFile, leaves the zoom unchanged.
                            if (((LocationView)mContext).getcache(filename).approximity == 0.1)
                                mc.setZoom(18);
                            else if (((LocationView)mContext).getcache(filename).approximity == 0.5)
                                mc.setZoom(16);
                            else if (((LocationView)mContext).getcache(filename).approximity == 1)
                                mc.setZoom(15);
                            else if (((LocationView)mContext).getcache(filename).approximity == 5)
                                mc.setZoom(13);
                            else if (((LocationView)mContext).getcache(filename).approximity == 10)
                                mc.setZoom(12);
                            else if (((LocationView)mContext).getcache(filename).approximity == 50)
                                mc.setZoom(9);
                            else if (((LocationView)mContext).getcache(filename).approximity == 100)
                                mc.setZoom(8);
                            else if (((LocationView)mContext).getcache(filename).approximity == 200)
                                mc.setZoom(7);
                        } else {
                            LocationView.alert("Can't change it", mContext);
                        }
                    }
                });
        tr7.addView(changeButton);
        
        ImageButton deleteButton = new ImageButton(mContext);
        deleteButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.delete_icon));
        deleteButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        ((LocationView)mContext).delPinPoint(Integer.parseInt(slatE6), Integer.parseInt(slngE6));
                        mOverlays.remove(mItem);
                        populate();
			                  deleteFile(slatE6, slngE6);
                        top_view_dl.dismiss();
                    }
                });
        tr7.addView(deleteButton);

        // fill up the blanks
        AddressFindingThread addressThread = new AddressFindingThread(Integer.parseInt(slatE6), Integer.parseInt(slngE6), mContext, addressFindingHandler);
        addressThread.start();

        // This runs right after the thread starts. If the handler's thread is the one building the
        // dialog, the posted address can only be handled after this method returns, so this
        // coordinate text is what a found address replaces.
        address_et.setText("Latitude: "+slatE6+"\nLongitude: "+slngE6);
        String filename = slatE6+"_"+slngE6;
        // Records live in one file per pin, named "latE6_lngE6", directly under
        // LocationView.databaseDirPath.
        File file = new File(LocationView.databaseDirPath + filename);

        if (!file.exists()) {
            LocationView.alert("Can't retrieve the info from the data base", mContext);
        } else {
            try {
                DataInputStream dis = new DataInputStream(new FileInputStream(file));
                String nLine = dis.readLine();

                while (nLine != null) {

                    // Each record line is "<key> <value>". Only the first word is compared; the
                    // value is taken by substring so that spaces inside a title are kept.
                    String sArray[] = nLine.split(" ");

                    if (sArray[0].equals("title")) {
                        // Skips the six characters of "title " so only the user's text goes into
                        // the field.
                        todo_title_et.setText(nLine.substring(6));
                    } else if (sArray[0].equals("content")) {
			                  todo_content_et.setText(nLine.substring(8));
		                }
                    
                    nLine = dis.readLine();
                }
                dis.close();
            } catch (FileNotFoundException ex) {
                LocationView.alert("Can't retrieve the info from the data base", mContext);
            } catch (IOException ex) {
                LocationView.alert("Can't retrieve the info from the data base", mContext);
            } catch (ArrayIndexOutOfBoundsException ex) {
                LocationView.alert("Can't retrieve the info from the data base", mContext);
	          }
        }
    } // changeLocationAlarmDialog


    // draw dialog for stuff
    private void changeLocationStuffDialog() {
        if (((LocationView)mContext).add_location_dl != null) {
            ((LocationView)mContext).add_location_dl.dismiss();
        }
        
        // Initialize the dialog that shows up when user click on the pinpool on the mapview
        final Dialog top_view_dl = new Dialog(mContext);
        top_view_dl.setTitle("Locate the position");

        ScrollView svl = new ScrollView(mContext);
        top_view_dl.addContentView(svl, new RelativeLayout.LayoutParams(
                                   RelativeLayout.LayoutParams.WRAP_CONTENT,
                                   RelativeLayout.LayoutParams.WRAP_CONTENT));
        TableLayout top_view_tl = new TableLayout(mContext);
        top_view_tl.setMinimumWidth(LocationView.top_tl_width);
        top_view_tl.setMinimumHeight(200);
        svl.addView(top_view_tl);

        top_view_dl.show();

        
        TableRow tr1 = new TableRow(mContext);
        top_view_tl.addView(tr1);
        
        TextView address_label_tv = new TextView(mContext);
        address_label_tv.setText("Street Address");
        tr1.addView(address_label_tv);

        TableRow tr2 = new TableRow(mContext);
        top_view_tl.addView(tr2);
        
        address_et = new EditText(mContext);
        address_et.setWidth(LocationView.top_tl_width);
        address_et.setText("");
        address_et.setEnabled(false);
        tr2.addView(address_et);
        
        TableRow tr3 = new TableRow(mContext);
        top_view_tl.addView(tr3);
        
        TextView todo_title_tv = new TextView(mContext);
        todo_title_tv.setText("Title");
        tr3.addView(todo_title_tv);

        TableRow tr4= new TableRow(mContext);
        top_view_tl.addView(tr4);
        todo_title_et = new EditText(mContext);
        todo_title_et.setSingleLine(true);
        todo_title_et.setWidth(LocationView.top_tl_width);
        tr4.addView(todo_title_et);

        LinearLayout tr7 = new LinearLayout(mContext);
        top_view_tl.addView(tr7);
        tr7.setGravity(Gravity.RIGHT);
        
        ImageButton directionButton = new ImageButton(mContext);
        directionButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.direction_icon));
        directionButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Directions need a current fix from either GPS or the network. Without
                        // one, only an alert is shown and the dialog stays open.
                        if (!(LocationView.gps_signal_ok || LocationView.network_signal_ok)) {
                            LocationView.alert("Still trying to get location data.\nTry again later", mContext);
                        } else {
                            top_view_dl.dismiss();
                            // E6 integers convert to degrees by dividing by one million. For
                            // example, 37422000 becomes 37.422.
                            double pointedlat = Integer.parseInt(slatE6) / 1000000d;
                            double pointedlng = Integer.parseInt(slngE6) / 1000000d;
                            double curlat = LocationView.getlatE6() / 1000000d;
                            double curlng = LocationView.getlngE6() / 1000000d;
                            Intent i = new Intent(Intent.CATEGORY_BROWSABLE);
                            i.setAction(Intent.ACTION_VIEW);
                            i.addCategory(Intent.CATEGORY_BROWSABLE);
                            // daddr is the tapped pin and saddr is the device's current position.
                            // The chooser lets the user pick which installed app opens the URL.
                            Uri uri = Uri.parse("http://maps.google.com/maps?f=d&utm_campaign=en&utm_medium=ha&utm_source=en-ha-na-us-bk-dd&utm_term=google%20direction&daddr="+pointedlat+","+pointedlng+"&saddr="+curlat+","+curlng);
                            i.setData(uri);
                            LocationView.mContext.startActivity(Intent.createChooser(i, "Select App"));
                        }
                    }
                });
        tr7.addView(directionButton);
        
        ImageButton locateButton = new ImageButton(mContext);
        locateButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.radar_icon));
        locateButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Unlike the directions button, this dismisses the dialog before checking
                        // for a location fix, so the dialog closes even when only the alert
                        // follows.
                        top_view_dl.dismiss();
                        if (!(LocationView.gps_signal_ok || LocationView.network_signal_ok)) {
                            LocationView.alert("Still trying to get location data.\nTry again later", mContext);
                        } else {
                            ((LocationView)mContext).bringUpCompass(slatE6, slngE6);
                        }
                    }
                });
        tr7.addView(locateButton);
        
        ImageButton changeButton = new ImageButton(mContext);
        changeButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.change_icon));
        changeButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Stuff records carry no radius, so after saving, the map always zooms to
                        // 18.
                        if (saveToFile(slatE6, slngE6, "stuff")) {
                            top_view_dl.dismiss();
                            ((LocationView)mContext).mapView.invalidate();
                            MapController mc = ((LocationView)mContext).mapView.getController();
                            mc.setZoom(18);
                        } else {
                            LocationView.alert("Can't change it", mContext);
                        }
                    }
                });
        tr7.addView(changeButton);
        
        ImageButton deleteButton = new ImageButton(mContext);
        deleteButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.delete_icon));
        deleteButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        ((LocationView)mContext).delPinPoint(Integer.parseInt(slatE6), Integer.parseInt(slngE6));
                        mOverlays.remove(mItem);
                        populate();
			                  deleteFile(slatE6, slngE6);
                        top_view_dl.dismiss();
                    }
                });
        tr7.addView(deleteButton);

        // fill up the blanks
        AddressFindingThread addressThread = new AddressFindingThread(Integer.parseInt(slatE6), Integer.parseInt(slngE6), mContext, addressFindingHandler);
        addressThread.start();

        address_et.setText("Latitude: "+slatE6+"\nLongitude: "+slngE6);
        String filename = slatE6+"_"+slngE6;
        File file = new File(LocationView.databaseDirPath + filename);

        // A missing record only triggers an alert. The dialog stays open with empty title and
        // coordinate address fields.
        if (!file.exists()) {
            LocationView.alert("Can't retrieve the info from the data base", mContext);
        } else {
            try {
                DataInputStream dis = new DataInputStream(new FileInputStream(file));
                String nLine = dis.readLine();

                while (nLine != null) {

                    String sArray[] = nLine.split(" ");

                    if (sArray[0].equals("title")) {
                        todo_title_et.setText(nLine.substring(6));
                    } 
                    
                    nLine = dis.readLine();
                }
                dis.close();
            } catch (FileNotFoundException ex) {
                LocationView.alert("Can't retrieve the info from the data base", mContext);
            } catch (IOException ex) {
                LocationView.alert("Can't retrieve the info from the data base", mContext);
            } catch (ArrayIndexOutOfBoundsException ex) {
                LocationView.alert("Can't retrieve the info from the data base", mContext);
	          }
        }
    } // changeLocationStuffDialog



    
    /**
     * Each item stores latE6 in its title and lngE6 in its snippet. These become the file key used
     * by the dialogs. A tap on an item whose type is neither "alarm" nor "stuff", or whose record
     * is gone from the cache, opens no dialog but is still consumed.
     */
    @Override
    protected boolean onTap(int i) {
        try {
            mItem = mOverlays.get(i);
            slatE6 = mItem.getTitle();
            slngE6 = mItem.getSnippet();
        } catch (ArrayIndexOutOfBoundsException ae) {

        }
        ((LocationView)mContext).showPointedPlace = 0;
        ((LocationView)mContext).pointedValid = false;
        ((LocationView)mContext).bringFunctionQuery(false);

        LocationView.FileCache cache = ((LocationView)mContext).getcache(slatE6+"_"+slngE6);
        // The cached type selects the dialog. The null checks keep a pin whose record was deleted
        // from failing here.
        if (cache != null && cache.type.equals("alarm")) {
            changeLocationAlarmDialog();
        } else if (cache != null && cache.type.equals("stuff")) {
            changeLocationStuffDialog();
        }
        return true;
    }

    /**
     * Reverse-geocodes a single E6 point off the calling thread and reports the joined address
     * lines to the handler it was given.
     */
    private class AddressFindingThread extends Thread {
        int latE6;
        int lngE6;
        Context mContext;
        Handler mHandler;
        
        AddressFindingThread (int latitudeE6, int longitudeE6, Context cxt, Handler handle) {
            mContext =  cxt;
            latE6 = latitudeE6;
            lngE6 = longitudeE6;
            mHandler = handle;
        }

        public void run() {
            String add = "";
            // Addresses are requested in the device's default locale, so the street text comes in
            // the user's language where the geocoder supports it.
            Geocoder geoCoder = new Geocoder(mContext, Locale.getDefault());
            try {
                // Only one result is requested. An empty list still sends an empty string, which
                // the handler ignores.
                List <Address> addresses = geoCoder.getFromLocation(
                                                                    latE6 / 1E6,
                                                                    lngE6 / 1E6, 1);
                if (addresses.size() > 0) 
                {
                    // getMaxAddressLineIndex() is the index of the last line, inclusive
                    for (int i=0; i<=addresses.get(0).getMaxAddressLineIndex(); i++)
                    {
                        // Each address line is followed by a space, so the result has one trailing
                        // space. For two lines "A" and "B" the result is "A B ".
                        add += addresses.get(0).getAddressLine(i) + " ";
                    }
                }
                // On IOException no message is sent at all, and the dialog keeps showing the
                // coordinates.
                send_mapview_message(add);
            } catch (IOException e) {
                // Do nothing;
            }
        }

        /**
         * The bundle key "address" must match the key addressFindingHandler reads. sendMessage
         * queues the message to the handler's looper thread.
         */
        private void send_mapview_message(String addr) {
            Message msg = mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putString("address", addr);
            msg.setData(b);
            mHandler.sendMessage(msg);
        }

    } // AddressFindingThread


  /**
   * Maps the radius stored in a record file to the spinner index of its label. The index order
   * matches the label order added in changeLocationAlarmDialog and the strings written by
   * saveToFile.
   */
  int getPreSelectedPosition(String filename) {

    // 0 is returned for a missing file, a read error, an approximity line with no value, or a
    // value not listed below.
    int rtv = 0;
    try {

      DataInputStream dis = new DataInputStream(new FileInputStream(LocationView.databaseDirPath + filename));
      String nLine = dis.readLine();
                
      while (nLine != null) {
        String sArray[] = nLine.split(" ");

        // If a file holds several approximity lines, the last one decides the index.
        if (sArray[0].equals("approximity")) {
          if (sArray[1].equals("0.1")) {
            rtv = 0;
          }
          else if (sArray[1].equals("0.5")) {
            rtv = 1;
          }
          else if (sArray[1].equals("1.0")) {
            rtv = 2;
          }
          else if (sArray[1].equals("5.0")) {
            // For example, "approximity 5.0", which saveToFile writes for approxOption50, gives
            // index 3, the position of that label in the spinner.
            rtv = 3;
          }
          else if (sArray[1].equals("10.0")) {
            rtv = 4;
          }
          else if (sArray[1].equals("50.0")) {
            rtv = 5;
          }
          else if (sArray[1].equals("100.0")) {
            rtv = 6;
          }
          else if (sArray[1].equals("200.0")) {
            rtv = 7;
          }
        }
        nLine = dis.readLine();
      }
      dis.close();
    } catch (FileNotFoundException ex) {
    } catch (IOException ex) {
    } catch (ArrayIndexOutOfBoundsException ex) {
    }
    return rtv;
  }

    
    /**
     * Rewrites the whole record for the given key from the current dialog widgets and updates the
     * in-memory cache. It returns true only if writing and closing the file completed without an
     * IOException.
     */
    private boolean saveToFile(String slatE6, String slngE6, String type) {
        String filename = slatE6+"_"+slngE6;
	      double approximity = 0;
        File file = new File(LocationView.databaseDirPath + filename);
        // The old file is deleted and recreated, so the new record replaces the old one instead of
        // being appended to it.
        file.delete();
        boolean saved = false;
        try {
            file.createNewFile();

            DataOutputStream dos = new DataOutputStream( new FileOutputStream(file));
            // Lines are written in the order title, then approximity (alarm records only), then
            // type. The reader methods match lines by their first word, so order does not matter
            // to them.
            dos.writeBytes("title "+todo_title_et.getText().toString()+"\n");

            if (type.equals("alarm")) {
                // The selected label is compared with each LocationView option. The matching
                // radius is written as text and also kept as a double for the cache. If nothing
                // matches, no approximity line is written and 0 is cached.
                if (approximitySpinner.getSelectedItem().toString().equals(LocationView.approxOption01)) {
                    dos.writeBytes("approximity 0.1\n");
		                approximity = 0.1;
                } else if (approximitySpinner.getSelectedItem().toString().equals(LocationView.approxOption05)) {
                    dos.writeBytes("approximity 0.5\n");
		                approximity = 0.5;
                } else if (approximitySpinner.getSelectedItem().toString().equals(LocationView.approxOption10)) {
                    dos.writeBytes("approximity 1.0\n");
		                approximity = 1.0;
                } else if (approximitySpinner.getSelectedItem().toString().equals(LocationView.approxOption50)) {
                    dos.writeBytes("approximity 5.0\n");
		                approximity = 5.0;
                } else if (approximitySpinner.getSelectedItem().toString().equals(LocationView.approxOption100)) {
                    dos.writeBytes("approximity 10.0\n");
		                approximity = 10.0;
                } else if (approximitySpinner.getSelectedItem().toString().equals(LocationView.approxOption500)) {
                    dos.writeBytes("approximity 50.0\n");
		                approximity = 50.0;
                } else if (approximitySpinner.getSelectedItem().toString().equals(LocationView.approxOption1000)) {
                    dos.writeBytes("approximity 100.0\n");
		                approximity = 100.0;
                } else if (approximitySpinner.getSelectedItem().toString().equals(LocationView.approxOption2000)) {
                    dos.writeBytes("approximity 200.0\n");
		                approximity = 200.0;
                }
            }
            // The type line is what the cache type, and therefore onTap's choice of dialog,
            // depends on.
            dos.writeBytes("type "+type+"\n");

            // add to memory
            ((LocationView)mContext).addcache(filename, approximity, todo_title_et.getText().toString(), type);

	          dos.close();
      	    saved = true;
        } catch (FileNotFoundException ex) {
        } catch (IOException ex) {
        }
        return saved;
    }

    /**
     * Removes both the record file and its cache entry for the key, so onTap and draw no longer
     * find it.
     */
    private void deleteFile(String slatE6, String slngE6) {
        String filename = slatE6+"_"+slngE6;
        File file = new File(LocationView.databaseDirPath + filename);
        file.delete();
        ((LocationView)mContext).delcache(filename);
    }

   
}
