/*
 * Lets the user pick phone entries from the device contacts and add the chosen ones to the saved
 * whitelist. A CursorLoader queries the phone data rows, and onLoadFinished parses them into
 * Contact objects. It then sorts them by name and puts a placeholder entry for private or blocked
 * numbers at the top. The search box narrows mContacts into mFriendsSearchResult, which the
 * adapter shows, and tapping a row flips isEnabled on the shared Contact object. The add action
 * loads the saved list through Util, appends every enabled entry, saves it and finishes with
 * RESULT_OK.
 */
package com.drarinor.silentmodeplus;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarinor.silentmodeplus.WhiteListActivity.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WhiteListMultiSelectActivity extends Activity {
	
	private ListView listView;
	private ContactAdapter mAdapter;
	/**
	 * Full loaded list: name-sorted phone rows with the placeholder at index 0. It is replaced
	 * only on the UI thread, once per finished load.
	 */
	private List<WhiteListActivity.Contact> mContacts;
	/**
	 * Adapter backing list: either the very same list object as mContacts (empty search) or a new
	 * list holding some of the same Contact objects. Because the objects are shared, toggling a
	 * filtered row also changes the entry in mContacts.
	 */
	private List<WhiteListActivity.Contact> mFriendsSearchResult;
	
	private static final int LOADER_ID = 1;
	LoaderManager.LoaderCallbacks<Cursor> mCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Queries every column of every phone data row, with no selection and no sort order,
			// so each row is one phone number. A person with two numbers therefore appears twice,
			// and _ID is the data row's id.
			return new CursorLoader(
					WhiteListMultiSelectActivity.this,
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					null, null, null);
        }

		// The cursor is parsed on a separate thread into a list of its own. Taking that list in
		// and the adapter swap are posted back to the UI thread, which alone reads mContacts.
		@Override
        public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {			
			Thread t = new Thread("parseCursor") {
				public void run() {
					try {
						// A new list, so that a repeated load replaces the entries instead of
						// appending a second copy. The cursor starts from its first row, also when
						// a recreated screen gets the same cursor again.
						final List<Contact> contacts = new ArrayList<Contact>();
						data.moveToPosition(-1);
						while(data.moveToNext()) {
							
							String contactNumber = data.getString(data.getColumnIndex(CommonDataKinds.Phone.NUMBER));
							String numberType = data.getString(data.getColumnIndex(CommonDataKinds.Phone.TYPE));
							String contactName = data.getString(data.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
							String photoUri = data.getString(data.getColumnIndex(CommonDataKinds.Phone.PHOTO_URI));
							
							int contactId = data.getInt(data
									.getColumnIndex(BaseColumns._ID));
							
	            			Contact contact = new Contact();
	            			contact.isEnabled = false;
	            			contact.contactID = ""+contactId;
	            			contact.name = contactName;
	            			contact.numbers = contactNumber;
	            			contact.profileImgUrl = photoUri;
	            			// The type column is compared as a string. The constants are turned
	            			// into their decimal form first, e.g. Phone.TYPE_HOME (1) becomes "1".
	            			// A missing type is Other.
	            			if((""+Phone.TYPE_WORK).equals(numberType)) {
	            				contact.type = "[Work]";
	            			}
	            			else if((""+Phone.TYPE_HOME).equals(numberType)) {
	            				contact.type = "[Home]";
	            			}
	            			else if((""+Phone.TYPE_MOBILE).equals(numberType)) {
	            				contact.type = "[Mobile]";
	            			}
	            			else {
	            				contact.type = "[Other]";
	            			}
	            			
							contacts.add(contact);
						}		
						
						// Placeholder for calls without a caller number, with an empty ID and the
						// name "UNKNOWN". It is added after sorting so that it stays first
						// whatever the other names are.
						final Contact contact = new Contact();
            			contact.isEnabled = false;
            			contact.contactID = "";
            			contact.name = "UNKNOWN";
            			contact.numbers = getString(R.string.private_blocked);
            			contact.profileImgUrl = "";
            			contact.type = "[-]";
		                
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									mContacts = contacts;
									// Sorting happens before the placeholder is inserted; sorting
									// afterwards would move "UNKNOWN" in among the real names.
									sortByName();
									mContacts.add(0, contact);

									mFriendsSearchResult = mContacts;

									// An ArrayAdapter keeps the list it was built with, so a
									// freshly assigned list needs a new adapter to be shown.
									mAdapter = new ContactAdapter();
									mAdapter.notifyDataSetChanged();
									listView.setAdapter(mAdapter);
								} catch(Exception e) {
									
								}
							}
						});
					}
					catch(Exception e) {
						
					}
				}
			};
			
			t.start();
        }

		@Override
        public void onLoaderReset(Loader<Cursor> loader) {
            
        }
    };
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both lists start empty so the adapter built below can bind before the loader has
		// delivered anything.
		mContacts = new ArrayList<Contact>();
		mFriendsSearchResult = new ArrayList<Contact>();

		setContentView(R.layout.whitelist_multiselect);		
		listView = (ListView) findViewById(R.id.listview_friends_list);

		EditText et_search = (EditText) findViewById(R.id.et_search);
		et_search.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				filterSearchResult(true);
			}
		});

		et_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			}
		});

		mAdapter = new ContactAdapter();
		mAdapter.notifyDataSetChanged();
		listView.setAdapter(mAdapter);
		
		LoaderManager loaderManager = getLoaderManager();
		loaderManager.initLoader(LOADER_ID, null, mCallbacks);
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			getMenuInflater().inflate(R.menu.menu_whitelist_multi_select, menu);	
		}
		catch (Exception e) {
			Log.e("WhiteListMultiSelectActivity", "error:"+e.getMessage());
		}

		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_add:
			List<Contact> oldList = Util.loadContacts(this);
			
			// Walks mContacts rather than the search result, so rows ticked and then hidden by a
			// later search are still saved, including the placeholder if it was ticked.
			for (int i = 0; i < mContacts.size(); i++) {
				if(mContacts.get(i).isEnabled) {
					oldList.add(mContacts.get(i));
				}
			}

			Util.saveContacts(this, oldList);
			
			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);
			finish();
			break;
		case R.id.action_cancel:
			Intent cancelIntent = new Intent();
			setResult(RESULT_CANCELED, cancelIntent);
			finish();
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Shows the contact photo from its URI, or ic_person when the URI is null, empty or the
	 * literal text "null". Any exception from loading the URI also falls back to ic_person.
	 */
	private void retrieveContactPhoto(ImageView iv, String sPhotoUri) {
		try {
			if (sPhotoUri != null && !sPhotoUri.equals("") && !sPhotoUri.equals("null")) {
				iv.setImageURI(Uri.parse(sPhotoUri));
			} else {
				iv.setImageResource(R.drawable.ic_person);
			}
		} catch (Exception e) {
			try {
				iv.setImageResource(R.drawable.ic_person);
			} catch (Exception e1) {
				
			}
		}
	}

	/**
	 * Case-insensitive substring match on name or number; for example "555" keeps a row numbered
	 * "+1 555 0100", and "ann" keeps "Joanne". An empty search makes the result alias mContacts
	 * again. The flag only decides whether a new adapter is attached.
	 */
	protected void filterSearchResult(boolean bNotifyDataSetChanged) {
		EditText et_search = (EditText) findViewById(R.id.et_search);
		String sSearch = et_search.getText().toString();

		if (sSearch != null && !sSearch.equals("")) {
			mFriendsSearchResult = new ArrayList<Contact>();
			for (int i = 0; i < mContacts.size(); i++) {
				if ((mContacts.get(i).name != null && mContacts.get(i).name.toLowerCase().contains(sSearch.toLowerCase()))
						|| mContacts.get(i).numbers.toLowerCase().contains(sSearch.toLowerCase())) {
					mFriendsSearchResult.add(mContacts.get(i));
				}
			}

			if (bNotifyDataSetChanged) {
				mAdapter = new ContactAdapter();
				mAdapter.notifyDataSetChanged();
				listView.setAdapter(mAdapter);
			}
		} else {
			mFriendsSearchResult = mContacts;
			if (bNotifyDataSetChanged) {
				mAdapter = new ContactAdapter();
				mAdapter.notifyDataSetChanged();
				listView.setAdapter(mAdapter);
			}
		}
	}

	/**
	 * Orders mContacts in place by name, ignoring case. A null name makes compareToIgnoreCase
	 * throw; the exception is caught and the pair counts as equal (0).
	 */
	protected void sortByName() {
		Collections.sort(mContacts, new Comparator<Contact>() {
			public int compare(Contact s1, Contact s2) {
				int i = 0;
				try {
					i = s1.name.compareToIgnoreCase(s2.name);
				} catch (Exception e) {
				}
				return i;
			}
		});
	}

	/**
	 * View holder kept in the row's tag, so the child views are looked up only when a row is first
	 * inflated and not on each recycle.
	 */
	private class RowContactView {
		LinearLayout row_layout;
		ImageView iv_profile;
		TextView tv_name;
		TextView tv_number;
		TextView tv_type;
		CheckBox ch_enabled;
	}
	
	/**
	 * Shows mFriendsSearchResult as it was when the adapter was constructed; every reassignment of
	 * that field is followed by building a new ContactAdapter.
	 */
	public class ContactAdapter extends ArrayAdapter<Contact> {

		public ContactAdapter() {
			super(WhiteListMultiSelectActivity.this, R.layout.row_contact, mFriendsSearchResult);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final RowContactView view;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(WhiteListMultiSelectActivity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_contact2, parent, false);

				view = new RowContactView();
				view.row_layout = (LinearLayout) convertView.findViewById(R.id.row_layout);
				view.iv_profile = (ImageView) convertView.findViewById(R.id.iv_contact_profile);
				view.tv_name = (TextView) convertView.findViewById(R.id.tv_contact_name);
				view.tv_number = (TextView) convertView.findViewById(R.id.tv_contact_number);
				view.tv_type = (TextView) convertView.findViewById(R.id.tv_contact_type);
				view.ch_enabled = (CheckBox) convertView.findViewById(R.id.ch_enable);
				convertView.setTag(view);
			} else {
				view = (RowContactView) convertView.getTag();
			}

			// The guard skips binding when the backing list is empty.
			if (mFriendsSearchResult.size() != 0) {
				final Contact contact = mFriendsSearchResult.get(position);

				// the row position doubles as the view id, read back in the click listener
				view.ch_enabled.setId(position);
				view.row_layout.setId(position);
				
				// The listener reads the position from the view id, flips isEnabled on the shared
				// Contact and updates the checkbox directly instead of notifying the adapter.
				view.row_layout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final int id = v.getId();
						boolean isEnabled = !mFriendsSearchResult.get(id).isEnabled;
						mFriendsSearchResult.get(id).isEnabled = isEnabled;
						view.ch_enabled.setChecked(isEnabled);
					}
				});
				
				view.ch_enabled.setChecked(contact.isEnabled);
				// The checkbox is not clickable, so taps reach the row and the row listener stays
				// the only way the selection changes.
				view.ch_enabled.setClickable(false);
				
				view.tv_name.setTextColor(WhiteListMultiSelectActivity.this.getResources().getColor(R.color.black));
				view.tv_number.setTextColor(WhiteListMultiSelectActivity.this.getResources().getColor(R.color.gray));
				view.tv_type.setTextColor(WhiteListMultiSelectActivity.this.getResources().getColor(R.color.gray));
				
								
				String name = contact.name ;
				String numbers = contact.numbers ;
				String profileImgUrl = contact.profileImgUrl ;
				String type = contact.type ;

				if (name == null)
					name = "" ;
				if (numbers == null)
					numbers = "" ;
				if (type == null)
					type = "" ;

				retrieveContactPhoto(view.iv_profile, profileImgUrl);
				
				view.tv_name.setText(name);
				view.tv_number.setText(numbers);
				view.tv_type.setText(type);
			}

			return convertView;
		}
	}
}
