/*
 * Simulates incoming calls under Robolectric to check how ringing is handled for whitelisted,
 * repeated and other callers. Each call sets the telephony call state, broadcasts the matching
 * phone-state intent, then builds and starts by hand the service the broadcast asked to start,
 * with start id 1. Hanging up repeats this with the idle state, delivers the next started-service
 * intent as start id 2, and requires the service to stop itself before it is destroyed. Every
 * MediaPlayer created during a test is captured so its state and stream can be checked after
 * ringing and after hang-up.
 */
package com.drarinor.silentmodeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Incoming calls, each started by the phone-state broadcast. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private Application app;
    private AudioManager audio;
    private TelephonyManager telephony;
    /**
     * Filled by the ShadowMediaPlayer create listener, in creation order.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The device's default ringtone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo());
        // The create listener is static shadow state, so tearDown clears it; otherwise a later
        // test's players would be added to this instance's list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.setCreateListener(null);
    }

    private void sendPhoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        app.sendBroadcast(intent);
        // Idling the main looper runs the receiver before the caller checks what it started.
        ShadowLooper.idleMainLooper();
    }

    /** The phone rings; the service the receiver starts is run as the host would. */
    private ServiceController<CallReceiverService> ring(String number) {
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        sendPhoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        // The receiver must have asked to start a service for the ringing call; that exact intent
        // is used to build the service.
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        ServiceController<CallReceiverService> service =
                Robolectric.buildService(CallReceiverService.class, start).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return service;
    }

    private void hangUp(ServiceController<CallReceiverService> service) {
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The idle call state is applied, and the looper idled, before the idle broadcast is sent,
        // so the service sees the call as ended.
        ShadowLooper.idleMainLooper();
        sendPhoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The second start command must end the service through stopSelf, not from outside.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void whitelistedCallerRingsThroughSilence() {
        // The whitelist entry stores the number as "+1 555 0100", while the caller arrives as
        // "+15550100"; the test expects the two to match.
        Util.saveToSharedPreferences(app, "whitelist_contacts", "1;;null;;+1 555 0100;;null;;null;;null");
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);

        ServiceController<CallReceiverService> service = ring("+15550100");
        // Despite silent mode, exactly one player must be created and started on the alarm stream.
        // The alarm volume is raised to the smaller of the ring and alarm maximums.
        assertEquals(1, players.size());
        MediaPlayer player = players.get(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(player).getTheAudioStreamType());
        assertEquals(Math.min(audio.getStreamMaxVolume(AudioManager.STREAM_RING),
                audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)), audio.getStreamVolume(AudioManager.STREAM_ALARM));

        hangUp(service);
        // After hang-up the player is released. Alarm volume returns to 2, ring volume to 3, and
        // the ringer stays silent.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void thirdCallWithinFiveMinutesRingsAtMaximum() {
        // With repeat calls switched on, the first two calls from one number leave ring volume at
        // 1. The third, placed within the test's brief run, raises it to the stream maximum, and
        // hanging up restores 1.
        Util.saveToSharedPreferences(app, "switch_repeat", 1L);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_RING);

        hangUp(ring("+15550123"));
        hangUp(ring("+15550123"));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_RING));
        ServiceController<CallReceiverService> third = ring("+15550123");
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_RING));
        hangUp(third);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void otherCallerLeavesRingerAlone() {
        Util.saveToSharedPreferences(app, "switch_repeat", 1L);
        Util.saveToSharedPreferences(app, "whitelist_contacts", "1;;null;;+1 555 0100;;null;;null;;null");
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);

        // A number not on the whitelist, ringing for the first time, gets no player, and the
        // silent mode and ring volume of 3 are left as they were.
        ServiceController<CallReceiverService> service = ring("+15550999");
        assertEquals(0, players.size());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        hangUp(service);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
    }
}
