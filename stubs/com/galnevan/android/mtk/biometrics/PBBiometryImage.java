// Stand-in for the fingerprint reader's SDK (a device): not the vendor's code.
package com.galnevan.android.mtk.biometrics;

import android.graphics.Bitmap;

public class PBBiometryImage {

	private final Bitmap bitmap;

	public PBBiometryImage(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
