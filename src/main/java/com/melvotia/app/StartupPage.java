/*
 * Shows a one-time device-type chooser at launch and then opens MelvoTiaActivity. onCreate sets
 * the layout before calling selectkDeviceType, which reads "deviceType" from the default shared
 * preferences. If nothing is stored, it waits for the OK button to save the choice and a matching
 * "uiColumnMode". Otherwise it goes straight to the main screen.
 */
package com.melvotia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;

public class StartupPage extends Activity {
	private Context mContext;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        this.mContext = this;
		this.setContentView(R.layout.device_selection_type);
		selectkDeviceType();
	}

	public void selectkDeviceType() {
		String deviceType = 
			PreferenceManager.getDefaultSharedPreferences(mContext)
				.getString("deviceType", "");
		
		// The empty default means no choice has been saved yet, so the chooser only appears until
		// the first save.
		if (deviceType == null || deviceType.length() == 0) {
			Button btnOK = (Button) findViewById(R.id.btn_ok_selection);
			btnOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RadioButton iamTablet = (RadioButton) findViewById(R.id.iam_tablet);
						boolean iamTabletCk = iamTablet.isChecked();
						
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
						SharedPreferences.Editor editor = settings.edit();
						// A checked tablet option gives two columns; anything else, including no
						// option checked, saves phone with one column.
						if(iamTabletCk){
							editor.putString("deviceType", "tablet");
							editor.putString("uiColumnMode", "2");
						} else {
							editor.putString("deviceType", "phone");
							editor.putString("uiColumnMode", "1");
						}
						// commit writes synchronously, so the choice is stored before this
						// activity finishes and the next one starts.
						editor.commit();
						launchMainPage();
					}
			});
		} else {
			launchMainPage();
		}
	}
	
	public void launchMainPage(){
		Intent myIntent = new Intent(getApplication(),
				MelvoTiaActivity.class);
		// finish removes this page from the back stack, so pressing Back on the main screen does
		// not return here.
		finish();
		startActivity(myIntent);
	}
}
