// Stand-in for the fingerprint reader's SDK (a device): not the vendor's code.
package com.galnevan.android.mtk.biometrics;

public class PBBiometryFinger {

	public enum PBFingerPosition {
		PBFingerPositionRightIndex
	}

	private final PBFingerPosition position;
	private final PBBiometryUser user;

	public PBBiometryFinger(PBFingerPosition position, PBBiometryUser user) {
		this.position = position;
		this.user = user;
	}

	public PBFingerPosition getPosition() {
		return position;
	}

	public PBBiometryUser getUser() {
		return user;
	}
}
