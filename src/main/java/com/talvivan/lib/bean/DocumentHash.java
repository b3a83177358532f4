/*
 * Holds one document's id, timestamp, RSA public key string, TSA response and its list of page
 * hashes, filled from JSON by fromJson or rebuilt from a Parcel. The Parcel constructor must read
 * fields in the same order writeToParcel writes them: timestamp, rsaPublicKey, tsaResponse,
 * documentId, then the typed page list.
 */
package com.talvivan.lib.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentHash implements Parcelable   {

    private String documentId;
    private String timestamp;
    private String rsaPublicKey;
    private String tsaResponse;

    /**
     * Raw list whose entries are DocumentPageHash objects; it starts empty so readTypedList and
     * fromJson can add to it directly.
     */
    private List pageHashes = new ArrayList();

    public String getDocumentId() {
        return documentId;
    }

    public List getPageHashes() {
        return pageHashes;
    }

    public String getRsaPublicKey() {
        return rsaPublicKey;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public DocumentHash() {
    }

    public DocumentHash(Parcel in) {
        this.timestamp = in.readString();
        this.rsaPublicKey = in.readString();
        this.tsaResponse = in.readString();
        this.documentId = in.readString();
        // Fills the existing list through DocumentPageHash.CREATOR, so it must come after the
        // strings.
        in.readTypedList(this.pageHashes, DocumentPageHash.CREATOR);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.timestamp);
        out.writeString(this.rsaPublicKey);
        out.writeString(this.tsaResponse);
        out.writeString(this.documentId);
        out.writeTypedList(this.pageHashes);
    }

    public void fromJson(JSONObject json) throws JSONException{
        // Clearing first makes a second call replace the pages instead of appending, while scalar
        // fields absent from the JSON keep their earlier values.
        this.pageHashes.clear();
        if (json.has("documentId"))
            this.documentId = json.getString("documentId");

        if (json.has("timestamp"))
            this.timestamp = json.getString("timestamp");

        if (json.has("rsaPublicKey"))
            this.rsaPublicKey = json.getString("rsaPublicKey");

        if (json.has("tsaResponse"))
            this.tsaResponse = json.getString("tsaResponse");

        // The key may hold either an array or a single object; an array of three objects yields
        // three entries in array order, a single object yields one.
        if (json.has("pageHash")){
            if (json.get("pageHash") instanceof JSONArray) {
                JSONArray list = (JSONArray) json.get("pageHash");
                // An empty array leaves the list empty.
                for (int i=0;i!=list.length();i++){
                    JSONObject jsonObject = (JSONObject)list.get(i);
                    DocumentPageHash documentPageHash = new DocumentPageHash();
                    documentPageHash.fromJson(jsonObject);
                    this.pageHashes.add(documentPageHash);
                }
            } else {
                // A value that is neither an array nor an object makes this cast throw
                // ClassCastException.
                JSONObject jsonObject = (JSONObject)json.get("pageHash");
                DocumentPageHash documentPageHash = new DocumentPageHash();
                documentPageHash.fromJson(jsonObject);
                this.pageHashes.add(documentPageHash);
            }
        }
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public DocumentHash createFromParcel(Parcel in) {
            return new DocumentHash(in);
        }

        public DocumentHash[] newArray(int size) {
            return new DocumentHash[size];
        }
    };
}
