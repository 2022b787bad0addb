package com.android.rk.mediafloat;

import android.content.Context;
import android.widget.ImageView;

/**
 * The icon of the minimized window, which MoviePlayer adds to the WindowManager on its own.
 */
public class MyImageView extends ImageView {

    public MyImageView(Context context) {
        super(context);
    }
}
