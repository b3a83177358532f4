// Stand-in for the fingerprint reader's SDK (a device): not the vendor's code.
package com.galnevan.android.mtk.api;

/**
 * Told whether the connection to the reader's service came up.
 */
public interface PBInitializedCallback {

	void initialized();

	void initializationFailed();

	void uninitialized();
}
