/*
 * Runs the scroll package on Robolectric. A 200-row ScrollListView auto-scrolls while a synthetic
 * touch rests near an edge, and the tests advance the clock in 16 ms frames, reading the offset
 * between steps. ContentReceiver pastes clipboard items into an EditText with and without flag 1.
 * HorizontalSavedState must survive a parcel round trip.
 */
package app.scroll;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ClipData;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import androidx.core.view.ContentInfoCompat;
import host.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import widget.ScrollListView;

@RunWith(RobolectricTestRunner.class)
public class ScrollTest {

    /**
     * Dispatches a single-pointer event at the list's horizontal centre and recycles it, since
     * obtain takes events from a pool.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lets the clock run frame by frame. */
    private static void frames(long millis) {
        // Advances in steps of at most 16 ms so each posted animation frame runs before the clock
        // moves on; 40 ms runs as 16, 16 and 8.
        for (long time = 0; time < millis; time += 16) AppHost.idle(Math.min(16, millis - time));
    }

    /** How far the list has scrolled, in pixels. */
    private static int scrolled(ScrollListView list) {
        // Assumes rows of equal height: the first visible position times the row height, plus how
        // far the first child sits above the top.
        return list.getFirstVisiblePosition() * list.getChildAt(0).getHeight() - list.getChildAt(0).getTop();
    }

    @Test
    public void touchNearAnEdgeScrollsAfterTheTapDelayUntilItLeavesTheEdgeOrLifts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] cancels = {0};
        ScrollListView list = new ScrollListView(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) cancels[0]++;
                return super.onTouchEvent(event);
            }
        };
        String[] rows = new String[200];
        java.util.Arrays.fill(rows, "row");
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        activity.setContentView(list);
        AppHost.idle(0);
        ShadowChoreographer.setPostFrameCallbackDelay(16); // frames now follow the clock instead of moving it
        int bottom = list.getHeight();
        // A touch in the middle of the list never starts scrolling, even when held for a second.
        touch(list, MotionEvent.ACTION_DOWN, bottom / 2f);
        frames(1000);
        assertEquals(0, scrolled(list));
        touch(list, MotionEvent.ACTION_MOVE, bottom - 2);
        // Just short of the tap delay, the edge touch has not scrolled anything yet.
        frames(EdgeAutoScroller.tapTimeout - 20);
        assertEquals(0, scrolled(list));
        frames(500);
        assertTrue(scrolled(list) > 0);
        // Starting the scroll cancels the list's own touch handling exactly once.
        assertEquals(1, cancels[0]);
        // Moving back to the middle stops the scroll; after 100 ms of ramp-down the offset no
        // longer changes.
        touch(list, MotionEvent.ACTION_MOVE, bottom / 2f);
        frames(100);
        int left = scrolled(list);
        frames(1000);
        assertEquals(left, scrolled(list));
        // A touch near the top edge scrolls the list back up.
        touch(list, MotionEvent.ACTION_MOVE, 2);
        frames(300);
        assertTrue(scrolled(list) < left);
        // Lifting the finger ends the scroll; after 600 ms nothing moves any more.
        touch(list, MotionEvent.ACTION_UP, 2);
        frames(600);
        int lifted = scrolled(list);
        frames(1000);
        assertEquals(lifted, scrolled(list));
    }

    @Test
    public void clipItemsReplaceTheSelectionAsPlainTextWithFlag1() {
        EditText view = new EditText(Robolectric.buildActivity(Activity.class).setup().get());
        SpannableString bold = new SpannableString("there");
        bold.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClipData clip = ClipData.newPlainText("clip", bold);
        clip.addItem(new ClipData.Item("again"));
        for (int flags : new int[] {1, 0}) {
            view.setText("Hello world!");
            // Start after end still selects "world", which the paste replaces; the two clip items
            // are joined by a newline.
            view.setSelection(11, 6);
            // A null return means the whole payload was consumed.
            assertNull(ContentReceiver.receiveContent(view, new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_CLIPBOARD).setFlags(flags).build()));
            assertEquals("Hello there\nagain!", view.getText().toString());
            // With flag 1 the bold span from the first item is dropped; with 0 it survives.
            assertEquals(flags == 0, view.getText().getSpans(0, 18, StyleSpan.class).length == 1);
        }
        // Content from the input method is handed back as the same object, and the text is left
        // unchanged.
        ContentInfoCompat typed = new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD).build();
        assertSame(typed, ContentReceiver.receiveContent(view, typed));
        assertEquals("Hello there\nagain!", view.getText().toString());
    }

    @Test
    public void savedStateReadsBackItsScrollPosition() {
        // Built on the empty superstate so only the scroll position has to survive.
        HorizontalSavedState state = new HorizontalSavedState(View.BaseSavedState.EMPTY_STATE);
        state.scrollPosition = 321;
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // The parcel is rewound before reading so the creator starts at the written data.
        parcel.setDataPosition(0);
        assertEquals(321, HorizontalSavedState.CREATOR.createFromParcel(parcel).scrollPosition);
        parcel.recycle();
    }
}
