/*
 * Turns the ImmersiveMode preference on, opens a sign link on TalvivanAppToAppActivity and cancels
 * the dialog it shows. The immersive activity must then be finishing, and its next intent must
 * name ExitActivity and carry FLAG_ACTIVITY_NEW_TASK. Once that intent is started and the main
 * looper clock has moved 100 ms, ExitActivity must be finishing too.
 */
package com.talvivan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import talvivan.mobile.AppHost;
import talvivan.mobile.R;

/** Cancelling the immersive dialog leaves through ExitActivity, which closes the task. */
@RunWith(RobolectricTestRunner.class)
public class ExitActivityTest {

    @Test
    public void cancellingTheImmersiveDialogClosesTheTask() {
        // The preference is set before AppHost.start so the link is routed to the immersive screen
        // and not to an operation screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("ImmersiveMode", true).commit();
        Activity immersive = AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("talvivan://?op=sign&urlTalvivan=http://127.0.0.1:9/sv&idDocuments=D1"))
                .setClass(RuntimeEnvironment.getApplication(), TalvivanAppToAppActivity.class));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancelling is done through the dialog's own cancel button, taken from the latest dialog
        // Robolectric recorded.
        dialog.findViewById(R.id.dialog_cancel).performClick();
        AppHost.idle();
        assertTrue(immersive.isFinishing());

        // The intent is read from the immersive activity after it has finished, so ExitActivity is
        // reached only through this intent.
        Intent exit = AppHost.next(immersive);
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Activity exitActivity = AppHost.start(exit);
        // The main looper clock is moved 100 ms before isFinishing is checked, so delayed
        // main-thread work has run by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(exitActivity.isFinishing());
    }
}
