/*
 * Shows a popup menu just below a tapped view, with three toggle rows and a settings button, all
 * built once in the constructor from the menu_dialog layout. Each checkbox starts from a stored
 * preference value. Each row click either saves the inverse value or hands off to DialogActivity,
 * then closes the popup through dismiss(). show() sizes and places the window. dismiss() clears
 * the showing flag, notifies the listener stored by the OnDismissListener overload, and closes the
 * window.
 */
package com.drarinor.silentmodeplus.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drarinor.silentmodeplus.DialogActivity;
import com.drarinor.silentmodeplus.MainActivity;
import com.drarinor.silentmodeplus.R;
import com.drarinor.silentmodeplus.Util;

public class MenuDialog implements PopupWindow.OnDismissListener {
	protected Activity mActivity;
	protected View mRootView;
	protected PopupWindow mWindow;
	protected WindowManager mWindowManager;
	private OnDismissListener mDismissListener;
	private boolean mIsShowing;
	
	private final LinearLayout llButtonMode, llMuteMedia, llIgnoreWhitelist;

	public MenuDialog(final Activity context) {
		mActivity = context;

		mWindow = new PopupWindow(context);

		// An outside touch closes the PopupWindow directly and skips dismiss(), so
		// mDismissListener is not called on this path. mIsShowing is reset here only if the
		// PopupWindow listener was set to this object.
		mWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					mWindow.dismiss();

					return true;
				}

				return false;
			}
		});

		mWindowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mRootView = inflater.inflate(R.layout.menu_dialog, null);
        TextView tvButtonMode = (TextView) mRootView.findViewById(R.id.tvButtonMode);
        llButtonMode = (LinearLayout)mRootView.findViewById(R.id.llButtonMode);
        CheckBox chButtonMode = (CheckBox)mRootView.findViewById(R.id.chButtonMode);

        TextView tvMuteMedia = (TextView) mRootView.findViewById(R.id.tvMuteMedia);
        llMuteMedia = (LinearLayout)mRootView.findViewById(R.id.llMuteMedia);
        CheckBox chMuteMedia = (CheckBox)mRootView.findViewById(R.id.chMuteMedia);


        
        TextView tvIgnoreWhitelist = (TextView) mRootView.findViewById(R.id.tvIgnoreWhitelist);
        llIgnoreWhitelist = (LinearLayout)mRootView.findViewById(R.id.llIgnoreWhitelist);
        LinearLayout lineIgnoreWhitelist = (LinearLayout)mRootView.findViewById(R.id.lineIgnoreWhitelist);
        CheckBox chIgnoreWhitelist = (CheckBox)mRootView.findViewById(R.id.chIgnoreWhitelist);

        Button btnSetting = (Button)mRootView.findViewById(R.id.btnSetting);
        
        // last_mode defaults to 1. The stored values 1 and 3 leave the mode box unchecked, and any
        // other value, such as 2, checks it.
        long lastMode = Util.loadFromSharedPreferences(context, "last_mode", 1L);
        if(lastMode == 1L || lastMode == 3L){
        	chButtonMode.setChecked(false);
        }else{
        	chButtonMode.setChecked(true);
        }

        long muteMedia = Util.loadFromSharedPreferences(context, "mute_media", 1L);
        // mute_media defaults to 1, so the box starts checked. Only the exact value 1 counts as
        // on.
        if(muteMedia == 1) chMuteMedia.setChecked(true); else chMuteMedia.setChecked(false);
        
        String pkgName = null;
        try{
        	pkgName = mActivity.getApplicationContext().getPackageName();
        }catch(Exception e){}
        // The free edition hides the ignore-whitelist option
        if(pkgName!=null && pkgName.contains("free")){
        			llIgnoreWhitelist.setVisibility(View.GONE);
        			lineIgnoreWhitelist.setVisibility(View.GONE);
        }else{
	        // ignore_whitelist defaults to 0, so this box stays unchecked until something stores
	        // 1.
	        long ignoreWhitelist = Util.loadFromSharedPreferences(context, "ignore_whitelist", 0L);
	        if(ignoreWhitelist == 1) chIgnoreWhitelist.setChecked(true); else chIgnoreWhitelist.setChecked(false);
        }
        Typeface tf = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Roboto-Light.ttf");
        tvButtonMode.setTypeface(tf);
        tvMuteMedia.setTypeface(tf);
        tvIgnoreWhitelist.setTypeface(tf);
        btnSetting.setTypeface(tf);
        
        llButtonMode.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// If the host activity is not a DialogActivity, this row does nothing and the
				// popup stays open.
				if(mActivity instanceof DialogActivity){
					DialogActivity da = (DialogActivity)mActivity;
					da.switchButtonSlideMode();
					dismiss();
				}
			}
        	
        });

        llMuteMedia.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The checkbox itself is never toggled. The inverse of its current state is saved
				// and the popup closes, so the new state shows only when a later MenuDialog reads
				// the preference again.
				boolean wasEnabled = chMuteMedia.isChecked();
				if(wasEnabled) Util.saveToSharedPreferences(mActivity, "mute_media", 0L);
				else Util.saveToSharedPreferences(mActivity, "mute_media", 1L);
				dismiss();
			}
        	
        });

        llIgnoreWhitelist.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				boolean wasEnabled = chIgnoreWhitelist.isChecked();
				if(wasEnabled) Util.saveToSharedPreferences(mActivity, "ignore_whitelist", 0L);
				else Util.saveToSharedPreferences(mActivity, "ignore_whitelist", 1L);
				dismiss();
			}
        	
        });

        btnSetting.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mActivity, MainActivity.class);
				mActivity.startActivity(i);
				dismiss();
			}
        	
        });

        
		mWindow.setContentView(mRootView);		
	}

	public void show(View clickedView, View rootView, View ll_paddingright) {
		if (mRootView != null) {
			mIsShowing = true;

			mWindow.setBackgroundDrawable(new BitmapDrawable());
			mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
			mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			mWindow.setTouchable(true);
			mWindow.setFocusable(true);
			mWindow.setOutsideTouchable(true);

			mWindow.setContentView(mRootView);
			// With RIGHT gravity, this width becomes the x offset measured in from the right edge.
			// The popup therefore ends that many pixels left of the edge.
			int paddingWidth = ll_paddingright.getWidth();
			int[] location = new int[2];
			clickedView.getLocationInWindow(location);
			Rect clickedViewRect = new Rect(location[0], location[1],
					location[0] + clickedView.getWidth(), location[1] + clickedView.getHeight());

			mRootView.measure(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);

			rootView.measure(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);

			// clickedViewRect.bottom minus top is just the view's height, so y is the view's
			// bottom edge in window coordinates. For example, top 40 and height 56 give y = 96,
			// which places the popup directly under the view.
			int y = location[1] + clickedViewRect.bottom - clickedViewRect.top;
						
			mWindow.setAnimationStyle(R.style.AnimOptionWindow);
			mWindow.showAtLocation(rootView, Gravity.TOP
					| Gravity.RIGHT, paddingWidth, y);
		}
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	/**
	 * The flag is cleared and the listener is notified before the window closes. Because of that
	 * order, the listener still sees the popup while it runs.
	 */
	public void dismiss() {
		mIsShowing = false;

		if (mDismissListener != null) {
			mDismissListener.onDismiss();
		}

		mWindow.dismiss();
	}

	/**
	 * Passing this object resolves to the PopupWindow overload, because MenuDialog implements only
	 * PopupWindow.OnDismissListener. Every close, including outside touches, then resets
	 * mIsShowing through onDismiss(). The caller's listener is called only from dismiss().
	 */
	public void setOnDismissListener(OnDismissListener listener) {
		setOnDismissListener(this);

		mDismissListener = listener;
	}

	@Override
	public void onDismiss() {
		mIsShowing = false;
	}

	/**
	 * The flag becomes true in show() and false again after dismiss(). It also clears on any
	 * window close, but only once onDismiss has been registered.
	 */
	public boolean isShowing() {
		return mIsShowing;
	}

	public static interface OnActionItemClickListener {
		public abstract void onItemClick(MenuDialog source, int pos, int actionId);
	}

	public static interface OnDismissListener {
		public abstract void onDismiss();
	}
}
