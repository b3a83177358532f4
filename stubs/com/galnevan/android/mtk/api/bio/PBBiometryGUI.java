// Stand-in for the fingerprint reader's SDK (a device): not the vendor's code.
package com.galnevan.android.mtk.api.bio;

import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryImage;

/**
 * What an enrolment shows while it runs. Called on the enrolling thread.
 */
public interface PBBiometryGUI {

	enum PBEvent {
		PBEventPromptSwipeFinger,
		PBEventAlertImageCaptured,
		PBEventAlertSwipeTooFast,
		PBEventAlertQualityTooBad,
		PBEventAlertAreaTooSmall
	}

	void displayEvent(PBEvent event, PBBiometryFinger finger) throws PBBiometryException;

	void displayImage(PBBiometryImage image) throws PBBiometryException;

	void displayChosenImage(PBBiometryImage image) throws PBBiometryException;

	void displayQuality(int value1, int value2, int value3, int value4) throws PBBiometryException;
}
