/*
 * Loads the launcher activities off the main thread, sorted by label, then sizes a grid to the
 * screen and hands pages of icon cells to a ViewPager. Each tap on a cell rewrites one of two
 * preference strings, "blacklist" or "whitelist", whose entries are package names joined by ";;".
 * It then redraws that cell's delete mark from the saved state. The grid size and page count must
 * be computed from the loaded list before the adapter is set, since getCount and instantiateItem
 * read them.
 */
package com.drarinor.silentmodeplus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the launcher apps in pages of a grid. A tap toggles whether the silent-mode dialog is
 * kept away while that app is in front; a blacklisted app shows the delete mark.
 */
public class BlacklistActivity extends Activity {
	private ViewPager mPager;
	/**
	 * Progress view, shown while the app list loads and hidden once the pager gets its adapter.
	 */
	private View pb_busy;
	/**
	 * Starts empty and is replaced by the sorted result of the load task; its order fixes which
	 * page and cell each app takes.
	 */
	private List<ResolveInfo> mApps = new ArrayList<ResolveInfo>();
	private int numColumn, numRow;
	/**
	 * Pages needed to hold all apps; it is 0 while the list is empty.
	 */
	private int mNumPages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.blacklist);
		pb_busy = findViewById(R.id.pb_busy);
		mPager = (ViewPager) findViewById(R.id.pager);
		pb_busy.setVisibility(View.VISIBLE);
		// The package query runs in the background, and the pager has no adapter until it
		// finishes.
		new LoadApplicationTask().execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Every menu item is reported as handled, not only Up.
		return true;
	}

	/**
	 * As many columns and rows of cells as the screen holds, each cell 80 by 100 dp.
	 */
	private void calculateGrid() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Example: a screen 360 dp wide gives 4 columns. The floor of 1 keeps perPage above zero
		// for the division below.
		numColumn = Math.max(1, (int) (Util.convertPixelsToDp(metrics.widthPixels, this) / 80));
		// 120 dp of the height is held back before rows are counted, so a height of 640 dp gives
		// (640 - 120) / 100 = 5 rows.
		numRow = Math.max(1, (int) ((Util.convertPixelsToDp(metrics.heightPixels, this) - 120) / 100));
		int perPage = numColumn * numRow;
		// Ceiling division: with 20 cells a page, 45 apps need (45 + 19) / 20 = 3 pages.
		mNumPages = (mApps.size() + perPage - 1) / perPage;
	}

	/**
	 * An app in "blacklist" leaves it. An app that the camera/alarm word rule blacklists joins
	 * "whitelist", or leaves it when it is there already. Any other app joins "blacklist".
	 */
	private void toggleApplication(String packageName) {
		// A package found in "blacklist" is only removed there; the word rule is not checked for
		// it.
		if (removeFromList("blacklist", packageName)) {
			return;
		}
		if (Util.containBlacklistWord(packageName)) {
			if (!removeFromList("whitelist", packageName)) {
				addToList("whitelist", packageName);
			}
		} else {
			addToList("blacklist", packageName);
		}
	}

	private void addToList(String key, String packageName) {
		String list = Util.loadFromSharedPreferences(this, key, "");
		if (list.equals("")) {
			Util.saveToSharedPreferences(this, key, packageName);
		} else {
			Util.saveToSharedPreferences(this, key, list + ";;" + packageName);
		}
	}

	/**
	 * Returns false when the list does not hold the package.
	 */
	private boolean removeFromList(String key, String packageName) {
		// Every entry equal to the package is dropped, so duplicates go together. An unchanged
		// count means nothing matched, and the preference is then left as it was.
		String[] entries = Util.splitString(Util.loadFromSharedPreferences(this, key, ""), ";;");
		if (entries == null) {
			return false;
		}
		List<String> kept = new ArrayList<String>();
		for (String entry : entries) {
			if (!entry.equals(packageName)) {
				kept.add(entry);
			}
		}
		if (kept.size() == entries.length) {
			return false;
		}
		String list = "";
		for (String entry : kept) {
			// Rejoins the kept entries with ";;", with no separator before the first entry.
			list = list.equals("") ? entry : list + ";;" + entry;
		}
		Util.saveToSharedPreferences(this, key, list);
		return true;
	}

	private View createCell(LayoutInflater inflater, ViewGroup parent, ResolveInfo info) {
		PackageManager pm = getPackageManager();
		final String packageName = info.activityInfo.applicationInfo.packageName;
		View cell = inflater.inflate(R.layout.app_icon_holder, parent, false);
		ImageView iv_icon = (ImageView) cell.findViewById(R.id.iv_icon);
		final ImageView iv_delete = (ImageView) cell.findViewById(R.id.iv_delete);
		TextView tv_label = (TextView) cell.findViewById(R.id.tv_label);
		iv_icon.setImageDrawable(info.loadIcon(pm));
		tv_label.setText(info.loadLabel(pm));
		// The mark is read back from saved state rather than taken from the toggle, so it shows
		// whatever Util.isBlacklist reports after the change.
		iv_delete.setVisibility(Util.isBlacklist(this, packageName) ? View.VISIBLE : View.INVISIBLE);
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleApplication(packageName);
				iv_delete.setVisibility(Util.isBlacklist(BlacklistActivity.this, packageName) ? View.VISIBLE : View.INVISIBLE);
			}
		});
		return cell;
	}

	private class ApplicationPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mNumPages;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = getLayoutInflater();
			View page = inflater.inflate(R.layout.blacklist_content, container, false);
			LinearLayout ll_apps_table = (LinearLayout) page.findViewById(R.id.ll_apps_table);
			// Index of the first app on this page: with a 4 by 5 grid, page 2 starts at index 40.
			int index = position * numColumn * numRow;
			// Rows stop once the apps run out, so the last page has no empty rows.
			for (int r = 0; r < numRow && index < mApps.size(); r++) {
				LinearLayout row = new LinearLayout(BlacklistActivity.this);
				row.setOrientation(LinearLayout.HORIZONTAL);
				for (int c = 0; c < numColumn; c++, index++) {
					// Past the last app, an empty View fills the cell so the row still has
					// numColumn equal parts and its icons line up with the rows above.
					View cell = index < mApps.size() ? createCell(inflater, row, mApps.get(index)) : new View(BlacklistActivity.this);
					// A width of 0 with weight 1 gives every cell the same share of the row.
					row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				}
				ll_apps_table.addView(row);
			}
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	private class LoadApplicationTask extends AsyncTask<Void, Void, List<ResolveInfo>> {
		@Override
		protected List<ResolveInfo> doInBackground(Void... params) {
			PackageManager pm = getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
			// Sorted by the label the launcher shows for each app.
			Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
			return apps;
		}

		@Override
		protected void onPostExecute(List<ResolveInfo> apps) {
			mApps = apps;
			// Must follow the assignment, since the page count comes from mApps.size().
			calculateGrid();
			pb_busy.setVisibility(View.GONE);
			mPager.setAdapter(new ApplicationPagerAdapter());
		}
	}
}
