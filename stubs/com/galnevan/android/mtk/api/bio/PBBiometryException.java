// Stand-in for the fingerprint reader's SDK (a device): not the vendor's code.
package com.galnevan.android.mtk.api.bio;

public class PBBiometryException extends Exception {

	public static final int ERROR_NO_READER = 1;
	public static final int ERROR_CANCELLED = 2;
	public static final int ERROR_CAPTURE_FAILED = 12;

	private final int biometryError;

	public PBBiometryException(int biometryError, String message) {
		super(message);
		this.biometryError = biometryError;
	}

	public int getBiometryError() {
		return biometryError;
	}
}
