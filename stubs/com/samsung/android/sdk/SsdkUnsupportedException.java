// Stand-in for the Samsung Pen SDK (com.samsung.android.sdk), written from its callers: the
// exception Spen.initialize throws when the device or the installed SDK cannot run the pen engine.
// getType() gives the reason: 0 and 1 not supported, 2 to install, 3 to update, 4 update recommended.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    public static final int DEVICE_NOT_SUPPORTED = 1;

    private final int type;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
