// Stand-in for the fingerprint reader's SDK (a device): not the vendor's code.
package com.galnevan.android.mtk.biometrics;

public class PBBiometryUser {

	private final int id;

	public PBBiometryUser(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
