/*
 * Checks the floating window's x, y, width and height, and those of the video view inside it, on a
 * 1280x720 screen where the window first sits at 320,120 with size 640x480. While loading, a drag
 * moves the window itself. Once playing, drags and pinches move or scale only the video view, and
 * the window takes that geometry on release or about 300 ms later. The tests also cover full
 * screen across a rotation, flinging against the edge, video sizes reported by the decoder, and a
 * source that cannot be opened.
 */
package com.android.rk.mediafloat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The window's geometry and the video in it, as gestures and the decoder change them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class MyVideoViewTest {
    private final Host host = new Host().decoder(Host.VIDEO, 60000);
    private View window;

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void dragWhileLoadingMovesTheWindowAtEachEventInsideTheScreen() {
        window = host.play(0);
        // While loading, the window and the video view move together at each event.
        host.drag(window, 400, 200, 101, 151, 40).idle(20);
        assertEquals(List.of(20, 70, 640, 480), Host.at(window));
        assertEquals(List.of(20, 70, 640, 480), Host.at(host.videoView()));
        // A move to y 900 would push the 480-high window off the 720-high screen, so y stops at
        // 720-480 = 240 and x stops at 0.
        host.touch(window, MotionEvent.ACTION_MOVE, 50, 900).release(window, 50, 900);
        assertEquals(List.of(0, 240, 640, 480), Host.at(window));
    }

    @Test
    public void dragAfterLoadingMovesTheVideoUntilRelease() {
        window = host.play(1000);
        // A drag of +200,+100 moves only the video view to 520,220. The window keeps 320,120 until
        // release.
        host.drag(window, 400, 200, 600, 300, 40).idle(20);
        assertEquals(List.of(520, 220, 640, 480), Host.at(host.videoView()));
        assertEquals(List.of(320, 120, 640, 480), Host.at(window));
        host.release(window, 600, 300).idle(20);
        assertEquals(List.of(520, 220, 640, 480), Host.at(window));
        assertEquals(List.of(520, 220, 640, 480), Host.at(host.videoView()));
    }

    @Test
    public void pinchResizesAroundTheCentreAndCommitsLater() {
        window = host.play(1000);
        host.pinch(window, 200, 240, 480);
        // The new size 800x600 is 1.25 times 640x480 and stays centred on 640,360, so x = 640-400
        // = 240 and y = 360-300 = 60.
        assertEquals(List.of(240, 60, 800, 600), Host.at(host.videoView()));
        assertEquals(List.of(320, 120, 640, 480), Host.at(window));
        host.idle(300);
        assertEquals(List.of(240, 60, 800, 600), Host.at(window));
        assertEquals(List.of(240, 60, 800, 600), Host.at(host.videoView()));

        host.pinch(window, 600, 560, 420, 315, 236);
        host.idle(300);
        // The centre is still 640,360, so a 480x360 window sits at 640-240 = 400 and 360-180 =
        // 180.
        assertEquals(List.of(400, 180, 480, 360), Host.at(window));
    }

    @Test
    public void pinchToTheScreenGoesFullScreenWhichRotationRefits() {
        window = host.play(1000);
        host.pinch(window, 200, 240, 300, 375, 470, 590, 740);
        host.idle(300);
        // Spreading far enough fills the whole 1280x720 screen, and a further spreading pinch
        // keeps it full screen.
        assertEquals(List.of(0, 0, 1280, 720), Host.at(window));
        host.pinch(window, 200, 240, 300);
        host.idle(300);
        assertEquals(List.of(0, 0, 1280, 720), Host.at(window));

        host.rotate();
        assertEquals(List.of(0, 0, 720, 1280), Host.at(window));
        // full screen is now 1280/480 of the video: one pinch shrinks that by at most 0.8
        host.pinch(window, 600, 480, 300);
        host.idle(300);
        // Shrinking by 0.8 gives a height of 1280*0.8 = 1024, centred at y = (1280-1024)/2 = 128.
        // The width stays at the screen's 720.
        assertEquals(List.of(0, 128, 720, 1024), Host.at(window));
    }

    @Test
    public void flingAgainstTheEdgeRemovesTheWindowAndStopsTheService() {
        window = host.play(1000);
        host.drag(window, 400, 300, 600, 300, 40).release(window, 600, 300);
        assertEquals(1, host.windows().size());

        // The first drag keeps the window. This one moves it 550 to the left against the edge,
        // which removes it and stops the service.
        host.drag(window, 600, 300, 50, 300, 40).release(window, 50, 300);
        assertTrue(host.windows().isEmpty());
        assertEquals(MediaFloatService.class.getName(), host.stoppedService());
    }

    @Test
    public void knownVideoSizeResizesTheWindowCentred() {
        window = host.play(1000);
        // Calls the player's size listener directly, as the decoder would.
        MediaPlayer.OnVideoSizeChangedListener decoder = ReflectionHelpers.getField(host.player, "mOnVideoSizeChangedListener");
        decoder.onVideoSizeChanged(host.player, 1920, 1080);
        host.idle(20);
        // A 16:9 size fitted to width 640 gives height 360, keeping the centre at 640,360, so y =
        // 360-180 = 180.
        assertEquals(List.of(320, 180, 640, 360), Host.at(window));
        assertEquals(List.of(320, 180, 640, 360), Host.at(host.videoView()));
        decoder.onVideoSizeChanged(host.player, 480, 640);
        host.idle(20);
        // A portrait 480x640 keeps height 480 and width 360, still centred: x = 640-180 = 460 and
        // y = 360-240 = 120.
        assertEquals(List.of(460, 120, 360, 480), Host.at(window));
    }

    @Test
    public void sourceThatCannotBeOpenedShowsTheError() {
        // No decoder is set for this URI, so opening it fails with the generic error text and
        // STATE_ERROR.
        host.start(Host.intent("file:///sdcard/missing.mp4", 0)).idle(1000);
        assertNotNull(Host.shown(host.window(), host.context.getString(android.R.string.VideoView_error_text_unknown)));
        assertEquals(MyVideoView.STATE_ERROR, host.videoView().getCurrentState());
    }
}
