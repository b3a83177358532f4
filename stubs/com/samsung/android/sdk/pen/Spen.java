// Stand-in for the Samsung Pen SDK (com.samsung.android.sdk.pen.Spen), written from its callers: the
// pen package entry point. No device here carries the vendor's pen engine, so initialize() says the
// device is not supported unless setDeviceSupported(true) was called (then every feature is on).
package com.samsung.android.sdk.pen;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spen {

    private static boolean deviceSupported;

    private boolean initialized;

    public static void setDeviceSupported(boolean supported) {
        deviceSupported = supported;
    }

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!deviceSupported) {
            throw new SsdkUnsupportedException("Pen engine not available on this device",
                    SsdkUnsupportedException.DEVICE_NOT_SUPPORTED);
        }
        initialized = true;
    }

    public boolean isFeatureEnabled(int feature) {
        return initialized;
    }
}
