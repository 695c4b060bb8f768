/*
 * Rebuilds HorizontalSavedState objects from a parcel through their parcel constructor and makes
 * typed arrays of them, as Parcelable's creator contract requires.
 */
package app.scroll;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable.Creator that reads HorizontalSavedState.
 */
public final class HorizontalSavedStateCreator implements Parcelable.Creator<HorizontalSavedState> {
    @Override
    public HorizontalSavedState createFromParcel(Parcel in) {
        return new HorizontalSavedState(in);
    }

    @Override
    public HorizontalSavedState[] newArray(int size) {
        return new HorizontalSavedState[size];
    }
}
