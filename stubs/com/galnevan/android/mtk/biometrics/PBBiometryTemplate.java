// Stand-in for the fingerprint reader's SDK (a device): not the vendor's code.
package com.galnevan.android.mtk.biometrics;

public class PBBiometryTemplate {

	private final byte[] data;

	public PBBiometryTemplate(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
