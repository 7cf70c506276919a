/*
 * Builds a LinearLayout from the given context alone, so it starts with the platform layout's
 * default settings.
 */
package cn.cylatra.floatweb.layout;

import android.content.Context;
import android.widget.LinearLayout;

import cn.cylatra.floatweb.plugindata.SuspendedWindowData;

/**
 * Root view of a floating window.
 */
public class CustomLinearLayout extends LinearLayout {

    public CustomLinearLayout(Context context, SuspendedWindowData windowData) {
        super(context);
    }
}
