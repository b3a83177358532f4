/*
 * Lists RSA signature algorithms with SHA-1 to SHA-512 digests and parcels each one as its
 * ordinal, which is read back by index into values().
 */
package com.talvivan.lib.bean.enumerators;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Define el tipo de algoritmo usado durante la firma electronica.
 */
public enum TalvivanSignatureAlgorithm implements Parcelable {
    SHA1withRSA,
    SHA256withRSA,
    SHA384withRSA,
    SHA512withRSA;

    /**
     * Creador para el Parcelable
     *
     * @see android.os.Parcelable
     */
    public static final Parcelable.Creator<TalvivanSignatureAlgorithm> CREATOR = new Parcelable.Creator<TalvivanSignatureAlgorithm>() {
        @Override
        public TalvivanSignatureAlgorithm createFromParcel(Parcel source) {
            return TalvivanSignatureAlgorithm.values()[(source.readInt())];
        }

        @Override
        public TalvivanSignatureAlgorithm[] newArray(int size) {
            return new TalvivanSignatureAlgorithm[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the position: SHA256withRSA goes out as 1, so inserting a constant before it
        // would make an older parcel read back as a different algorithm.
        dest.writeInt(this.ordinal());
    }


    @Override
    public int describeContents() {
        return 0;
    }
}
