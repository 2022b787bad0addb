package com.android.rk.mediafloat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

/**
 * The host's part, for the tests and the start example: the calling app (startService with the
 * extras URI and POSITION), the device's decoder (sources registered with Robolectric's media
 * player, which reports BUFFERING_END once playback begins) and the passing of time.
 */
class Host {
    static final String VIDEO = "file:///sdcard/video.mp4";
    final Context context = RuntimeEnvironment.getApplication();
    final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    ServiceController<MediaFloatService> service;
    MediaPlayer player;

    Host() {
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    }

    /** The decoder can play uri, for durationMs. */
    Host decoder(String uri, int durationMs) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 500);
        info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(uri)), info);
        return this;
    }

    static Intent intent(String uri, int position) {
        return new Intent(RuntimeEnvironment.getApplication(), MediaFloatService.class)
                .putExtra("URI", uri).putExtra("POSITION", position);
    }

    /** The first command: creates the service, then the surface of the window it shows. */
    Host start(Intent intent) {
        service = Robolectric.buildService(MediaFloatService.class, intent).create().startCommand(0, 1);
        idle(0);
        if (windows().size() > 0) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(videoView()).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        }
        return this;
    }

    /** The first command for VIDEO, then ms passing; returns the window. */
    View play(long ms) {
        return start(intent(VIDEO, 0)).idle(ms).window();
    }

    Host command(Intent intent) {
        service.withIntent(intent).startCommand(0, 2);
        return this;
    }

    Host idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return this;
    }

    List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    View window() {
        return windows().get(0);
    }

    MyVideoView videoView() {
        return (MyVideoView) window().findViewById(R.id.surface_view);
    }

    MoviePlayer player() {
        return org.robolectric.util.ReflectionHelpers.getStaticField(MediaFloatService.class, "mPlayer");
    }

    static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    /** The shown view of the window whose text is text, or null. */
    static TextView shown(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view of exactly that class in the window. */
    static <T extends View> T find(View view, Class<T> type) {
        if (view.getClass() == type) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Where view shows on screen: x, y, width and height. */
    static List<Integer> at(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return List.of(at[0], at[1], view.getWidth(), view.getHeight());
    }

    static int[] center(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new int[] { at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2 };
    }

    private long downTime;

    /** A touch screen event for window, with one screen point (x, y) a finger. */
    Host touch(View window, int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < fingers.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            points[i] = new MotionEvent.PointerCoords();
            points[i].x = xy[2 * i];
            points[i].y = xy[2 * i + 1];
            points[i].pressure = 1;
            points[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, fingers.length, fingers, points,
                0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        int[] at = new int[2];
        window.getLocationOnScreen(at);
        event.offsetLocation(-at[0], -at[1]);
        window.dispatchTouchEvent(event);
        event.recycle();
        return this;
    }

    /** A tap at screen point (x, y), then the wait for it to be taken as a single tap. */
    Host tap(View window, int[] xy) {
        touch(window, MotionEvent.ACTION_DOWN, xy[0], xy[1]).idle(50);
        return touch(window, MotionEvent.ACTION_UP, xy[0], xy[1]).idle(400);
    }

    /** A finger moved from one screen point to another in four steps, over ms. */
    Host drag(View window, int fromX, int fromY, int toX, int toY, long ms) {
        touch(window, MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int i = 1; i <= 4; i++) {
            idle(ms / 4).touch(window, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4);
        }
        return this;
    }

    /** Two fingers about the centre of the screen, their span going through spans, then lifted. */
    Host pinch(View window, int... spans) {
        int last = spans[spans.length - 1];
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(window, MotionEvent.ACTION_DOWN, 640 - spans[0] / 2, 360);
        touch(window, MotionEvent.ACTION_POINTER_DOWN | second, 640 - spans[0] / 2, 360, 640 + spans[0] / 2, 360);
        for (int span : spans) {
            idle(20).touch(window, MotionEvent.ACTION_MOVE, 640 - span / 2, 360, 640 + span / 2, 360);
        }
        touch(window, MotionEvent.ACTION_POINTER_UP | second, 640 - last / 2, 360, 640 + last / 2, 360);
        return release(window, 640 - last / 2, 360);
    }

    Host release(View window, int x, int y) {
        return touch(window, MotionEvent.ACTION_UP, x, y).idle(20);
    }

    /** Turns the screen to 720x1280 and tells the service, as Android does on a rotation. */
    Host rotate() {
        RuntimeEnvironment.setQualifiers("w720dp-h1280dp");
        service.get().onConfigurationChanged(context.getResources().getConfiguration());
        return idle(20);
    }

    /** The class of the service that the program last asked to stop. */
    String stoppedService() {
        return shadowOf((android.app.Application) context).getNextStoppedService().getComponent().getClassName();
    }

    /** Ends the service as the host does after stopService, once. */
    void destroy() {
        service.destroy();
    }
}
