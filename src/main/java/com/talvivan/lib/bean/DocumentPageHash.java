/*
 * Holds one page's number and hash string, converting to and from JSON under the keys "pageHash"
 * and "pageNumber" and parcelling the int before the string.
 */
package com.talvivan.lib.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentPageHash implements Parcelable {

    private int pageNumber;
    private String pageHash;

    public JSONObject toJson() throws JSONException {
        JSONObject dph = new JSONObject();
        dph.put("pageHash",pageHash);
        dph.put("pageNumber",pageNumber);
        return dph;
    }

    public DocumentPageHash() {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.pageNumber);
        out.writeString(this.pageHash);
    }

    /**
     * Reads in the same order writeToParcel writes, int then string.
     */
    public DocumentPageHash(Parcel in) {
        this.pageNumber = in.readInt();
        this.pageHash = in.readString();
    }

    /**
     * Both keys are required here: getString and getInt throw JSONException when one is missing.
     */
    public void fromJson(JSONObject json) throws JSONException{
        this.pageHash = json.getString("pageHash");
        this.pageNumber = json.getInt("pageNumber");
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public DocumentPageHash createFromParcel(Parcel in) {
            return new DocumentPageHash(in);
        }

        public DocumentPageHash[] newArray(int size) {
            return new DocumentPageHash[size];
        }
    };
}
