/*
 * Main settings screen for the silent-mode app. It restores its switches and checkboxes from
 * preferences, which store each setting as a long, and writes every change back. It opens the
 * blacklist, whitelist, schedule and urgent-call screens, and when one of them returns it reloads
 * that section from preferences. A background task adds the matching launcher apps to the
 * blacklist title count. Trial mode comes from the package name: it blocks some switches and the
 * whitelist and shows the buy row, while a paid install is asked to uninstall the free package if
 * that package is present.
 */
package com.drarinor.silentmodeplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class MainActivity extends Activity {
	// index into MARKET_PREFIX: 0 google, 1 amazon, 2 samsung
	public static final int MARKET_TYPE = 0;

	public static final String MARKET_PAID_URL = "com.drarinor.silentmodeplus";
	public static final String MARKET_UNREAD_GMAIL = "com.drarinor.unreadgmailbadgefree";
	public static final String MARKET_SOCIAL_FRAME = "com.drarinor.socialframefree";
	public static final String MARKET_MISSED_CALL = "com.drarinor.missedcallalarmfree";
	/**
	 * Starts true and is cleared in onCreate when the package name lacks "free"; no shown code
	 * sets it back to true. Being static, the value is shared by every instance of the activity in
	 * the process.
	 */
	private static boolean isTrial = true;
	/**
	 * Light font loaded once in onCreate; it is applied to the titles and descriptions and passed
	 * to the buy dialog.
	 */
	protected Typeface tf;
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to choose which section
	 * to reload, so they must stay distinct.
	 */
	private final int RESULT_BLACKLIST = 0;
	private final int RESULT_SCHEDULE = 1;
	private final int RESULT_URGENT = 2;
	private final int RESULT_WHITELIST = 3;
	private TextView tv_blacklist_title_count;
	private TextView tv_whitelist_title_count;
	private TextView tv_repeat_description;
	private Switch switch_schedule;
	private LinearLayout ll_schedule;
	private LinearLayout ll_repeat;
	/**
	 * Holds the number of saved blacklist entries, and after CountApplicationTask finishes, that
	 * number plus the matching launcher apps.
	 */
	private int mBlacklistCount = 0;
	/**
	 * Number of "##"-separated whitelist contact entries, refreshed in onCreate and after the
	 * whitelist screen returns.
	 */
	private int mWhitelistCount = 0;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);
	    
	    // Loaded before any view uses it, since the setTypeface calls below and the trial buy
	    // dialogs all read tf.
	    tf = Typeface.createFromAsset( getAssets(), "fonts/Roboto-Light.ttf");

	    // A package name without "free" marks the paid build; for example
	    // "com.drarinor.silentmodeplus" clears isTrial, while a name ending in "free" leaves it
	    // true. Any exception leaves the trial state in place.
	    try {
	    	String packageName = getApplicationContext().getPackageName();
	    	if(!packageName.contains("free")){
	    		MainActivity.isTrial = false;
	    	}
	    } catch (Exception e) {
	    }  
	    
	    TextView tvMainTitle = (TextView)findViewById(R.id.tvMainTitle);
	    tv_blacklist_title_count = (TextView)findViewById(R.id.tv_blacklist_title_count);
	    tv_whitelist_title_count = (TextView)findViewById(R.id.tv_whitelist_title_count);
	    
	    // Util.splitString may return null, which counts as zero entries; the title shows "(n)"
	    // only when n is above zero and is blank otherwise.
	    String blackList = Util.loadFromSharedPreferences(this, "blacklist", "");
        String []aBlackList = Util.splitString(blackList, ";;");
        if(aBlackList!=null){
        	mBlacklistCount = aBlackList.length;
        }else{
        	mBlacklistCount = 0;
        }
        
        if(aBlackList!=null && aBlackList.length>0){
	        tv_blacklist_title_count.setText("(" + aBlackList.length +")");
        }else{
        	tv_blacklist_title_count.setText("");
        }
	    
        // Same pattern as the blacklist above, but whitelist contacts are joined with "##" rather
        // than ";;".
        String whitelistContacts = Util.loadFromSharedPreferences(this, "whitelist_contacts", "");
        String []asContacts = Util.splitString(whitelistContacts, "##");
        if(asContacts!=null){
        	mWhitelistCount = asContacts.length;
        }else{ 
        	mWhitelistCount = 0;
        }
        
        if(asContacts!=null && asContacts.length>0){
        	tv_whitelist_title_count.setText("(" + asContacts.length +")");
        }else{
        	tv_whitelist_title_count.setText("");
        }
        
        // Must start after mBlacklistCount holds the saved count, because the task copies that
        // field when it is constructed.
        new CountApplicationTask().execute();
	    
	    TextView tv_blacklist_description = (TextView)findViewById(R.id.tv_blacklist_description);
	    TextView tv_whitelist_description = (TextView)findViewById(R.id.tv_whitelist_description);
	    tv_repeat_description = (TextView)findViewById(R.id.tv_repeat_description);
	    TextView tv_disable_sm_description = (TextView)findViewById(R.id.tv_disable_sm_description);
	    TextView tv_disable_vibration_description = (TextView)findViewById(R.id.tv_disable_vibration_description);
	    TextView tv_disable_notification_description = (TextView)findViewById(R.id.tv_disable_notification_description);
	    TextView tv_use_24_description = (TextView)findViewById(R.id.tv_use_24_description);
	    TextView tv_sm_dialog_description = (TextView)findViewById(R.id.tv_sm_dialog_description);

	    TextView tv_buy_description = (TextView)findViewById(R.id.tv_buy_description);
	    TextView tv_rate_description = (TextView)findViewById(R.id.tv_rate_description);
	    TextView tv_email_description = (TextView)findViewById(R.id.tv_email_description);
	    TextView tv_translate_description = (TextView)findViewById(R.id.tv_translate_description);
	    TextView tv_missedcall_description = (TextView)findViewById(R.id.tv_missedcall_description);
	    TextView tv_socialframe_description = (TextView)findViewById(R.id.tv_socialframe_description);	    
	    TextView tv_unreadgmail_description = (TextView)findViewById(R.id.tv_unreadgmail_description);
	    TextView tv_more_apps_description = (TextView)findViewById(R.id.tv_more_apps_description);
	    
	    tvMainTitle.setTypeface(tf);
	    tv_blacklist_description.setTypeface(tf);
	    tv_whitelist_description.setTypeface(tf);
	    tv_repeat_description.setTypeface(tf);
	    tv_disable_sm_description.setTypeface(tf);
	    tv_disable_vibration_description.setTypeface(tf);
	    tv_disable_notification_description.setTypeface(tf);
	    tv_use_24_description.setTypeface(tf);
	    tv_sm_dialog_description.setTypeface(tf);
	    
	    tv_buy_description.setTypeface(tf);
	    tv_rate_description.setTypeface(tf);
	    tv_email_description.setTypeface(tf);
	    tv_translate_description.setTypeface(tf);
	    tv_socialframe_description.setTypeface(tf);
	    tv_missedcall_description.setTypeface(tf);
	    tv_unreadgmail_description.setTypeface(tf);
	    tv_more_apps_description.setTypeface(tf);
	    
	    switch_schedule = (Switch)findViewById(R.id.switch_schedule); 
	    final Switch switch_repeat = (Switch)findViewById(R.id.switch_repeat);    
	    LinearLayout ll_blacklist = (LinearLayout)findViewById(R.id.ll_blacklist);
	    LinearLayout ll_whitelist = (LinearLayout)findViewById(R.id.ll_whitelist);
	    ll_schedule = (LinearLayout)findViewById(R.id.ll_schedule);
	    ll_repeat = (LinearLayout)findViewById(R.id.ll_repeat);
	    LinearLayout ll_disable_sm = (LinearLayout)findViewById(R.id.ll_disable_sm);
	    LinearLayout ll_disable_vibration = (LinearLayout)findViewById(R.id.ll_disable_vibration);
	    LinearLayout ll_disable_notification = (LinearLayout)findViewById(R.id.ll_disable_notification);
	    LinearLayout ll_use_24 = (LinearLayout)findViewById(R.id.ll_use_24);

	    LinearLayout ll_buy = (LinearLayout)findViewById(R.id.ll_buy);
	    View view_buy = findViewById(R.id.view_buy);
	    View view_more_apps = findViewById(R.id.view_more_apps);
	    LinearLayout ll_rate = (LinearLayout)findViewById(R.id.ll_rate);
	    LinearLayout ll_email = (LinearLayout)findViewById(R.id.ll_email);
	    LinearLayout ll_translate = (LinearLayout)findViewById(R.id.ll_translate);
	    LinearLayout ll_socialframe = (LinearLayout)findViewById(R.id.ll_socialframe);
	    LinearLayout ll_missedcall = (LinearLayout)findViewById(R.id.ll_missedcall);
	    LinearLayout ll_unreadgmail = (LinearLayout)findViewById(R.id.ll_unreadgmail);
	    LinearLayout ll_more_apps = (LinearLayout)findViewById(R.id.ll_more_apps);

	    
	    // Each flag is 1 for on; any other stored value, including the default 0, means off.
	    long lSchedule = Util.loadFromSharedPreferences(this, "switch_schedule", 0L);
	    long lRepeat = Util.loadFromSharedPreferences(this, "switch_repeat", 0L);
	    // Needs tv_repeat_description, so it must stay after that view is looked up above.
	    fillUrgentCallDescription();
		    
	    // The states are restored before the listeners are attached, so these setChecked calls
	    // neither save preferences nor start or cancel a schedule.
	    if(lSchedule == 1){
	    	switch_schedule.setChecked(true);
	    }else{
	    	switch_schedule.setChecked(false);
	    }
	    
	    if(lRepeat == 1){
	    	switch_repeat.setChecked(true);
	    }else{
	    	switch_repeat.setChecked(false);
	    }
		    
	    switch_schedule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	@Override
	    	public void onCheckedChanged(CompoundButton buttonView,
	    			boolean isChecked) {
	    		// In trial mode, turning the switch on snaps it back off and shows the buy dialog;
	    		// nothing is saved and no schedule changes.
	    		if(MainActivity.isTrial){
	    			switch_schedule.setChecked(false);
				    Util.showBuyDialog(MainActivity.this, tf);
	    		}
	    		else{
			    	// On, it saves 1 and starts the next schedule; off, it saves 0 and cancels it,
			    	// passing false to Util.cancelNextSchedule.
			    	if(isChecked){
			    		Util.saveToSharedPreferences(MainActivity.this, "switch_schedule", 1L);
			    		Util.startNextSchedule(MainActivity.this);
			    	}
			    	else{
			    		Util.saveToSharedPreferences(MainActivity.this, "switch_schedule", 0L);
			    		Util.cancelNextSchedule(MainActivity.this, false);
			    	}
	    		}
	    	}
	    });
	    
	    switch_repeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	@Override
	    	public void onCheckedChanged(CompoundButton buttonView,
	    			boolean isChecked) {

	    		if(MainActivity.isTrial){
	    			switch_repeat.setChecked(false);
				    Util.showBuyDialog(MainActivity.this, tf);
	    		}
	    		else{
			    	// Unlike the schedule switch, this one only stores the flag and makes no
			    	// scheduling call.
			    	if(isChecked){
			    		Util.saveToSharedPreferences(MainActivity.this, "switch_repeat", 1L);
			    	}
			    	else{
			    		Util.saveToSharedPreferences(MainActivity.this, "switch_repeat", 0L);
			    	}
	    		}
	    	}
	    });
	    
	    final CheckBox ch_disable_sm = (CheckBox)findViewById(R.id.ch_disable_sm);
	    final CheckBox ch_disable_vibration = (CheckBox)findViewById(R.id.ch_disable_vibration);
	    final CheckBox ch_disable_notification = (CheckBox)findViewById(R.id.ch_disable_notification);
	    final CheckBox ch_use_24 = (CheckBox)findViewById(R.id.ch_use_24);
	    
	    // The stored value is 1 for checked and anything else for unchecked, except ch_use_24,
	    // which uses its own three-way encoding below.
	    long l_disable_sm = Util.loadFromSharedPreferences(this, "ch_disable_sm", 0L);
	    long l_disable_vibration = Util.loadFromSharedPreferences(this, "ch_disable_vibration", 0L);
	    long l_disable_notification = Util.loadFromSharedPreferences(this, "ch_disable_notification", 0L);
	    long l_use_24 = Util.loadFromSharedPreferences(this, "ch_use_24", 0L);
	    
	    if(l_disable_sm == 1){
	    	ch_disable_sm.setChecked(true);    	
	    }else{
	    	ch_disable_sm.setChecked(false);
	    }
	    

	    if(l_disable_vibration == 1){
	    	ch_disable_vibration.setChecked(true);    	
	    }else{
	    	ch_disable_vibration.setChecked(false);
	    }
	    

	    if(l_disable_notification == 1){
	    	ch_disable_notification.setChecked(true);    	
	    }else{
	    	ch_disable_notification.setChecked(false);
	    }
	    
	    
		// 0: follow the system setting, 1: 12-hour format, otherwise 24-hour format
		if (l_use_24 == 0){
			// A stored 0 defers to the system clock setting: "24" checks the box, while "12" or a
			// null setting leaves it unchecked. A failed lookup also leaves it unchecked.
			try{
				String sTimeFormat = Settings.System.getString(getContentResolver(), Settings.System.TIME_12_24);
				if("24".equals(sTimeFormat)){
					ch_use_24.setChecked(true);
				}
				else{
					ch_use_24.setChecked(false);
				}
			}catch(Exception ex){
				ch_use_24.setChecked(false);
			}
		}
		else if (l_use_24 == 1){
			// A stored 1 is an explicit choice of 12-hour time.
			ch_use_24.setChecked(false);
		}
		else{
			// Any other stored value, which the click handler writes as 2, is an explicit choice
			// of 24-hour time.
			ch_use_24.setChecked(true);	
		}
		    
	    ll_blacklist.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		// The blacklist screen opens in both trial and paid builds; only the whitelist
	    		// below is gated by isTrial.
	    		Intent i = new Intent(MainActivity.this, BlacklistActivity.class);
	    		MainActivity.this.startActivityForResult(i, RESULT_BLACKLIST);
	    	}
	    });
	    
	    ll_whitelist.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		if(MainActivity.isTrial){
	    			Util.showBuyDialog(MainActivity.this, tf);
	    		}
	    		else{
					Intent i = new Intent(MainActivity.this, WhiteListActivity.class);
					MainActivity.this.startActivityForResult(i, RESULT_WHITELIST);	    			
	    		}
	    	}
	    });
	    
	    ll_schedule.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		Intent i = new Intent(MainActivity.this, ScheduleActivity.class);
	    		MainActivity.this.startActivityForResult(i, RESULT_SCHEDULE);
	    	}
	    });
	    
	    ll_repeat.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		Intent i = new Intent(MainActivity.this, UrgentCallCustomizeActivity.class);
	    		MainActivity.this.startActivityForResult(i, RESULT_URGENT);
	    	}
	    });
	    
	    ll_disable_sm.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		// A click on the row flips the checkbox itself. The new state is read back and
	    		// then persisted.
	    		boolean isChecked = ch_disable_sm.isChecked();
	    		isChecked = !isChecked;
	    		ch_disable_sm.setChecked(isChecked);
			    	if (isChecked) {
						// The static field takes 2 for on and 1 for off, which differs from the
						// 1/0 stored in preferences. Only enabling the option resets
						// mTempDisableSm to false.
						RingerChangeReceiver.l_disable_sm = 2;
						Util.saveToSharedPreferences(MainActivity.this, "ch_disable_sm", 1L);
						RingerChangeReceiver.mTempDisableSm = false;
					} else {
						RingerChangeReceiver.l_disable_sm = 1;
						Util.saveToSharedPreferences(MainActivity.this, "ch_disable_sm", 0L);
			    	}
	    	}
	    });
	    
	    ll_disable_vibration.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		boolean isChecked = ch_disable_vibration.isChecked();
	    		isChecked = !isChecked;
	    		ch_disable_vibration.setChecked(isChecked);
			    	if (isChecked) {
			    		Util.saveToSharedPreferences(MainActivity.this, "ch_disable_vibration", 1L);
			    		// DialogActivity.IS_SILENT_ONLY is set alongside the preference, with 1
			    		// for checked and 2 for unchecked.
			    		DialogActivity.IS_SILENT_ONLY = 1;
			    	} else {
			    		Util.saveToSharedPreferences(MainActivity.this, "ch_disable_vibration", 0L);
			    		DialogActivity.IS_SILENT_ONLY = 2;
			    	}
	    	}
	    });
	    
	    ll_disable_notification.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		boolean isChecked = ch_disable_notification.isChecked();
	    		isChecked = !isChecked;
	    		ch_disable_notification.setChecked(isChecked);
			    	if (isChecked) {
			    		Util.saveToSharedPreferences(MainActivity.this, "ch_disable_notification", 1L);
			    		// The same encoding as the vibration row: 1 for checked and 2 for
			    		// unchecked, while the preference stores 1 or 0.
			    		DialogActivity.IS_NOTIFICATION_ON = 1;
			    	} else {
			    		Util.saveToSharedPreferences(MainActivity.this, "ch_disable_notification", 0L);
			    		DialogActivity.IS_NOTIFICATION_ON = 2;
			    	}
	    	}
	    });  
	    
	    ll_use_24.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		boolean isChecked = ch_use_24.isChecked();
	    		isChecked = !isChecked;
	    		ch_use_24.setChecked(isChecked);
			    	// Only 2 (24-hour) or 1 (12-hour) is ever written here, so after the first
			    	// click the stored value is never 0 again and the system time format stops
			    	// being followed.
			    	if (isChecked) {
			    		Util.saveToSharedPreferences(MainActivity.this, "ch_use_24", 2L);
			    	} else {
			    		Util.saveToSharedPreferences(MainActivity.this, "ch_use_24", 1L);
			    	}
	    	}
	    });  

	    // Paid builds hide the buy row and the view that goes with it.
	    if(!MainActivity.isTrial){
	    	ll_buy.setVisibility(View.GONE);
	    	view_buy.setVisibility(View.GONE);
	    }
	    
	    if (MARKET_PREFIX[MARKET_TYPE].startsWith("samsungapps")){
	    	ll_more_apps.setVisibility(View.GONE);
	    	view_more_apps.setVisibility(View.GONE);
	    }
	    
	    ll_buy.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		Util.buy(MainActivity.this);
	    	}
	    });
	    
	    ll_rate.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		Util.rate(MainActivity.this);
	    	}
	    });
	    
	    ll_email.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		Util.sendEmail(MainActivity.this);
	    	}
	    });
	    
	    // Returning true consumes the long press, so the plain click handler for sending email
	    // does not run as well.
	    ll_email.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
		        PopupMenu popupMenu = new PopupMenu(MainActivity.this, v);
		        popupMenu.getMenuInflater()
		                .inflate(R.menu.menu_email_log, popupMenu.getMenu());
		        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		            public boolean onMenuItemClick(MenuItem item) {
		            	// Every item in the menu does the same thing: it shows the item title in a
		            	// toast and then sends the log by email.
		            	Toast.makeText(MainActivity.this, item.toString(), Toast.LENGTH_LONG).show();
		            	Util.sendEmailLog(MainActivity.this);
		                return true;
		            }
		        });
		        popupMenu.show();
				return true;
			}
		});
	    
	    ll_translate.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
				// startActivity throws when no app can handle the view intent; that case, and any
				// other failure, ends in a short toast.
				try {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/products/silentmode/translation"));
					MainActivity.this.startActivity(browserIntent);
				} catch (Exception ex) {
		    		Toast.makeText(MainActivity.this, "Cannot open the page", Toast.LENGTH_SHORT).show();
				}
	    	}
	    });
	    
	    ll_socialframe.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {		
	    		Util.apps(MainActivity.this, 1);
	    	}
	    });
	    
	    ll_unreadgmail.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		Util.apps(MainActivity.this, 2);
	    	}
	    });
	    
	    ll_missedcall.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		Util.apps(MainActivity.this, 3);
	    	}
	    });
	    
	    ll_more_apps.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
		    		Util.apps(MainActivity.this, 0);
	    	}
	    });
	    
		// Runs last, after the screen is built, so its dialog appears over the finished layout. It
		// runs on every onCreate, so each time the activity is created while the free package is
		// installed, the prompt comes back.
		isFreeVersionInstalled();


	}
    /**
     * Shows an uninstall prompt only when this build is paid and the matching free package is
     * installed. A trial build, or an exception while reading the package name, shows nothing.
     */
    private void isFreeVersionInstalled() {

		String packageName = null;
		// This local is separate from the static MainActivity.isTrial and is decided again here
		// from the package name.
		boolean isTrial = true;
		boolean isInstalled = false;
    	 try {
    	    	packageName = getApplicationContext().getPackageName();
    	    	if (!packageName.contains("free")) {
    	    		isTrial = false;
    	    		// The free name is the paid name with "free" appended, so
    	    		// "com.drarinor.silentmodeplus" gives "com.drarinor.silentmodeplusfree".
    	    		String freePackageName = packageName+"free";
    	    		isInstalled = appInstalledOrNot(freePackageName);
    	    	}    		
 	    } catch (Exception e) {
	    }  

    	 final String fPackageName = packageName;
    	 if(!isTrial){
    		 if(isInstalled){ 		 
	  		  	new AlertDialog.Builder(MainActivity.this)
	  		        .setTitle(getString(R.string.delete))
	  		        .setMessage(getString(R.string.delete_free_app))
	  		        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	  		            public void onClick(DialogInterface dialog, int which) { 
	  		            }
	  		        })
	  		        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	  		            public void onClick(DialogInterface dialog, int which) { 
	  		            	try {
								// The free name is rebuilt from the captured paid name.
								// ACTION_DELETE with a package: URI hands the uninstall to the
								// system, which asks the user to confirm.
								if(fPackageName != null && !fPackageName.equals("")){
			  		            	Intent intent = new Intent(Intent.ACTION_DELETE);
			  		            	intent.setData(Uri.parse("package:"+fPackageName+"free"));
			  		            	MainActivity.this.startActivity(intent);
								}
	  		            	} catch (Exception e) {
	  		            	}
	  		            }
	  		        })
	  		        .setIcon(android.R.drawable.ic_dialog_alert)
	  		         .show();    			 
    		 }
    	 }	
	}
    
	/**
	 * Returns true when the package manager can find the package. getPackageInfo throws when the
	 * package is absent, and any exception is treated as not installed.
	 */
	private boolean appInstalledOrNot(String packageName) {
	      PackageManager pm = getPackageManager();
	      boolean app_installed = false;
	      try {
	          pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	          app_installed = true;
	      }
	      catch (Exception e) {
	          app_installed = false;
	      }
	      return app_installed ;
	}    
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores resultCode and the returned Intent and reloads from preferences, so a screen
        // that was cancelled still refreshes its section.
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == RESULT_BLACKLIST) {
           String blackList = Util.loadFromSharedPreferences(this, "blacklist", "");
           String []aBlackList = Util.splitString(blackList, ";;");
           
           if(aBlackList!=null){
           	mBlacklistCount = aBlackList.length;
           }else{
           	mBlacklistCount = 0;
           }
           
           if(aBlackList!=null && aBlackList.length>0){
   	        tv_blacklist_title_count.setText("(" + aBlackList.length +")");
           }else{
           	tv_blacklist_title_count.setText("");
           }
        	
           // A fresh task each time, because an AsyncTask can be executed only once; it copies the
           // count just reloaded.
           new CountApplicationTask().execute();
        	
        }else if (requestCode == RESULT_SCHEDULE) {
    	    long lSchedule = Util.loadFromSharedPreferences(this, "switch_schedule", 0L);
    	    if(lSchedule == 1){
    	    	// The listener is attached by now, so a state change here runs it: the value is
    	    	// saved again and the next schedule is started or cancelled. In trial mode,
    	    	// turning it on shows the buy dialog.
    	    	if(switch_schedule!=null){
    	    		switch_schedule.setChecked(true);
    	    	}
    	    }else{
    	    	if(switch_schedule!=null){
    	    		switch_schedule.setChecked(false);
    	    	}
    	    }        	
        }else if (requestCode == RESULT_URGENT) {
        	fillUrgentCallDescription();
        }else if (requestCode == RESULT_WHITELIST) { 
           String whitelistContacts = Util.loadFromSharedPreferences(this, "whitelist_contacts", "");
           String []asContacts = Util.splitString(whitelistContacts, "##");
           
           if(asContacts!=null){
           	mWhitelistCount = asContacts.length;
           }else{
           	mWhitelistCount = 0;
           }
           
           if(asContacts!=null && asContacts.length>0){
           	tv_whitelist_title_count.setText("(" + asContacts.length +")");
           }else{
           	tv_whitelist_title_count.setText("");
           }
           
        }
    }    
    
    /**
     * Counts launcher entries whose package name Util.containBlacklistWord matches and that are
     * not in the saved app whitelist. It calls the package manager and reads preferences, so
     * CountApplicationTask runs it off the main thread.
     */
    private int countApplications(){
    	int counter = 0;
		PackageManager pm = getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	        
		// Returns one entry per launcher activity, so a package with two launcher activities is
		// counted twice.
		List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
	    String whitelist = Util.loadFromSharedPreferences(this, "whitelist", "");
	        
	    if(apps!=null){
	        for (int i = 0; i < apps.size(); i++) {
	        	ResolveInfo info = apps.get(i);
	    	    String s = info.activityInfo.applicationInfo.packageName;
	        	if(Util.containBlacklistWord(s)){ 
	        		// A plain substring test on the stored whitelist string; no separator is used
	        		// to split it into entries.
	        		if(!whitelist.contains(s)){
	    				counter++;
	        		}
	    		}    		
	        }
	    }
        
		return counter;
    }
    
    /**
     * Builds the repeated-call summary from three stored longs and writes it into
     * tv_repeat_description.
     */
    private void fillUrgentCallDescription(){
	    long lUrgentCallRepeat = Util.loadFromSharedPreferences(this, "UrgentCallRepeat", 0L);
	    long lUrgentCallTime = Util.loadFromSharedPreferences(this, "UrgentCallTime", 0L);
	    long lUrgentCallVolume = Util.loadFromSharedPreferences(this, "UrgentCallVolume", 0L);
	    String sVolume;
	    // 0 or 11: max volume, 1: vibration, otherwise (value - 1) * 10 percent
	    if(lUrgentCallVolume == 0 || lUrgentCallVolume==11){
	    	sVolume = getResources().getString(R.string.repeated_calls_description_max_volume); 
	    }else if(lUrgentCallVolume==1){
	    	sVolume = getResources().getString(R.string.repeated_calls_description_vibration);
	    }else{
	    	// For example, a stored 6 gives (6 - 1) * 10 = 50, and the "%" is appended after
	    	// formatting, so it is not part of the format string.
	    	long lVolume = (lUrgentCallVolume - 1)*10;
	    	sVolume = String.format(getResources().getString(R.string.repeated_calls_description_other_volume), (int)lVolume);
	    	sVolume = sVolume + "%";
	    }
	    // A stored 0 becomes 3; any other value is shown one higher, so a stored 4 appears as 5.
	    if(lUrgentCallRepeat == 0){
	    	lUrgentCallRepeat = 3;
	    }else{
	    	lUrgentCallRepeat++;
	    }
    	// A stored 0 is shown as 5.
    	if(lUrgentCallTime == 0){
    		lUrgentCallTime = 5;
    	}	    
	    
	    // The format arguments are, in order: repeat count, time, and volume text.
	    String text = String.format(getResources().getString(R.string.repeated_calls_description), (int)lUrgentCallRepeat, (int)lUrgentCallTime, sVolume);
	    tv_repeat_description.setText(text);
    }    

	/**
	 * Store link prefixes selected by MARKET_TYPE; entry 2 is the one that hides the more-apps row
	 * in onCreate.
	 */
	public static final String[] MARKET_PREFIX = {"market://details?id=", 
													"http://www.amazon.com/gp/mas/dl/android?p=", 
													"samsungapps://ProductDetail/"};

	/**
	 * doInBackground runs off the main thread and sets mBlacklistCount to the saved entries plus
	 * the matching launcher apps. onPostExecute runs on the UI thread and shows the total. Any
	 * exception while counting is swallowed, so the title then shows only the saved entries.
	 */
	class CountApplicationTask extends AsyncTask<Void, Void, Void> {
		// The saved-entry count when the task is made, so a task still queued when the count is
		// reset does not add the launcher apps to the reset value as well.
		private final int mSavedCount = mBlacklistCount;
		
		public CountApplicationTask() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The field is written on the worker thread and read by onPostExecute on the UI
				// thread only after this method returns.
				mBlacklistCount = mSavedCount + countApplications();
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// A total of zero leaves the title blank, which matches the rule used for the
				// saved count.
				if (mBlacklistCount > 0){
			        tv_blacklist_title_count.setText("(" + mBlacklistCount +")");		
				}else{
					tv_blacklist_title_count.setText("");		
				}
			} catch (Exception e2) {
				// Failures while updating the title are logged rather than thrown, so the screen
				// keeps running.
				Log.e("CountApplicationTask","error1: "+e2.getMessage());
			}
		}
	}	
}
