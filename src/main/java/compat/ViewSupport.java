package compat;

import android.view.View;

import java.util.WeakHashMap;

/**
 * Per-view data, weakly keyed so that it never keeps a view alive. MainActivity and
 * EdgeAutoScroller read it before handing a view on.
 */
public final class ViewSupport {
    public static final WeakHashMap<View, Object> viewMap = new WeakHashMap<>();
}
