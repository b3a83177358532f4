/*
 * Holds one document to be signed, with its file name, raw bytes, file type and signing Policy,
 * and carries it between Android components as a Parcelable. The Policy can be passed in, built
 * from a format and sign type, or created by setTypeFormatSign. The separate typeFormatSign field
 * also travels in the parcel, so DocumentVO(Parcel) must read the same five values in the same
 * order that writeToParcel writes them.
 */
package com.talvivan.lib.bean.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvivan.lib.bean.sign.Policy;
import com.talvivan.lib.bean.sign.TypeFile;
import com.talvivan.lib.bean.sign.TypeFormatSign;
import com.talvivan.lib.bean.sign.TypeSign;

/**
 * DocumentVO
 * 
 * class DataValue Value Object for exchange information with the webserver and internals objects.
 * 
 */
public class DocumentVO implements Parcelable {

	/** document name file */
	private String filename;
	/** data to sign */
	private byte[] dataToSign;
	/** file format */
	private TypeFile typeFile;
	/**
	 * Filled only by setTypeFormatSign or the Parcel constructor; none of the other constructors
	 * set it, so getTypeFormatSign returns null after them even when the Policy carries a format.
	 */
	private TypeFormatSign typeFormatSign;
	/** rules */
	Policy policy;

    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                @Override
                public DocumentVO createFromParcel(Parcel in) {
                    return new DocumentVO( in);
                }

                @Override
                public DocumentVO[] newArray(int size) {
                    return new DocumentVO[size];
                }
            };

	public DocumentVO(String filename, byte[] dataToSign, TypeFile typeFile, TypeFormatSign typeFormatSign, TypeSign typeSign) {
		this.filename = filename;
		this.dataToSign = dataToSign;
		this.typeFile = typeFile;
		this.policy = new Policy(typeFormatSign, typeSign);
	}

    /**
     * Leaves policy null; a later setPolicy or setTypeFormatSign supplies it.
     */
    public DocumentVO(String filename, byte[] dataToSign, TypeFile typeFile) {
        this.filename = filename;
        this.dataToSign = dataToSign;
        this.typeFile = typeFile;
    }

    public DocumentVO(String filename, byte[] dataToSign, TypeFile typeFile, Policy policy) {
        this.filename = filename;
        this.dataToSign = dataToSign;
        this.typeFile = typeFile;
        this.policy = policy;
    }

	public byte[] getDataToSign() {
		return dataToSign;
	}

	public String getFilename() {
		return filename;
	}

    public Policy getPolicy() {
        return policy;
    }

    public TypeFile getTypeFile() {
        return typeFile;
    }

    @Deprecated
	public TypeFormatSign getTypeFormatSign() {
		return typeFormatSign;
	}

	public void setDataToSign(byte[] dataToSign) {
		this.dataToSign = dataToSign;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

    public void setPolicy(Policy policy) {
        this.policy = policy;
    }

    public void setTypeFile(TypeFile typeFile) {
        this.typeFile = typeFile;
    }

    @Deprecated
	public void setTypeFormatSign(TypeFormatSign typeFormatSign) {
        this.typeFormatSign = typeFormatSign;

        // With no policy yet, one is created with ENVELOPED as its sign type; an existing policy
        // keeps its sign type and only its format changes.
        if(this.policy == null){
            this.policy = new Policy(typeFormatSign, TypeSign.ENVELOPED);
        }else{
            this.policy.setTypeFormatSign(typeFormatSign);
        }
	}

	@Override
	public String toString() {
		// dataToSign is printed as the array's identity string, not its bytes.
		return "DocumentVO: " + "\n\t" + "fileName:" + filename + "\n\t" + "typeFile:" + this.typeFile + "\n\t" + "dataToSign:" + this.dataToSign + "\n\t" + "Policy:"
				+ policy;
	}

    /** PARCELABLE IMPLEMENTATION RELATED  **/

	public DocumentVO(Parcel in) {
		// Reads follow writeToParcel exactly (name, bytes, file type, format, policy); any change
		// in order shifts every later value.
		this.filename = in.readString();
		this.dataToSign = in.createByteArray();
		this.typeFile = in.readParcelable(TypeFile.class.getClassLoader());
		// TypeFormatSign is restored from its ordinal, so reordering its constants changes what
		// earlier parcels decode to.
		this.typeFormatSign = in.readParcelable(TypeFormatSign.class.getClassLoader());
        // The policy is stored through Java serialization rather than as a Parcelable, so it comes
        // back as a new object that must be cast to Policy.
        this.policy = (Policy) in.readSerializable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.filename);
		dest.writeByteArray(this.dataToSign);
		dest.writeParcelable(this.typeFile, flags);
		dest.writeParcelable(this.typeFormatSign, flags);
        dest.writeSerializable(this.policy);
	}
}
