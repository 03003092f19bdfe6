/*
 * Tests the blacklist screen under Robolectric. Two launcher apps are registered, the main
 * screen's blacklist row is clicked, and the screen is built from the intent that click started
 * for a result. Cells are found by label, their marks are checked before and after clicks, and the
 * result is then handed back so the main screen's count can be checked.
 */
package com.drarinor.silentmodeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** The app cells on the pager's pages, by label. */
    private static Map<String, View> cells(Activity activity) throws InterruptedException {
        Map<String, View> cells = new HashMap<String, View>();
        // Cells are read only after the busy indicator stops being visible, since the cells are
        // not read while it shows.
        TestState.waitFor(() -> activity.findViewById(R.id.pb_busy).getVisibility() != View.VISIBLE);
        View root = activity.getWindow().getDecorView();
        // An exact 480 by 800 measure and layout gives the pager real bounds, so its pages and
        // cells are in the tree before the walk.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        collect(root, cells);
        return cells;
    }

    /**
     * Depth-first walk in which each tv_label puts its text against its parent view, the cell; two
     * cells with the same label would leave only the later one in the map.
     */
    private static void collect(View view, Map<String, View> cells) {
        if (view.getId() == R.id.tv_label) {
            cells.put(((TextView) view).getText().toString(), (View) view.getParent());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), cells);
            }
        }
    }

    /**
     * A cell counts as marked when its iv_delete icon is visible.
     */
    private static boolean marked(View cell) {
        return cell.findViewById(R.id.iv_delete).getVisibility() == View.VISIBLE;
    }

    @Test
    public void blacklistScreenTogglesAppsAndMainCountFollows() throws Exception {
        MainActivityTest.addLauncherApp(app, "com.vendor.camera", "Camera");
        MainActivityTest.addLauncherApp(app, "com.plain.app", "Plain");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.ll_blacklist).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        BlacklistActivity activity = Robolectric.buildActivity(BlacklistActivity.class, intent).setup().get();

        Map<String, View> cells = cells(activity);
        assertTrue(cells.containsKey("Camera") && cells.containsKey("Plain"));
        // Before any click, Camera is expected to be marked and Plain unmarked.
        assertTrue(marked(cells.get("Camera")));
        assertTrue(!marked(cells.get("Plain")));

        // Clicking the unmarked Plain stores its package under "blacklist"; clicking the marked
        // Camera stores its package under "whitelist" and unmarks it.
        cells.get("Plain").performClick();
        assertEquals("com.plain.app", Util.loadFromSharedPreferences(app, "blacklist", ""));
        assertTrue(marked(cells.get("Plain")));
        cells.get("Camera").performClick();
        assertEquals("com.vendor.camera", Util.loadFromSharedPreferences(app, "whitelist", ""));
        assertTrue(!marked(cells.get("Camera")));

        // RESULT_OK is returned for the same intent, so the main screen recounts; only Plain is
        // now marked, and the title must reach "(1)".
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        TextView count = (TextView) main.findViewById(R.id.tv_blacklist_title_count);
        TestState.waitFor(() -> "(1)".equals(count.getText().toString()));
    }
}
