package com.drarinor.silentmodeplus;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The app keeps state in static fields, which outlive a Robolectric test; each test starts them
 * afresh as a new process would.
 */
final class TestState {
    private TestState() {
    }

    static void reset() throws Exception {
        DialogActivity.IS_DIALOG_SHOW = false;
        DialogActivity.IS_SILENT_ONLY = 0;
        DialogActivity.IS_NOTIFICATION_ON = 0;
        DialogActivity.IS_UNDO_DIALOG_SHOWN = false;
        DialogActivity.MAX_SOUND = 0;
        RingerChangeReceiver.l_disable_sm = 0;
        RingerChangeReceiver.mTempDisableSm = false;
        RingerChangeReceiver.mTempDisableSm2 = false;
        ScheduleReceiver.unregisterOnEventListener();
        setStatic(CallReceiverService.class, "mIsServiceRunning", false);
        setStatic(CallReceiverService.class, "mCallHistory", "");
    }

    /** Lets background work (loaders, async tasks, parsing threads) finish, as the device would. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    /** The row at a position of a list, laid out as the screen would. */
    static android.view.View listRow(android.widget.ListView list, int position) {
        ShadowLooper.idleMainLooper();
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
