package androidx.fragment.app;

import android.os.Parcel;
import android.os.Parcelable;

import app.scroll.HorizontalSavedState;

/**
 * Parcelable.Creator by kind. Kind 18 reads HorizontalSavedState, the only kind created.
 */
public final class b_2 implements Parcelable.Creator<HorizontalSavedState> {
    public final int a;

    public b_2(int kind) {
        this.a = kind;
    }

    @Override
    public HorizontalSavedState createFromParcel(Parcel in) {
        return new HorizontalSavedState(in);
    }

    @Override
    public HorizontalSavedState[] newArray(int size) {
        return new HorizontalSavedState[size];
    }
}
