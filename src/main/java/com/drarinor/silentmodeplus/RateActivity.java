/*
 * Shows a rating prompt as a non-cancelable dialog over an activity that has no content of its
 * own, and ends the activity once the dialog goes away. The rate button calls Util.rate before
 * dismissing, the close button only dismisses, and the dismiss listener's finish() is what ties
 * both paths back to the activity's lifecycle.
 */
package com.drarinor.silentmodeplus;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RateActivity extends Activity {
	
	protected Typeface tf;



	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, which is why this runs
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        	
			
			tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
			
			
			
			final Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_rate);
			// The back key cannot close the dialog, so the two buttons below are the only ways
			// out.
			dialog.setCancelable(false);			
			
			final TextView tv_description = (TextView)dialog.findViewById(R.id.tv_description);
			final TextView dialog_buy = (TextView)dialog.findViewById(R.id.dialog_buy);
			TextView dialog_close = (TextView)dialog.findViewById(R.id.dialog_close);
			LinearLayout ll_dialog_trial = (LinearLayout)dialog.findViewById(R.id.ll_dialog_trial);
			ImageView iv_app_icon = (ImageView)dialog.findViewById(R.id.iv_app_icon); 
			
			iv_app_icon.setVisibility(View.VISIBLE);

			ll_dialog_trial.setBackgroundResource(R.color.white);
			
			tv_description.setTypeface(tf);
			dialog_buy.setTypeface(tf);
			dialog_close.setTypeface(tf);
			
			tv_description.setText(getString(R.string.rate_message));
			
			dialog_buy.setText(getString(R.string.rate_btn));
			
			dialog_close.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			dialog_buy.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Util.rate(RateActivity.this);
					dialog.dismiss();
				}
			});
			
			
			
			// Whichever button closes the dialog, finishing here keeps an activity with no content
			// of its own from staying open.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					finish();
					
				}
			});
			
			dialog.show();
    }
	
	
	
	 @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	        
	    }
}
