/*
 * Checks behaviour the operation screens share, using CertSignActivity opened from a sign link.
 * signScreen builds that screen with optional extra query text, and dialogMessage returns the text
 * of the latest dialog after checking that it is showing. The tests cover several cases: the
 * Builder's intent carries the link, sendFail shows the dialog text and sets the result code for
 * each error code, and a denied permission shows a toast while a granted one does not. A further
 * case covers sendSuccess with finishWith=message, which moves to SuccessActivity in a cleared
 * task.
 */
package com.talvivan.app.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.talvivan.app.TalvivanAppToAppActivity;
import com.talvivan.lib.util.exceptions.GenericException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import javax.net.ssl.SSLPeerUnverifiedException;

import talvivan.mobile.AppHost;
import talvivan.mobile.R;

/** What every screen shares: error dialogs, toasts, the progress dialog, permission answers, the end of an operation. */
@RunWith(RobolectricTestRunner.class)
public class GenericActivityTest {

    static CertSignActivity signScreen(String extra) {
        // extra is appended to the query as it is, so callers include its leading ampersand, e.g.
        // "&finishWith=message".
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("talvivan://?op=sign&urlTalvivan=http://127.0.0.1:9/sv&idDocuments=D1&apiKey=key&apiPass=pass" + extra))
                .setClass(RuntimeEnvironment.getApplication(), TalvivanAppToAppActivity.class);
        // The cast holds because a sign link with immersive mode off is routed to
        // CertSignActivity, and AppHost.start returns that screen.
        return (CertSignActivity) AppHost.start(link);
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The text is read from the dialog_content view of the latest dialog, so each check sees
        // the dialog from the most recent sendFail.
        return ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString();
    }

    @Test
    public void theBuilderOpensTheScreenItNamesWithTheLink() {
        Intent intent = new GenericActivity.Builder().scheme(Uri.parse("talvivan://?op=sign&urlTalvivan=http://127.0.0.1:9/sv&idDocuments=D1"))
                .build(RuntimeEnvironment.getApplication(), CertSignActivity.class);
        CertSignActivity screen = (CertSignActivity) AppHost.start(intent);
        // params is filled from the link the Builder put on the intent, so the D1 from its query
        // comes back.
        assertEquals("D1", screen.params.getIdDocuments());
    }

    @Test
    public void sendFailShowsTheMessageOfTheErrorCode() {
        CertSignActivity screen = signScreen("");
        // Each pair is an error code and the text the dialog must show: codes 108, 0 and 1 map to
        // string resources, while 1000 and 999 show the message passed in.
        Object[][] cases = {{108, R.string.errorCertificate}, {0, R.string.globalconnectError}, {1, R.string.globalError1},
                {1000, "server said"}, {999, "server said"}};
        for (Object[] c : cases) {
            screen.sendFail((Integer) c[0], "server said");
            // The same screen is reused for every code, so each round idles the looper before
            // reading the newest dialog.
            AppHost.idle();
            // Integers in the table are resource ids resolved on the screen; strings are compared
            // as they are.
            String expected = c[1] instanceof Integer ? screen.getString((Integer) c[1]) : (String) c[1];
            assertEquals("code " + c[0], expected, dialogMessage());
            // sendFail also sets the code as the activity's result code, e.g. 108 for the
            // certificate error.
            assertEquals((int) (Integer) c[0], shadowOf(screen).getResultCode());
        }
        // Code 1000 shows the server message above, but when the cause is
        // SSLPeerUnverifiedException the ssl_peer_unverified string is shown instead.
        screen.sendFail(new GenericException(1000, "peer", new SSLPeerUnverifiedException("peer")));
        AppHost.idle();
        assertEquals(screen.getString(R.string.ssl_peer_unverified), dialogMessage());
    }

    @Test
    public void aDeniedPermissionIsToldAGrantedOneIsNot() {
        CertSignActivity screen = signScreen("");
        screen.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.idle();
        // No toast has been shown in this test yet, so a granted answer must leave the latest
        // toast null.
        assertNull(ShadowToast.getTextOfLatestToast());
        screen.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.idle();
        // Request code 1 and the storage permission match the granted call above; only the result
        // differs.
        assertEquals(screen.getString(R.string.permission_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishWithMessageEndsOnTheSuccessScreen() throws Exception {
        CertSignActivity screen = signScreen("&finishWith=message");
        screen.sendSuccess("talvivan-return://?op=sign&result=ok");
        AppHost.idle();
        Intent next = AppHost.next(screen);
        assertEquals(SuccessActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK means SuccessActivity replaces the task and is not stacked on
        // the sign screen.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The finish is checked only after the main looper clock has moved 100 ms, not right after
        // idling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(screen.isFinishing());

        SuccessActivity success = (SuccessActivity) AppHost.start(next);
        // The text AppHost.show returns for the success screen must include the success_message
        // string.
        assertTrue(AppHost.show(success, null).contains(success.getString(R.string.success_message)));
    }
}
