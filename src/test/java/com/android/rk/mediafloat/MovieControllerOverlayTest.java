/*
 * Drives the floating player through a Host on a 1280x720 screen, with a decoder that gives the
 * video 60000 ms, and checks what a person sees. The behaviours covered are controls appearing on
 * a tap and hiding again, seeking with the time bar, Replay at the end, error text, loading during
 * buffering, minimizing to an icon, and Close after a long press. JUnit builds a new instance for
 * each test, so each test gets a fresh Host from the field initializer, and tearDown destroys it.
 * Controls are found by their shown text and tapped at their centres.
 */
package com.android.rk.mediafloat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/** The controls on the floating window, as a person uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class MovieControllerOverlayTest {
    /**
     * A point inside the window, which other assertions place at 320,120 with size 640x480. A tap
     * here lands on the video rather than on a control.
     */
    private static final int[] VIDEO_SPOT = { 640, 250 };
    /**
     * The 60000 ms duration sets the time bar's range. endShowsReplayWhichPlaysFromTheStart calls
     * decoder again with 2000 so the video ends within its playing time.
     */
    private final Host host = new Host().decoder(Host.VIDEO, 60000);
    private View window;

    @After
    public void tearDown() {
        host.destroy();
    }

    /**
     * Fails with the label as its message when no visible view shows that text, instead of
     * silently tapping nothing.
     */
    private void press(String control) {
        TextView view = Host.shown(window, control);
        assertNotNull(control, view);
        host.tap(window, Host.center(view));
    }

    /**
     * Reads the text view at index 1 under the time bar's parent. The layout must keep that text
     * at that index.
     */
    private String time() {
        SeekBar bar = Host.find(window, SeekBar.class);
        return ((TextView) ((ViewGroup) bar.getParent()).getChildAt(1)).getText().toString();
    }

    /**
     * The shadow's record for the same data source the player opens. Errors and underruns
     * scheduled on it must be set before host.play, so they fire during playback.
     */
    private ShadowMediaPlayer.MediaInfo media() {
        return ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(host.context, Uri.parse(Host.VIDEO)));
    }

    /**
     * Returns the newest WindowLayer message, which tells whether the last layer call showed or
     * hid the layer. It throws if nothing has been logged under that tag.
     */
    private String lastLayerLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WindowLayer");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void touchShowsTheControlsWhichUpdateAndHideAgain() {
        window = host.play(1000);
        host.tap(window, VIDEO_SPOT);
        assertNotNull(Host.shown(window, "Pause"));
        assertTrue(lastLayerLog().startsWith("show layer of MediaView"));
        // The time text changes within a second while the controls are shown.
        String shown = time();
        host.idle(1000);
        assertNotEquals(shown, time());

        // Four seconds after the tap the controls are gone. The unchanged time over the next two
        // seconds shows that updates stop while they are hidden.
        host.idle(3000);
        assertNull(Host.shown(window, "Pause"));
        String hidden = time();
        host.idle(2000);
        assertEquals(hidden, time());

        host.tap(window, VIDEO_SPOT);
        press("Pause");
        assertFalse(host.player().isPlaying());
        press("Play");
        assertTrue(host.player().isPlaying());
    }

    @Test
    public void draggingTheTimeBarSeeksThere() {
        window = host.play(1000);
        host.tap(window, VIDEO_SPOT);
        SeekBar bar = Host.find(window, SeekBar.class);
        int[] from = Host.center(bar);
        // Dragging left by a quarter of the bar, starting from its centre, moves progress from
        // about 30000 to about 15000. This is why the target must fall between 10000 and 20000.
        // Progress is read before release.
        host.drag(window, from[0], from[1], from[0] - bar.getWidth() / 4, from[1], 200);
        int target = bar.getProgress();
        host.release(window, from[0] - bar.getWidth() / 4, from[1]);
        assertTrue(target > 10000 && target < 20000);
        int position = host.videoView().getCurrentPosition();
        // After release, playback continues from the target, having run on by less than 500 ms.
        assertTrue(position >= target && position < target + 500);
        assertTrue(host.player().isPlaying());
    }

    @Test
    public void endShowsReplayWhichPlaysFromTheStart() {
        // A 2000 ms video played for 3000 ms reaches completion, which is when Replay appears.
        host.decoder(Host.VIDEO, 2000);
        window = host.play(3000);
        assertEquals(MyVideoView.STATE_PLAYBACK_COMPLETED, host.videoView().getCurrentState());
        press("Replay");
        host.idle(1000);
        assertTrue(host.player().isPlaying());
        // A position under 1500 after a second of playing means playback restarted from 0 rather
        // than continuing.
        assertTrue(host.videoView().getCurrentPosition() < 1500);
    }

    @Test
    public void playerErrorShowsTheTextStopsUpdatesUntilReset() {
        // The error is scheduled at 1500 ms. After play(1000), the tap's idle(1000) passes that
        // offset.
        media().scheduleErrorAtOffset(1500, MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, 0);
        window = host.play(1000);
        host.tap(window, VIDEO_SPOT).idle(1000);
        String error = host.context.getString(android.R.string.VideoView_error_text_invalid_progressive_playback);
        assertNotNull(Host.shown(window, error));
        String stopped = time();
        host.idle(2000);
        assertEquals(stopped, time());

        // A new command for the same URI with position 0 clears the error text.
        host.command(Host.intent(Host.VIDEO, 0)).idle(1000);
        assertNull(Host.shown(window, error));
    }

    @Test
    public void bufferingShowsLoadingAndTheFirstEndEndsTheLoadingPhase() {
        // A buffer underrun starts at 2000 ms and lasts 1000 ms.
        media().scheduleBufferUnderrunAtOffset(2000, 1000);
        window = host.play(0);
        ProgressBar loading = Host.find(window, ProgressBar.class);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(Color.GRAY, ((ColorDrawable) host.videoView().getBackground()).getColor());
        host.pinch(window, 200, 400, 600);

        host.idle(1000);
        // The pinch made while loading leaves the window at 320,120 with size 640x480.
        assertEquals(List.of(320, 120, 640, 480), Host.at(window));
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) host.videoView().getBackground()).getColor());
        // After 1000+1800 = 2800 ms, the underrun at 2000 has begun and the loading indicator
        // shows again. By 2800+1200 = 4000 ms the underrun is over and it hides.
        host.idle(1800);
        assertEquals(View.VISIBLE, loading.getVisibility());
        host.idle(1200);
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void minimizeAddsTheIconWhichMovesAndRestores() {
        window = host.play(1000);
        host.tap(window, VIDEO_SPOT);
        press("Minimize");
        // Minimizing pauses playback, adds the icon as a second window, makes the player window
        // untouchable, and hides the video and its layer.
        assertFalse(host.player().isPlaying());
        assertEquals(2, host.windows().size());
        assertTrue((Host.params(window).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals(View.INVISIBLE, host.videoView().getVisibility());
        assertTrue(lastLayerLog().startsWith("hide layer of MediaView"));

        View icon = host.windows().get(1);
        int[] from = Host.center(icon);
        host.drag(icon, from[0], from[1], 1000, 500, 100).release(icon, 1000, 500);
        // After dragging the icon's centre to 1000,500, its top-left corner sits half the icon's
        // size above and to the left of that point.
        assertEquals(List.of(1000 - icon.getWidth() / 2, 500 - icon.getHeight() / 2), Host.at(icon).subList(0, 2));

        // Tapping the icon removes it and undoes each effect of minimizing, including resuming
        // playback.
        host.tap(icon, Host.center(icon));
        assertEquals(List.of(window), host.windows());
        assertEquals(0, Host.params(window).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(View.VISIBLE, host.videoView().getVisibility());
        assertTrue(host.player().isPlaying());
    }

    @Test
    public void longPressShowsDeleteWhichATapCancelsAndWhichCloses() {
        window = host.play(1000);
        // Holding down for 600 ms before release counts as a long press and shows Close. A plain
        // tap afterwards hides it again.
        host.touch(window, MotionEvent.ACTION_DOWN, VIDEO_SPOT[0], VIDEO_SPOT[1]).idle(600).release(window, VIDEO_SPOT[0], VIDEO_SPOT[1]);
        assertNotNull(Host.shown(window, "Close"));
        host.tap(window, VIDEO_SPOT);
        assertNull(Host.shown(window, "Close"));

        host.touch(window, MotionEvent.ACTION_DOWN, VIDEO_SPOT[0], VIDEO_SPOT[1]).idle(600).release(window, VIDEO_SPOT[0], VIDEO_SPOT[1]);
        // Close is still shown 3000 ms later. Pressing it removes every window and stops the
        // service.
        host.idle(3000);
        press("Close");
        assertTrue(host.windows().isEmpty());
        assertEquals(MediaFloatService.class.getName(), host.stoppedService());
    }
}
