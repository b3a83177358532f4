/*
 * Runs the fingerprint activity under Robolectric with native graphics, so pixels set on a bitmap
 * read back as set. Each test first sets the finger image and any queued alerts on PBBiometry,
 * then starts the screen, because the capture reads them once it runs. await polls, idling the
 * main looper between checks, until the capture has ended in a result or an error text. The last
 * test drives the lifecycle directly and checks which receiver is left on the application.
 */
package com.talvivan.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.galnevan.android.mtk.api.bio.PBBiometry;
import com.galnevan.android.mtk.api.bio.PBBiometryGUI.PBEvent;
import com.talvivan.lib.R;
import com.talvivan.lib.fingerprint.TactivoAccesoryListener;
import com.talvivan.lib.fingerprint.TactivoDialog;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import talvivan.mobile.AppHost;

/** The fingerprint screen started by an explicit intent, with the reader stand-in's finger image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TactivoFingerprintActivityTest {

    /**
     * The application context builds the explicit intent and resolves the expected strings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A 6x2 finger: black on the left half, white on the right. */
    private static Bitmap finger() {
        // With 6x2 pixels the template is 8 header bytes (two ints) followed by 12 one-byte
        // pixels.
        Bitmap finger = Bitmap.createBitmap(6, 2, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 6; x++)
            for (int y = 0; y < 2; y++)
                finger.setPixel(x, y, x < 3 ? Color.BLACK : Color.WHITE);
        return finger;
    }

    /**
     * Explicit intent carrying the help text extra the screen shows while it waits for the finger.
     */
    private Intent intent() {
        return new Intent(context, TactivoFingerprintActivity.class)
                .putExtra(TactivoFingerprintActivity.EXTRAS_HELP_TEXT, "Pasa el índice derecho");
    }

    private Activity start() {
        return AppHost.start(intent());
    }

    /**
     * Polls at most 100 times with 100 ms sleeps, about 10 s, idling the looper each time; the
     * last idle and assert make a condition that never turns true fail the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppHost.idle();
            Thread.sleep(100);
        }
        AppHost.idle();
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void captureReturnsTheTemplateAndTheBitmap() throws Exception {
        PBBiometry.setFingerImage(finger());
        Activity activity = start();
        // The capture ends asynchronously, so the result code is polled instead of read right
        // after start.
        await(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);

        Intent result = shadowOf(activity).getResultIntent();
        // ByteBuffer reads big-endian: width 6, then height 2, then 12 pixel bytes. Pixels run row
        // by row: offset 8 is x=0 (black, 0) and offset 8+5 is x=5 of the first row (white, 255).
        // Read column by column, offset 5 would be x=2 and black, so the check also fixes the
        // order.
        ByteBuffer template = ByteBuffer.wrap(Base64.decodeBase64(result.getStringExtra("template")));
        assertEquals(6, template.getInt());
        assertEquals(2, template.getInt());
        assertEquals(6 * 2, template.remaining());
        assertEquals(0, template.get(8) & 0xff);
        assertEquals(255, template.get(8 + 5) & 0xff);
        Bitmap bitmap = result.getParcelableExtra("bitmap");
        assertEquals(6, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
    }

    @Test
    public void badQualityShowsItsMessage() throws Exception {
        PBBiometry.setFingerImage(finger());
        // Alerts are queued before the screen starts so the capture meets them in place of a clean
        // read.
        PBBiometry.queueAlerts(PBEvent.PBEventAlertQualityTooBad, PBEvent.PBEventAlertQualityTooBad,
                PBEvent.PBEventAlertQualityTooBad);
        Activity activity = start();
        TextView detectionError = activity.findViewById(R.id.detection_error);
        // Waits until the screen writes its own capture error under the finger area.
        await(() -> detectionError.getText().length() > 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TactivoDialog);
        assertEquals(context.getString(R.string.tactivo_low_quality),
                ((TextView) dialog.findViewById(R.id.errorText)).getText().toString());
        assertEquals(context.getString(R.string.tactivo_capture_ko), detectionError.getText().toString());
        // The bad-quality path must not finish with RESULT_OK.
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void stoppingTheScreenUnregistersTheReaderListener() {
        // The activity is taken through setup, pause and stop; afterwards no receiver for
        // DEVICE_ATTACHED may remain registered.
        Robolectric.buildActivity(TactivoFingerprintActivity.class, intent()).setup().pause().stop();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(TactivoAccesoryListener.DEVICE_ATTACHED)));
    }
}
