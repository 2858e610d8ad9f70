/*
 * Shows a confirmation dialog as soon as it opens. Reset sets the shared LocationView mileage to
 * zero, saves it as text to odoFile in the private setting directory, refreshes the widget and
 * closes. Cancel just closes. The directory paths are set on LocationView before the dialog, so
 * the save path is known.
 */
package com.talrovel.mymap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MileageReset extends Activity {
	//Ask "Are you sure ?", then reset the mileage.
	
		@Override
		public void onCreate(Bundle savedInstanceState) {
	       super.onCreate(savedInstanceState);
	       
			//Get directories
			File settingFileDir = getDir("setting",MODE_PRIVATE);
			// The trailing slash is needed because file names such as odoFile are appended
			// directly to this path.
			LocationView.settingDirPath = settingFileDir.toString() + "/";
			File alarmFileDir = getDir("alarms",MODE_PRIVATE);
			LocationView.databaseDirPath = alarmFileDir.toString() + "/";
			
		       alert("Do you want to reset the mileage?",this);
		}
	
	
	   public void alert(CharSequence n, Context ac){
		   //Open Alert Box with message "n".
	   	AlertDialog.Builder builder = new AlertDialog.Builder(ac);
	   	builder.setTitle(R.string.app_name);
	   	builder.setMessage(n);

	    builder.setPositiveButton("Reset", new DialogInterface.OnClickListener() {  
	    	public void onClick(DialogInterface dialog, int whichButton) { 
	    		LocationView.odokilos = 0.0d;
	    		
	    		//Save the reset mileage
	    		try {
	    			DataOutputStream outputSavedMileage = new DataOutputStream
	    			(	new FileOutputStream(LocationView.settingDirPath + "odoFile")	);
	    			// writeBytes stores the number's text form, "0.0", one byte per character.
	    			// Write errors are ignored, so the widget still refreshes and the activity
	    			// still closes.
	    			outputSavedMileage.writeBytes(LocationView.odokilos+"");
	    			outputSavedMileage.close();
	    		} catch (FileNotFoundException e) {} catch (IOException e) {}
	    		
    			//Refresh the widget
    			WidgetProvider.updateWidgetImmediately();

    			finish();
							}  
	      } );  
	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {  
	      public void onClick(DialogInterface dialog, int whichButton){
	    	  finish();
	      }  
	      } );  
	    builder.show(); 
	   }  

}
