/*
 * Drives the whitelist screens under Robolectric: each test opens the whitelist from the main
 * screen, acts on its views as a user would, then checks both what is shown and what was saved in
 * shared preferences. Contacts come from an in-memory provider registered in setUp and seeded with
 * two phone rows before each test. The first test covers typed input, name suggestions, the row
 * switch and deletion. The second covers the multi-select picker with its add and cancel paths and
 * a recreated screen. The third covers the settings screen's checkboxes, volume bar, ringtone
 * choice and reset.
 */
package com.drarinor.silentmodeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import contacts.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class WhitelistTest {
    /**
     * Application context whose content resolver and preferences every test reads and writes.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        // Registering under ContactsContract.AUTHORITY routes the app's contacts queries and
        // inserts to the in-memory provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Zoe is inserted before Alice, so the Alice-before-Zoe order the multi-select test
        // expects cannot come from insertion order; type codes 1, 2 and 3 are the platform's Home,
        // Mobile and Work.
        addContact("Zoe Miller", "555-0102", "2");
        addContact("Alice Baker", "555-0101", "1");
    }

    /**
     * Fills the raw Phone columns display_name, data1 (number) and data2 (type code); the provider
     * assigns the _id and notifies observers, so open loaders pick up the new row.
     */
    private void addContact(String name, String number, String type) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("data1", number);
        values.put("data2", type);
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    /**
     * Reads the text of one child of a list row; a missing id gives a NullPointerException and a
     * non-TextView a ClassCastException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Drains the queue of activities started for a result, dropping other intents, and returns the
     * first ringtone-picker intent, or null once the queue is empty; consumed entries are gone, so
     * a later call sees only newer starts.
     */
    private static Intent startedRingtonePicker(Activity activity) {
        org.robolectric.shadows.ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (RingtoneManager.ACTION_RINGTONE_PICKER.equals(next.intent.getAction())) {
                return next.intent;
            }
        }
        return null;
    }

    /**
     * Builds the whitelist from the intent the main screen's click actually started, so the tests
     * use the app's own launch intent.
     */
    private WhiteListActivity openFromMain() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.ll_whitelist).performClick();
        return Robolectric.buildActivity(WhiteListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Invalid text is refused and nothing saved; a typed number is saved as one record; a
     * suggestion adds the contact's number and type; the row switch flips the stored flag; the
     * popup's first item deletes a row.
     */
    @Test
    public void whitelistAddsTypedAndSuggestedNumbersDeletesAndSwitches() throws Exception {
        WhiteListActivity activity = openFromMain();
        AutoCompleteTextView field = (AutoCompleteTextView) activity.findViewById(R.id.ac_tv_search);
        ListView list = (ListView) activity.findViewById(R.id.list_whitelist);

        // Focus is set on both the view and the shadow activity so code that asks the activity for
        // its focused view finds the field.
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        field.setText("abc");
        // The keyboard's Next sends no key event.
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        activity.findViewById(R.id.iv_add_new).performClick();
        // "abc" is no phone number, so the add button marks the field with the error "invalid" and
        // the preference stays empty.
        assertEquals("invalid", field.getError().toString());
        assertEquals("", Util.loadFromSharedPreferences(app, "whitelist_contacts", ""));

        field.setText("+1 555 0199");
        activity.findViewById(R.id.iv_add_new).performClick();
        // A typed number with no matching contact is stored with null in the other fields, and its
        // row shows the number in the name view.
        assertEquals("1;;null;;+1 555 0199;;null;;null;;null", Util.loadFromSharedPreferences(app, "whitelist_contacts", ""));
        assertEquals("+1 555 0199", text(TestState.listRow(list, 0), R.id.tv_contact_name));

        // Waits until the suggestion adapter holds both seeded contacts before filtering; "Ali"
        // then narrows it to Alice alone.
        TestState.waitFor(() -> field.getAdapter().getCount() == 2);
        field.setText("Ali");
        TestState.waitFor(() -> field.getAdapter().getCount() == 1);
        // A tap on the first row of the suggestion list.
        ListView suggestions = new ListView(activity);
        // A throwaway ListView carries the filtered adapter so the item-click listener receives a
        // parent holding the suggestions.
        suggestions.setAdapter(field.getAdapter());
        field.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        // The picked contact lands in row 1, after the typed number, with type code 1 shown as
        // [Home].
        View suggested = TestState.listRow(list, 1);
        assertEquals("Alice Baker", text(suggested, R.id.tv_contact_name));
        assertEquals("555-0101", text(suggested, R.id.tv_contact_number));
        assertEquals("[Home]", text(suggested, R.id.tv_contact_type));

        ((Switch) ((ViewGroup) TestState.listRow(list, 1)).getChildAt(1)).setChecked(false);
        // "##" only precedes a record after the first, so this checks that unchecking row 1's
        // switch (child 1) rewrote Alice's leading flag to 0 and not the first record's.
        assertTrue(Util.loadFromSharedPreferences(app, "whitelist_contacts", "").contains("##0;;"));
        ((Switch) ((ViewGroup) TestState.listRow(list, 1)).getChildAt(1)).setChecked(true);
        assertTrue(Util.loadFromSharedPreferences(app, "whitelist_contacts", "").contains("##1;;"));

        ((ViewGroup) TestState.listRow(list, 0)).getChildAt(0).performClick();
        // Clicking child 0 of row 0 opens a popup whose first item deletes the typed number,
        // leaving only Alice in the list and in the saved string.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(Util.loadFromSharedPreferences(app, "whitelist_contacts", "").contains("Alice Baker"));
    }

    @Test
    public void multiSelectAddsCheckedContactsAndCancelAddsNone() throws Exception {
        WhiteListActivity whitelist = openFromMain();
        whitelist.findViewById(R.id.iv_add_new).performClick();
        // With the field empty, the add button starts the multi-select picker for a result instead
        // of adding a number.
        Intent pick = shadowOf(whitelist).getNextStartedActivityForResult().intent;
        assertEquals(WhiteListMultiSelectActivity.class.getName(), pick.getComponent().getClassName());

        WhiteListMultiSelectActivity select = Robolectric.buildActivity(WhiteListMultiSelectActivity.class, pick).setup().get();
        ListView list = (ListView) select.findViewById(R.id.listview_friends_list);
        // Three rows from two contacts: a row labelled UNKNOWN comes first, then the seeded
        // contacts in name order.
        TestState.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("UNKNOWN", text(TestState.listRow(list, 0), R.id.tv_contact_name));
        assertEquals("Alice Baker", text(TestState.listRow(list, 1), R.id.tv_contact_name));
        assertEquals("Zoe Miller", text(TestState.listRow(list, 2), R.id.tv_contact_name));

        ((EditText) select.findViewById(R.id.et_search)).setText("zoe");
        // The count is checked right after setText with no wait; "zoe" matches "Zoe Miller"
        // despite the case.
        assertEquals(1, list.getAdapter().getCount());
        ((ViewGroup) TestState.listRow(list, 0)).getChildAt(0).performClick();
        // Clicking child 0 of the row toggles the checkbox at child 1.
        assertTrue(((CheckBox) ((ViewGroup) TestState.listRow(list, 0)).getChildAt(1)).isChecked());
        shadowOf(select).clickMenuItem(R.id.action_add);
        // The add item returns RESULT_OK and finishes the picker.
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertTrue(select.isFinishing());

        // The returned intent is empty, yet Zoe is saved, so the whitelist does not read the
        // chosen contacts from its extras; type code 2 shows as [Mobile].
        shadowOf(whitelist).receiveResult(pick, Activity.RESULT_OK, new Intent());
        ListView saved = (ListView) whitelist.findViewById(R.id.list_whitelist);
        assertEquals("Zoe Miller", text(TestState.listRow(saved, 0), R.id.tv_contact_name));
        assertEquals("[Mobile]", text(TestState.listRow(saved, 0), R.id.tv_contact_type));

        // A second picker instance from the same intent, loaded before recreate so the rebuilt
        // screen has cached loader data to receive.
        ActivityController<WhiteListMultiSelectActivity> turned = Robolectric.buildActivity(WhiteListMultiSelectActivity.class, pick).setup();
        TestState.waitFor(() -> ((ListView) turned.get().findViewById(R.id.listview_friends_list)).getAdapter().getCount() == 3);
        // A turned screen gets the loader's cursor again; a contact with a work number and one
        // with no name reach the shown list.
        turned.recreate();
        WhiteListMultiSelectActivity cancelled = turned.get();
        ListView all = (ListView) cancelled.findViewById(R.id.listview_friends_list);
        TestState.waitFor(() -> all.getAdapter().getCount() == 3);
        // Contacts inserted after recreation reach the list through the provider's change
        // notification, taking the count from 3 to 5.
        addContact("Walt Work", "555-0103", "3");
        addContact(null, "555-0104", "0");
        TestState.waitFor(() -> all.getAdapter().getCount() == 5);
        ((EditText) cancelled.findViewById(R.id.et_search)).setText("walt");
        // "walt" matches only Walt Work, whose type code 3 shows as [Work].
        assertEquals(1, all.getAdapter().getCount());
        assertEquals("[Work]", text(TestState.listRow(all, 0), R.id.tv_contact_type));
        ((ViewGroup) TestState.listRow(all, 0)).getChildAt(0).performClick();
        shadowOf(cancelled).clickMenuItem(R.id.action_cancel);
        // Cancel returns RESULT_CANCELED even with a row checked, and the saved contacts still
        // number one, Zoe from the first picker.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertEquals(1, Util.loadContacts(app).size());
    }

    @Test
    public void whitelistSettingsSaveCheckboxesVolumeRingtoneAndReset() {
        WhiteListActivity whitelist = openFromMain();
        shadowOf(whitelist).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(whitelist).getNextStartedActivity();
        WhitelistCustomizeActivity activity = Robolectric.buildActivity(WhitelistCustomizeActivity.class, settings).setup().get();

        ((CheckBox) activity.findViewById(R.id.ch_ignore_ringer_mode)).setChecked(false);
        // Each checkbox writes its state at once as 0 or 1 under its own key; the -1 default
        // proves the key was written.
        assertEquals(0L, Util.loadFromSharedPreferences(app, "WhitelistIgnoreRingerMode", -1L));
        ((CheckBox) activity.findViewById(R.id.ch_ignore_on_cancel)).setChecked(true);
        assertEquals(1L, Util.loadFromSharedPreferences(app, "WhitelistIgnoreOnCancel", -1L));

        SeekBar volume = (SeekBar) activity.findViewById(R.id.seekBarVolume);
        TextView value = (TextView) activity.findViewById(R.id.tvValueVolume);
        // Before any change the volume label reads "default (100%)".
        assertEquals("default (100%)", value.getText().toString());
        volume.setProgress(1);
        // Step 1 shows "vibration"; step 6 shows "50%", and the raw step 6, not the percentage, is
        // what gets stored.
        assertEquals("vibration", value.getText().toString());
        volume.setProgress(6);
        assertEquals("50%", value.getText().toString());
        assertEquals(6L, Util.loadFromSharedPreferences(app, "WhitelistVolume", -1L));

        activity.findViewById(R.id.btn_whitelist_ringtone).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(0);
        // Item 0 of the ringtone dialog saves option 0 and starts no picker.
        assertEquals(0L, Util.loadFromSharedPreferences(app, "whitelist_ringtone_option", -1L));
        assertNull(startedRingtonePicker(activity));

        activity.findViewById(R.id.btn_whitelist_ringtone).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Item 1 of the dialog starts the system ringtone picker for a result.
        Intent picker = startedRingtonePicker(activity);
        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        // The sound file the device holds at that address.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(activity, picked),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        // The picked URI is saved as its string form and the option stays 1.
        assertEquals(picked.toString(), Util.loadFromSharedPreferences(app, "whitelist_ringtone_uri", ""));
        assertEquals(1L, Util.loadFromSharedPreferences(app, "whitelist_ringtone_option", -1L));

        shadowOf(activity).clickMenuItem(R.id.action_reset);
        // Reset stores volume step 0, which the label shows as "default (100%)".
        assertEquals(0L, Util.loadFromSharedPreferences(app, "WhitelistVolume", -1L));
        assertEquals("default (100%)", value.getText().toString());
    }
}
