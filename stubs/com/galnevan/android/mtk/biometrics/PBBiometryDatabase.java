// Stand-in for the fingerprint reader's SDK (a device): not the vendor's code.
package com.galnevan.android.mtk.biometrics;

/**
 * Where an enrolment saves the template of a finger.
 */
public interface PBBiometryDatabase {

	void saveTemplate(PBBiometryFinger finger, PBBiometryTemplate template);
}
