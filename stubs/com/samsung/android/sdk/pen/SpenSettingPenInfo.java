// Stand-in for the Samsung Pen SDK (com.samsung.android.sdk.pen.SpenSettingPenInfo), written from
// its callers: the pen's color and size used by SpenSimpleSurfaceView to draw.
package com.samsung.android.sdk.pen;

import android.graphics.Color;

public class SpenSettingPenInfo {

    public int color = Color.BLACK;

    public float size = 3f;
}
