/*
 * Shows and edits a whitelist of contacts that Util.loadContacts reads and Util.saveContacts
 * writes, in a ListView backed by the shared mContacts list. A CursorLoader reads every phone row
 * from the contacts provider. A worker thread turns each row into a string map, and the UI thread
 * then copies those maps into mPeopleList, which feeds the auto-complete field. An entry joins
 * mContacts when a suggestion is picked or a valid number is typed, and every add, delete or
 * switch toggle saves the whole list again. An empty entry opens a multi-select picker instead,
 * and after it returns the list is reloaded from storage.
 */
package com.drarinor.silentmodeplus;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lifecycle: onCreate calls initComponents. Every listener and the adapters use the fields that
 * initComponents fills.
 */
public class WhiteListActivity extends Activity
{

    private ListView mListView;
    /**
     * Whitelist entries, shared by reference with mAdapter. The adapter reads this exact list
     * object, so replacing the reference, as onActivityResult does, needs a new adapter.
     */
    private List<Contact> mContacts;
    private ContactAdapter mAdapter;
    /**
     * The only loader this screen starts. initLoader reuses an existing loader with this id
     * instead of making a new one.
     */
    private static final int LOADER_ID = 1;
    /**
     * Request code that onActivityResult matches for the result of WhiteListMultiSelectActivity.
     */
    private static final int CONTACT_PICKER_RESULT = 1001;
    private ImageView iv_add_new;
    private AutoCompleteTextView mTxtPhoneNo;
    private SimpleAdapter mAutoCompleteAdapter;
    /**
     * Backing list of mAutoCompleteAdapter. Each map has the keys ID, Photo, Name, Phone and Type,
     * and all values are strings.
     */
    private ArrayList<Map<String, String>> mPeopleList;
    /**
     * Set by the field's focus listener. Both add paths hide the soft keyboard and drop focus only
     * while this is true.
     */
    private boolean mIsEditTextFocused;


    /**
     * Callbacks for the phone rows of the contacts provider. The result only feeds the
     * auto-complete suggestions, never the saved whitelist.
     */
    LoaderManager.LoaderCallbacks<Cursor> mCallbacks = new LoaderManager.LoaderCallbacks<Cursor>()
    {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            // No projection, selection or sort order is given, so every column of every phone row
            // comes back. The parsing below relies on that for data1, data2, display_name,
            // photo_uri and _id.
            return new CursorLoader(WhiteListActivity.this,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, final Cursor data)
        {
            // Parse the phone entries off the UI thread for the auto-complete list
            new Thread("parseCursor")
            {
                public void run()
                {
                    try
                    {
                        // Filled here and swapped into the adapter's list on the UI thread. The
                        // cursor starts from its first row, also when a recreated screen gets the
                        // same cursor again.
                        final ArrayList<Map<String, String>> peopleList = new ArrayList<Map<String, String>>();
                        data.moveToPosition(-1);
                        while (data.moveToNext())
                        {
                            // On these rows data1 is the phone number and data2 its type, as
                            // ContactsContract.CommonDataKinds.Phone defines them.
                            String contactNumber = data.getString(data.getColumnIndex(
                                    "data1"));
                            String numberType = data.getString(data.getColumnIndex(
                                    "data2"));
                            String contactName = data.getString(data.getColumnIndex(
                                    "display_name"));
                            String photoUri =
                                    data.getString(data.getColumnIndex(
                                            "photo_uri"));
                            int contactId = data.getInt(data.getColumnIndex("_id"));

                            Map<String, String> mapPhoneInfo = new HashMap<String, String>();

                            // Every value is kept as text, so the int id becomes a string. Photo
                            // may be null when the contact has none, and retrieveContactPhoto
                            // treats that as no photo.
                            mapPhoneInfo.put("ID", "" + contactId);
                            mapPhoneInfo.put("Photo", photoUri);
                            mapPhoneInfo.put("Name", contactName);
                            mapPhoneInfo.put("Phone", contactNumber);

                            // The "data2" column holds a numeric type code as text. Only "3", "1"
                            // and "2" get their own label; every other code, or none, becomes
                            // "[Other]".
                            if ("3".equals(numberType))
                            {
                                // Code 3 is Phone.TYPE_WORK; codes 1 and 2 below are TYPE_HOME and
                                // TYPE_MOBILE.
                                mapPhoneInfo.put("Type", "[Work]");
                            }
                            else if ("1".equals(numberType))
                            {
                                mapPhoneInfo.put("Type", "[Home]");
                            }
                            else if ("2".equals(numberType))
                            {
                                mapPhoneInfo.put("Type", "[Mobile]");
                            }
                            else
                            {
                                mapPhoneInfo.put("Type", "[Other]");
                            }


                            peopleList.add(mapPhoneInfo);
                        }
                        // The list was filled on the worker thread. The adapter's list takes the
                        // new data, and the adapter is told of it, on the UI thread.
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    // The list is cleared and refilled rather than given a new
                                    // object, because the SimpleAdapter holds this same list.
                                    mPeopleList.clear();
                                    mPeopleList.addAll(peopleList);
                                    if (mAutoCompleteAdapter != null)
                                    {
                                        mAutoCompleteAdapter.notifyDataSetChanged();
                                    }

                                }
                                catch (Exception e)
                                {
                                }
                            }
                        });
                    }
                    catch (Exception ex)
                    {

                    }
                }

            }.start();

        }

        // Nothing is released here, so mPeopleList keeps its last contents.
        @Override
        public void onLoaderReset(Loader<Cursor> loader)
        {

        }

    };

    /**
     * Sets the layout, shows an up arrow in the action bar (handled in onOptionsItemSelected),
     * sets the title, then builds views, listeners and data through initComponents.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whitelist);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getText(R.string.whitelist));

        initComponents();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any other result, such as a cancelled picker, leaves the list as it is.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case CONTACT_PICKER_RESULT:
                    try
                    {
                        // Reloads from storage and builds a new adapter. The old adapter still
                        // points at the previous list object, so notifying it alone would not show
                        // the reloaded entries.
                        mContacts = Util.loadContacts(this);
                        mAdapter = new ContactAdapter();
                        mAdapter.notifyDataSetChanged();
                        mListView.setAdapter(mAdapter);
                    }
                    catch (Exception ex)
                    {

                    }
                    break;
            }
        }
    }

    /**
     * Binds views and listeners, starts the phone loader and loads the saved whitelist. Both
     * adapters keep the list they are given, so mPeopleList must exist before the SimpleAdapter
     * that wraps it, and mContacts must be loaded before ContactAdapter is built.
     */
    private void initComponents()
    {
        iv_add_new = (ImageView) findViewById(R.id.iv_add_new);
        mTxtPhoneNo = (AutoCompleteTextView) findViewById(R.id.ac_tv_search);
        mPeopleList = new ArrayList<Map<String, String>>();
        LoaderManager lm = getLoaderManager();
        lm.initLoader(LOADER_ID, null, mCallbacks);
        mAutoCompleteAdapter = new SimpleAdapter(this, mPeopleList,
                R.layout.whitelist_autofill, new String[]{"Name", "Phone", "Type"}, new int[]{
                R.id.tv_autofill_name, R.id.tv_autofill_number, R.id.tv_autofill_type});


        mTxtPhoneNo.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                mIsEditTextFocused = hasFocus;

            }
        });

        mTxtPhoneNo.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                // A DONE action is checked first. For any other action, the key event, if the
                // keyboard sent one, is read for a pressed Enter key.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null &&
                        event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    // Enter and Done add the typed entry just as the add button does. Returning
                    // true marks the action as consumed.
                    enterPhoneNumber();
                    handled = true;
                }
                return handled;
            }


        });
        // With text in the field this adds it; with an empty field it opens the multi-select
        // picker (see enterPhoneNumber).
        iv_add_new.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                enterPhoneNumber();
            }
        });


        mTxtPhoneNo.setAdapter(mAutoCompleteAdapter);
        mTxtPhoneNo.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // Items are the HashMaps built in onLoadFinished, hence the unchecked cast.
                @SuppressWarnings("unchecked")
                Map<String, String> map = (Map<String, String>) parent.getItemAtPosition(position);

                // The field is cleared so the picked suggestion's text does not stay there once it
                // becomes a whitelist row.
                mTxtPhoneNo.setText("");

                // Copies the picked suggestion into a new, enabled Contact. Nothing here checks
                // for duplicates, so the same number can be added again.
                Contact contact = new Contact();
                contact.contactID = map.get("ID");
                contact.name = map.get("Name");
                contact.numbers = map.get("Phone");
                contact.profileImgUrl = map.get("Photo");
                contact.type = map.get("Type");
                contact.isEnabled = true;
                mContacts.add(contact);
                // Saves the whole list after each change, then redraws the rows from mContacts.
                Util.saveContacts(WhiteListActivity.this, mContacts);
                mAdapter.notifyDataSetChanged();

                // Hides the keyboard and drops focus only when the field had focus.
                if (mIsEditTextFocused)
                {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    mTxtPhoneNo.clearFocus();
                }
            }
        });

        /**
         * Contact list.
         */
        mListView = (ListView) findViewById(R.id.list_whitelist);

        // The saved whitelist. ContactAdapter takes this list, so it has to be loaded first.
        mContacts = Util.loadContacts(this);

        mAdapter = new ContactAdapter();
        mAdapter.notifyDataSetChanged();
        mListView.setAdapter(mAdapter);
    }

    /**
     * Non-empty text is checked by isValidPhoneNumber and then either flagged with an error or
     * saved as a new enabled Contact. Empty text opens the picker. For example, "+1 555" is saved,
     * while "abc" shows the error and stays in the field.
     */
    private void enterPhoneNumber()
    {
        String phoneNo = mTxtPhoneNo.getText().toString();
        if (phoneNo != null && !phoneNo.equals(""))
        {
            if (!isValidPhoneNumber(phoneNo))
            {
                mTxtPhoneNo.setError("invalid");
            }
            else
            {
                mTxtPhoneNo.setText("");
                Contact contact = new Contact();
                contact.contactID = "";
                // A typed number has no contact behind it, so the number is stored as the name and
                // the other fields are empty strings. The row then shows the number on the name
                // line and the default icon, because an empty URI means no photo to
                // retrieveContactPhoto.
                contact.name = phoneNo;
                contact.numbers = "";
                contact.profileImgUrl = "";
                contact.type = "";
                contact.isEnabled = true;
                mContacts.add(contact);
                Util.saveContacts(WhiteListActivity.this, mContacts);
                mAdapter.notifyDataSetChanged();

                if (mIsEditTextFocused)
                {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    mTxtPhoneNo.clearFocus();
                }
            }
        }
        else
        {
            // Empty input: let the user pick contacts instead
            Intent intent = new Intent(this, WhiteListMultiSelectActivity.class);
            // The picker's result comes back to onActivityResult with this request code.
            startActivityForResult(intent, CONTACT_PICKER_RESULT);
        }
    }

    /**
     * Returns false for null or empty input, and otherwise true only if the whole string matches
     * the character class. No digit is required, so a string of only spaces or only "+" also
     * passes.
     */
    private boolean isValidPhoneNumber(String phoneNumber)
    {
        boolean isValid = false;

        if (phoneNumber != null && !phoneNumber.equals(""))
        {
            String expression = "[0-9 +().-]+";
            Pattern pattern = Pattern.compile(expression);
            Matcher matcher = pattern.matcher(phoneNumber);
            // matches() succeeds only if the whole input is digits, spaces, plus, minus, dots and
            // brackets. For example, "(555) 010-1" is accepted and "abc1" is rejected.
            if (matcher.matches())
            {
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * Returning true shows the menu. An inflation failure is swallowed and leaves the menu empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            getMenuInflater().inflate(R.menu.menu_whitelist, menu);
        }
        catch (Exception ex)
        {
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home finishes this screen and the settings item opens the customize screen. Every item,
        // known or not, is reported as handled.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_settings:
                openSettings();
                break;
        }

        return true;
    }

    private void openSettings()
    {
        Intent intent = new Intent(this, WhitelistCustomizeActivity.class);
        // With FLAG_ACTIVITY_NEW_TASK the customize screen may open in a task of its own rather
        // than on top of this one, depending on its task affinity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Row adapter over mContacts. As an inner class it reads mContacts and the activity's services
     * directly. Only getView is overridden; count and items come from ArrayAdapter over the same
     * list.
     */
    public class ContactAdapter extends ArrayAdapter<Contact>
    {

        public ContactAdapter()
        {
            // Passes the mContacts object itself, so adds and removes on mContacts show up after
            // notifyDataSetChanged.
            super(WhiteListActivity.this, R.layout.row_contact, mContacts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            RowContactView rowContactView;

            // Holder pattern: a new row is inflated and its child views looked up once and stored
            // as the tag. A recycled row has its holder read back from the tag.
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater) getSystemService(
                        LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_contact, parent, false);

                rowContactView = new RowContactView();
                rowContactView.row_layout = (LinearLayout) view.findViewById(R.id.row_layout);
                rowContactView.iv_profile = (ImageView) view.findViewById(R.id.iv_contact_profile);
                rowContactView.tv_name = (TextView) view.findViewById(R.id.tv_contact_name);
                rowContactView.tv_number = (TextView) view.findViewById(R.id.tv_contact_number);
                rowContactView.tv_type = (TextView) view.findViewById(R.id.tv_contact_type);
                rowContactView.sw_onoff = (Switch) view.findViewById(R.id.switch_schedule_enable);

                // Attached once per inflated row. It reads the position from the row's id at click
                // time, because a recycled row is later bound to other positions.
                rowContactView.row_layout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The row's view id holds its list position
                        final int id = v.getId();
                        PopupMenu popupMenu = new PopupMenu(WhiteListActivity.this, v);

                        popupMenu.getMenu().add(0, 0, 0,
                                WhiteListActivity.this.getResources().getString(R.string.delete));

                        popupMenu.setOnMenuItemClickListener(
                                new PopupMenu.OnMenuItemClickListener()
                                {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item)
                                    {
                                        switch (item.getItemId())
                                        {
                                            case 0:
                                                // id is an int, so this removes by index, at the
                                                // row's position when it was clicked.
                                                mContacts.remove(id);
                                                Util.saveContacts(WhiteListActivity.this,
                                                        mContacts);
                                                mAdapter.notifyDataSetChanged();
                                                break;
                                        }
                                        return false;
                                    }
                                }
                        );
                        popupMenu.show();
                    }
                });

                view.setTag(rowContactView);
            }
            else
            {
                rowContactView = (RowContactView) view.getTag();
            }

            if (mContacts.size() != 0)
            {
                Contact contact = mContacts.get(position);

                // Both views take the position as their id so the listeners can find their
                // Contact. For example, the third row gets id 2, and delete then removes index 2.
                rowContactView.sw_onoff.setId(position);
                rowContactView.row_layout.setId(position);

                // The old listener is removed before setChecked. Otherwise restoring a recycled
                // switch's state could fire it, write the state into another entry and save the
                // list.
                rowContactView.sw_onoff.setOnCheckedChangeListener(null);
                rowContactView.sw_onoff.setChecked(contact.isEnabled);

                rowContactView.sw_onoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // The position comes from the switch's id set above. The Contact is
                        // changed in place, the row recolored and the whole list saved.
                        int pos = buttonView.getId();
                        mContacts.get(pos).isEnabled = isChecked;

                        if (isChecked)
                        {
                            rowContactView.tv_name.setTextColor(getResources().getColor(
                                    R.color.black));
                            rowContactView.tv_number.setTextColor(getResources().getColor(
                                    R.color.gray));
                            rowContactView.tv_type.setTextColor(getResources().getColor(
                                    R.color.gray));
                        }
                        else
                        {
                            rowContactView.tv_name.setTextColor(getResources().getColor(
                                    R.color.theme_lightGray));
                            rowContactView.tv_number.setTextColor(getResources().getColor(
                                    R.color.theme_lightGray2));
                            rowContactView.tv_type.setTextColor(getResources().getColor(
                                    R.color.theme_lightGray2));
                        }
                        Util.saveContacts(WhiteListActivity.this, mContacts);
                    }
                });

                // The same colors as the switch listener, applied for the bound state: dark name
                // and gray details when enabled, light grays when disabled.
                if (contact.isEnabled)
                {
                    rowContactView.tv_name.setTextColor(getResources().getColor(R.color.black));
                    rowContactView.tv_number.setTextColor(getResources().getColor(R.color.gray));
                    rowContactView.tv_type.setTextColor(getResources().getColor(R.color.gray));

                }
                else
                {
                    rowContactView.tv_name.setTextColor(getResources().getColor(R.color.theme_lightGray));
                    rowContactView.tv_number.setTextColor(getResources().getColor(R.color.theme_lightGray2));
                    rowContactView.tv_type.setTextColor(getResources().getColor(R.color.theme_lightGray2));
                }

                boolean isEnabled = contact.isEnabled;
                String name = contact.name;
                String phone = contact.numbers;
                String profileImgUrl = contact.profileImgUrl;
                String type = contact.type;
                // Null text fields show as empty. profileImgUrl is passed on as it is, since
                // retrieveContactPhoto handles null.
                if (name == null)
                {
                    name = "";
                }
                if (phone == null)
                {
                    phone = "";
                }
                if (type == null)
                {
                    type = "";
                }
                retrieveContactPhoto(rowContactView.iv_profile, profileImgUrl);
                // The switch already holds this state from the earlier setChecked, so nothing
                // changes and the new listener does not fire.
                rowContactView.sw_onoff.setChecked(isEnabled);
                rowContactView.tv_name.setText(name);
                rowContactView.tv_number.setText(phone);
                rowContactView.tv_type.setText(type);
            }
            return view;
        }

    }

    /**
     * Shows the default person icon for a null, empty or literal "null" URI, and otherwise loads
     * the image from the URI. If loading throws, it falls back to the icon and ignores a second
     * failure.
     */
    private void retrieveContactPhoto(ImageView iv, String sPhotoUri)
    {
        try
        {
            if (sPhotoUri == null || sPhotoUri.equals("") || sPhotoUri.equals("null"))
            {
                iv.setImageResource(R.drawable.ic_person);
            }
            else
            {
                iv.setImageURI(Uri.parse(sPhotoUri));
            }
        }
        catch (Exception ex)
        {
            try
            {
                iv.setImageResource(R.drawable.ic_person);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * View holder kept as a row's tag. Its fields are filled once, when the row is inflated.
     */
    private class RowContactView
    {

        ImageView iv_profile;
        TextView tv_name;
        TextView tv_number;
        TextView tv_type;
        LinearLayout row_layout;
        Switch sw_onoff;
    }

    /**
     * One whitelist entry, as kept in mContacts and written by Util.saveContacts. From a
     * suggestion, contactID is the provider row's _id as text and type is a bracketed label such
     * as "[Mobile]". From a typed number, name holds the number and the rest are empty. isEnabled
     * is what each row's switch shows and sets.
     */
    public static class Contact
    {
        String contactID;
        String name;
        String numbers;
        String profileImgUrl;
        String type;
        boolean isEnabled;
    }

    /**
     * Only the default handling runs, and no field here is reset on a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

}
