package widget;

import android.content.Context;
import android.widget.ListView;

import app.scroll.EdgeAutoScroller;

/**
 * A ListView that scrolls by itself while a touch stays near its top or bottom edge.
 */
public class ScrollListView extends ListView {

    public ScrollListView(Context context) {
        super(context);
        EdgeAutoScroller autoScroller = new EdgeAutoScroller(this);
        autoScroller.enabled = true;
        setOnTouchListener(autoScroller);
    }
}
