// Stand-in for the fingerprint reader's SDK (a device): not the vendor's code.
package com.galnevan.android.mtk.biometrics;

/**
 * Enrolment settings; the callers use the defaults.
 */
public class PBBiometryEnrollConfig {
}
