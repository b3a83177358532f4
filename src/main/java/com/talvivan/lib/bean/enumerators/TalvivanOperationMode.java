/*
 * Lists the operation modes and lets each one travel in an Android Parcel as its ordinal.
 */
package com.talvivan.lib.bean.enumerators;

import android.os.Parcel;
import android.os.Parcelable;

public enum TalvivanOperationMode implements Parcelable {
    sign,
    pen,
    auth,
    biometric,
    sca,
    scs;


    /**
     * Creador para el Parcelable
     *
     * @see android.os.Parcelable
     */
    public static final Parcelable.Creator<TalvivanOperationMode> CREATOR = new Parcelable.Creator<TalvivanOperationMode>() {
        @Override
        public TalvivanOperationMode createFromParcel(Parcel source) {
            // Indexes values() with the int written by writeToParcel, so both sides need the same
            // constant order. An int outside 0 to 5 throws ArrayIndexOutOfBoundsException.
            return TalvivanOperationMode.values()[(source.readInt())];
        }

        @Override
        public TalvivanOperationMode[] newArray(int size) {
            return new TalvivanOperationMode[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }


    @Override
    public int describeContents() {
        return 0;
    }
}
