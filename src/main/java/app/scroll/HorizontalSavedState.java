/*
 * Saved view state that adds an int scroll position after the parent class's state in a Parcel.
 * CREATOR is exposed because Parcelable requires it for rebuilding instances.
 */
package app.scroll;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public final class HorizontalSavedState extends View.BaseSavedState {
    public static final Parcelable.Creator<HorizontalSavedState> CREATOR = new HorizontalSavedStateCreator();
    public int scrollPosition;

    public HorizontalSavedState(Parcel in) {
        super(in);
        // The int is read after the parent constructor has read its part, which matches
        // writeToParcel writing the parent state first; changing either order would misread
        // restored state.
        this.scrollPosition = in.readInt();
    }

    public HorizontalSavedState(Parcelable superState) {
        // scrollPosition stays 0 until the saving view sets it.
        super(superState);
    }

    @Override
    public final String toString() {
        return "HorizontalScrollView.SavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " scrollPosition=" + this.scrollPosition + "}";
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(this.scrollPosition);
    }
}
