/*
 * Robolectric tests that drive MediaFloatService through Host on a 1280x720 screen: start
 * commands, broadcasts, call states, key events, touches, rotation and teardown, checking windows,
 * playback and released resources. Each test gets a fresh Host whose decoder knows VIDEO as a
 * 60-second source.
 */
package com.android.rk.mediafloat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** What MediaFloatService does as another app and the system drive it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class MediaFloatServiceTest {
    /**
     * Tests that need a shorter clip register VIDEO again, as the screen-off test does with 3 s.
     */
    private final Host host = new Host().decoder(Host.VIDEO, 60000);

    @After
    public void tearDown() {
        // A test that destroys the service itself sets it to null so it is not destroyed twice.
        if (host.service != null) {
            host.destroy();
        }
    }

    @Test
    public void firstCommandPlaysInACentredWindowFromPosition() {
        host.start(Host.intent(Host.VIDEO, 5000)).idle(1000);

        assertEquals(1, host.windows().size());
        WindowManager.LayoutParams params = Host.params(host.window());
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, params.type);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        // The 640x480 window centred on 1280x720: x = (1280 - 640) / 2 = 320, y = (720 - 480) / 2
        // = 120.
        assertEquals(List.of(320, 120, 640, 480), List.of(params.x, params.y, params.width, params.height));
        assertTrue(host.player().isPlaying());
        // Playback started from the POSITION extra of 5000 ms, not from 0.
        assertTrue(host.videoView().getCurrentPosition() >= 5000);
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf((Application) host.context).getBroadcastIntents()) {
            sent.add(intent.getAction() + " " + intent.getStringExtra("command"));
        }
        // Exactly these two broadcasts, in this order.
        assertEquals(List.of("com.android.music.musicservicecommand pause", "com.android.browser.PAUSE_TAB null"), sent);
    }

    @Test
    public void laterCommandSwitchesSourceInTheSameWindow() {
        String other = "file:///sdcard/other.mp4";
        host.decoder(other, 30000).start(Host.intent(Host.VIDEO, 0)).idle(1000);
        View window = host.window();

        host.command(Host.intent(other, 2000)).idle(1000);
        // The same window object and no second window.
        assertEquals(List.of(window), host.windows());
        // host.player is the most recently created MediaPlayer, captured by Host's create
        // listener.
        assertEquals(DataSource.toDataSource(host.context, Uri.parse(other)), shadowOf(host.player).getDataSource());
        assertTrue(host.player().isPlaying());
        assertTrue(host.videoView().getCurrentPosition() >= 2000);

        // a source that cannot be opened leaves the controller in its error state: not started
        host.command(Host.intent("file:///sdcard/missing.mp4", 0)).idle(1000);
        // missing.mp4 was never registered with the decoder, so opening it fails.
        assertFalse(host.player().isPlaying());
        assertEquals(MyVideoView.STATE_ERROR, host.videoView().getCurrentState());
    }

    @Test
    public void restartWithoutIntentOrExtrasIsIgnored() {
        // A command without extras, then a restart with a null intent.
        host.start(new Intent());
        host.service.get().onStartCommand(null, 0, 2);
        assertTrue(host.windows().isEmpty());
        // player() reads the service's static mPlayer field.
        assertEquals(null, host.player());
    }

    @Test
    public void rotationKeepsTheDraggedWindowAndMovesTheIcon() {
        host.start(Host.intent(Host.VIDEO, 0));
        View window = host.window();
        // The drag moves the window by (-200, -100): 320 - 200 = 120 and 120 - 100 = 20.
        host.drag(window, 400, 200, 200, 100, 400).release(window, 200, 100);
        assertEquals(List.of(120, 20), List.of(Host.params(window).x, Host.params(window).y));
        // The tap at (300, 100) lands inside the moved window and shows the controls, so Minimize
        // can be found and tapped.
        host.idle(1000).tap(window, new int[] { 300, 100 });
        host.tap(window, Host.center(Host.shown(window, "Minimize")));

        // After turning to 720x1280, the window keeps its dragged place and size, and the icon
        // goes to (720, 1280).
        host.rotate();
        assertEquals(List.of(120, 20, 640, 480), List.of(Host.params(window).x, Host.params(window).y,
                Host.params(window).width, Host.params(window).height));
        View icon = host.windows().get(1);
        assertEquals(List.of(720, 1280), List.of(Host.params(icon).x, Host.params(icon).y));
    }

    @Test
    public void screenOffPausesAndScreenOnResumesUnlessCompleted() {
        // A 3-second clip, so the second half of the test can reach its end.
        host.decoder(Host.VIDEO, 3000).play(1000);
        host.context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.idle(10);
        assertFalse(host.player().isPlaying());
        host.context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.idle(10);
        assertTrue(host.player().isPlaying());

        // 1000 ms played plus 3000 ms passes the 3000 ms duration.
        host.idle(3000);
        assertEquals(MyVideoView.STATE_PLAYBACK_COMPLETED, host.videoView().getCurrentState());
        // Screen on after completion must not start playback again.
        host.context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.idle(10);
        assertFalse(host.player().isPlaying());
    }

    @Test
    public void callPausesAndItsEndResumes() {
        host.play(1000);
        TelephonyManager phone = host.context.getSystemService(TelephonyManager.class);
        // No idle between steps: the call-state changes take effect before each assertion.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(host.player().isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(host.player().isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(host.player().isPlaying());
    }

    @Test
    public void unpluggedHeadphonesPause() {
        host.play(1000);
        host.context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.idle(10);
        assertFalse(host.player().isPlaying());
    }

    @Test
    public void mediaKeys() {
        host.play(1000);
        MoviePlayer player = host.player();
        // Repeat count 0, a first press.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, 0);
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, down));
        assertFalse(player.isPlaying());
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, down));
        assertTrue(player.isPlaying());
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, down));
        assertFalse(player.isPlaying());
        // Next is consumed but leaves playback paused.
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, down));
        assertFalse(player.isPlaying());
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, down));
        assertTrue(player.isPlaying());
        // A repeated press is consumed without toggling again.
        KeyEvent repeat = KeyEvent.changeTimeRepeat(down, 0, 1);
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, repeat));
        assertTrue(player.isPlaying());
        // Volume keys are not consumed, first press or repeat.
        assertFalse(player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, down));
        assertFalse(player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, repeat));
        // Key ups for media keys are consumed; volume key ups are not.
        assertTrue(player.onKeyUp(KeyEvent.KEYCODE_MEDIA_PREVIOUS, down));
        assertFalse(player.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, down));
    }

    @Test
    public void destroyReleasesEverythingAndBinderDeathStopsTheService() {
        host.play(1000);
        // The first tap shows the controls and the second minimizes, adding the icon as a second
        // window.
        host.tap(host.window(), new int[] { 640, 360 }).tap(host.window(), Host.center(Host.shown(host.window(), "Minimize")));
        assertEquals(2, host.windows().size());
        Application app = (Application) host.context;
        assertEquals(2, shadowOf(app).getRegisteredReceivers().size());

        MoviePlayer player = host.player();
        // The death recipient is read from the service's private field and fired directly.
        IBinder.DeathRecipient death = ReflectionHelpers.getField(host.service.get(), "mDeathRecipient");
        death.binderDied();
        assertEquals(MediaFloatService.class.getName(), host.stoppedService());

        host.destroy();
        // Cleared so tearDown does not destroy the service again.
        host.service = null;
        // END means the MediaPlayer was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(host.player).getState());
        assertTrue(host.windows().isEmpty());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        TelephonyManager phone = host.context.getSystemService(TelephonyManager.class);
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
        Handler handler = ReflectionHelpers.getField(player, "mHandler");
        // No progress check is left pending on the player's handler.
        assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(player, "mProgressChecker")));
    }
}
