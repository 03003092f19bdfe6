/*
 * Checks the urgent-call settings screen opened from the main screen's repeat row. The stored time
 * appears in its seek bar and description, and each seek bar change is stored at once under its
 * own key. The result sent back refreshes the main screen's text. The reset item stores 0 for all
 * three keys and brings the default description back.
 */
package com.drarinor.silentmodeplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrgentCallTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** The screen renumbers its seek bars, so each is found beside its value label. */
    private static SeekBar seekBarBeside(Activity activity, int valueId) {
        // The value label's parent holds the matching seek bar as its first child.
        return (SeekBar) ((android.view.ViewGroup) activity.findViewById(valueId).getParent()).getChildAt(0);
    }

    @Test
    public void urgentCallSettingsSaveDescribeAndReset() {
        // The 7 minutes stored beforehand must show on opening.
        Util.saveToSharedPreferences(app, "UrgentCallTime", 7L);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.ll_repeat).performClick();
        // The repeat row starts the screen for a result, so its intent is read from the for-result
        // queue.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        UrgentCallCustomizeActivity activity = Robolectric.buildActivity(UrgentCallCustomizeActivity.class, intent).setup().get();
        TextView description = (TextView) activity.findViewById(R.id.tvCustomizeDescription);
        assertEquals(7, seekBarBeside(activity, R.id.tvValueTime).getProgress());
        assertEquals("3 calls, 7 minutes, maximum volume", description.getText().toString());

        seekBarBeside(activity, R.id.tvValueRepeat).setProgress(4);
        seekBarBeside(activity, R.id.tvValueTime).setProgress(10);
        seekBarBeside(activity, R.id.tvValueVolume).setProgress(6);
        assertEquals(4L, Util.loadFromSharedPreferences(app, "UrgentCallRepeat", -1L));
        assertEquals(10L, Util.loadFromSharedPreferences(app, "UrgentCallTime", -1L));
        assertEquals(6L, Util.loadFromSharedPreferences(app, "UrgentCallVolume", -1L));
        // Repeat progress 4 reads as 5 calls, time progress 10 as 10 minutes and volume progress 6
        // as 50%.
        assertEquals("5 calls, 10 minutes, 50%", description.getText().toString());

        // Delivering RESULT_OK makes the main screen rebuild its description from the stored
        // values.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("5 calls, 10 minutes, 50%",
                ((TextView) main.findViewById(R.id.tv_repeat_description)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_reset);
        // Reset stores 0 rather than removing the keys, and 0 shows as the defaults of 3 calls, 5
        // minutes and maximum volume.
        assertEquals(0L, Util.loadFromSharedPreferences(app, "UrgentCallRepeat", -1L));
        assertEquals(0L, Util.loadFromSharedPreferences(app, "UrgentCallTime", -1L));
        assertEquals(0L, Util.loadFromSharedPreferences(app, "UrgentCallVolume", -1L));
        assertEquals("3 calls, 5 minutes, maximum volume", description.getText().toString());
    }
}
