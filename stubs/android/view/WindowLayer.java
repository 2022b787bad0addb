/*
 * Stand-in for a vendor framework's window-layer call, View.getRootWindowSession()
 * .hideWindowLayer(View.getWindow(), hide), which stock Android and android-all lack. On that
 * framework the compositor stops or resumes drawing a window's layer; here it only logs which
 * window's layer is hidden or shown.
 */
package android.view;

import android.os.RemoteException;
import android.util.Log;

public final class WindowLayer {
    private WindowLayer() {
    }

    /** Declares RemoteException as the window-session call does. */
    public static void hideWindowLayer(View view, boolean hide) throws RemoteException {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        Object title = params instanceof WindowManager.LayoutParams
                ? ((WindowManager.LayoutParams) params).getTitle() : view;
        Log.i("WindowLayer", (hide ? "hide" : "show") + " layer of " + title + " window " + view.getWindow());
    }
}
