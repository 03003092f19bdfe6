/*
 * Checks the clock faces in isolation. Each face is a TimePickerLayout laid out at 400 by 400, so
 * its centre is at (200, 200), with a listener that records every selection as index, value and an
 * auto-advance flag of 1 or 0. Touches are given as a radius and a clockwise angle from twelve
 * o'clock, and the helpers turn these into x and y before dispatching them. Tests then read the
 * chosen hours or minutes back from the face or from the recorded selections.
 */
package com.drarinor.silentmodeplus;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.drarinor.silentmodeplus.UI.RadialSelectorView;
import com.drarinor.silentmodeplus.UI.TimePickerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules of the clock faces that the dialog and the schedule screen pick times on. */
@RunWith(RobolectricTestRunner.class)
public class ClockFaceTest {
    /**
     * Each entry is {index, value, autoAdvance as 1 or 0}, in the order the face reported them.
     */
    private final List<int[]> selections = new ArrayList<int[]>();

    private TimePickerLayout face(boolean is24HourMode, int hourOfDay) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TimePickerLayout face = new TimePickerLayout(activity, null);
        face.setOnValueSelectedListener((index, value, autoAdvance) ->
                selections.add(new int[] {index, value, autoAdvance ? 1 : 0}));
        // The listener is set before initialize, so any selection made during setup would also be
        // recorded.
        face.initialize(activity, hourOfDay, 0, is24HourMode);
        face.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        face.layout(0, 0, 400, 400);
        return face;
    }

    private static void touch(View view, int action, float radius, double degrees) {
        double radians = Math.toRadians(degrees);
        // Clockwise from the top: at 90 degrees with radius r, x is 200 + r and y is 200, a point
        // level with the centre on the right.
        float x = 200 + (float) (radius * Math.sin(radians));
        float y = 200 - (float) (radius * Math.cos(radians));
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void tap(View view, float radius, double degrees) {
        touch(view, MotionEvent.ACTION_DOWN, radius, degrees);
        touch(view, MotionEvent.ACTION_UP, radius, degrees);
    }

    @Test
    public void hoursSnapToPositionsAndKeepTheirHalfOfTheDay() {
        // 200 × 0.82 × 0.81 ≈ 132.8 px, the radius of the single label ring on a 12-hour face.
        float ring = 200 * 0.82f * 0.81f;
        TimePickerLayout twelve = face(false, 15);
        // 95 degrees snaps to the 90-degree position, 3, and keeps the afternoon half, so 15 stays
        // 15. 305 degrees snaps to 300, that is 10, giving 22. AM then gives 10.
        tap(twelve, ring, 95);
        assertEquals(15, twelve.getHours());
        tap(twelve, ring, 305);
        assertEquals(22, twelve.getHours());
        twelve.setAmOrPm(0);
        assertEquals(10, twelve.getHours());

        TimePickerLayout day = face(true, 0);
        // The 24-hour face has an outer ring at about 141.1 px and an inner ring at 102 px. At 90
        // degrees the outer ring gives 3 and the inner gives 15, and the inner ring's top gives
        // 12.
        float outer = 200 * 0.85f * 0.83f;
        float inner = 200 * 0.85f * 0.60f;
        tap(day, outer, 90);
        assertEquals(3, day.getHours());
        tap(day, inner, 90);
        assertEquals(15, day.getHours());
        tap(day, inner, 0);
        assertEquals(12, day.getHours());
    }

    @Test
    public void minutesGoBySingleMinutesWhenDraggedAndTapsPreferLabels() {
        float ring = 200 * 0.82f * 0.81f;
        TimePickerLayout face = face(false, 9);
        // Switches the face to minutes, index 1. A tap at 44 degrees lies nearer the 30-degree
        // label than the 60-degree one, so it picks 5.
        face.setCurrentItemShowing(1, false);
        tap(face, ring, 44);
        assertEquals(5, face.getMinutes());
        // A drag that ends at 42 degrees lands on 42 / 6 = 7 minutes, a value with no label. The
        // selection reported last has auto-advance off, and the one before it has it on.
        touch(face, MotionEvent.ACTION_DOWN, ring, 30);
        touch(face, MotionEvent.ACTION_MOVE, ring, 60);
        touch(face, MotionEvent.ACTION_MOVE, ring, 42);
        touch(face, MotionEvent.ACTION_UP, ring, 42);
        assertEquals(7, face.getMinutes());
        int[] last = selections.get(selections.size() - 1);
        assertEquals(1, last[0]);
        assertEquals(7, last[1]);
        assertEquals(0, last[2]);
        assertEquals(1, selections.get(selections.size() - 2)[2]);
    }

    @Test
    public void touchesOffTheRingSelectNothing() {
        TimePickerLayout face = face(true, 8);
        // A tap 5 px from the centre is off every ring, so the hour stays at 8 and nothing is
        // recorded.
        tap(face, 5, 90);
        assertEquals(8, face.getHours());
        assertEquals(0, selections.size());
    }

    @Test
    public void durationLabelsCountQuarterHours() {
        // Arguments count quarter hours. Nine quarter hours are 135 minutes, shown as "02" and
        // "15"; 48 are 12 hours, shown as "12" and "00".
        assertEquals("02", RadialSelectorView.calculateHour(9));
        assertEquals("15", RadialSelectorView.calculateMin(9));
        assertEquals("12", RadialSelectorView.calculateHour(48));
        assertEquals("00", RadialSelectorView.calculateMin(48));
    }
}
