/*
 * Runs immersive-mode operations against a SignatureService started fresh for each test. setUp
 * turns the ImmersiveMode preference on, resets the saved certificate folder, writes person.p12
 * with password secret into Downloads and grants location. open routes a link with
 * returnScheme=caller to ImmersiveActivity_. withP12 picks that file in the
 * ImmersiveDialogFragment, types the password and returns the data of the next started activity,
 * which the sign and auth tests check against the service. The other tests check that the dialog
 * buttons fit a 320 dp screen, that a recreate keeps the handwritten sign screen, and a full sign
 * by hand.
 */
package com.talvivan.app.views;

import static talvivan.mobile.AppHost.fragment;
import static talvivan.mobile.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talvivan.app.TalvivanAppToAppActivity;
import com.talvivan.app.utils.AppPreferences;
import com.talvivan.app.views.dialogs.DigitalizedSignFragment;
import com.talvivan.app.views.dialogs.ImmersiveDialogFragment;
import com.talvivan.digitalized_android.CanvasManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;

import standin.SignatureService;
import talvivan.mobile.AppHost;
import talvivan.mobile.R;

/** With the ImmersiveMode setting on, a link opens its one dialog and completes against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class ImmersiveModeTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own service from setUp and
     * tearDown stops that same one.
     */
    final Application app = RuntimeEnvironment.getApplication();
    SignatureService service;

    @Before
    public void setUp() throws Exception {
        service = new SignatureService(0, "key", "pass").start();
        // D1 is the only document the links name.
        service.addDocument("D1", "doc.pdf", "%PDF-1.4 doc".getBytes(StandardCharsets.UTF_8));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ImmersiveMode", true).commit();
        // The saved certificate folder is reset with null before the file is written into public
        // Downloads, where the dialog then lists it as "person".
        AppPreferences.getInstance(app).saveCertFolder(null);
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        folder.mkdirs();
        // writeP12 from P12OperationsTest creates the file with password secret, the password
        // withP12 types.
        P12OperationsTest.writeP12(new File(folder, "person.p12"), "secret");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private Activity open(String op) {
        Uri link = Uri.parse("talvivan://?op=" + op + "&urlTalvivan=http://127.0.0.1:" + service.getPort()
                + "/sv&idDocuments=D1&apiKey=key&apiPass=pass&returnScheme=caller");
        Activity activity = AppHost.start(new Intent(Intent.ACTION_VIEW, link).setClass(app, TalvivanAppToAppActivity.class));
        // With the preference on, every op must land on ImmersiveActivity_ rather than its own
        // screen.
        assertEquals(ImmersiveActivity_.class, activity.getClass());
        return activity;
    }

    /** Picks the P12 file among the dialog's choices, types its password and continues; returns where the app sent the person. */
    private String withP12(Activity activity) {
        // The lambda yields null until the dialog fragment exists, and waitFor's result is then
        // used as non-null.
        View view = waitFor(() -> fragment(activity, ImmersiveDialogFragment.class)).getView();
        p12Choice(view).performClick();
        ((EditText) view.findViewById(R.id.pinText)).setText("secret");
        view.findViewById(R.id.dialog_continue).performClick();
        // The next started activity is the return to the caller, and its data URI is what the
        // tests inspect.
        return waitFor(() -> shadowOf(app).getNextStartedActivity()).getDataString();
    }

    private static View p12Choice(View dialog) {
        RadioGroup group = dialog.findViewById(R.id.groupCertificate);
        // The lambda scans the radio group afresh on each try and yields null until a child reads
        // "person", the name of the file written in setUp.
        return waitFor(() -> {
            for (int i = 0; i < group.getChildCount(); i++)
                if ("person".equals(((TextView) group.getChildAt(i)).getText().toString())) return group.getChildAt(i);
            return null;
        });
    }

    /** On a 320 dp screen each shown button of the row of this one keeps its whole label on one or two lines. */
    private static void assertLabelsFit(View button) {
        // Idling first lets layout catch up with the last change before lines and widths are
        // measured.
        AppHost.idle();
        ViewGroup row = (ViewGroup) button.getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            Button b = (Button) row.getChildAt(i);
            // Hidden buttons are skipped; each visible one must use at most two lines and end
            // within the row's width, and its last line must end at the text length, so no part of
            // the label is cut off.
            if (b.getVisibility() == View.VISIBLE)
                assertTrue(b.getText() + ": " + b.getLineCount() + " lines", b.getLineCount() <= 2 && b.getRight() <= row.getWidth()
                        && b.getLayout().getLineEnd(b.getLineCount() - 1) == b.getText().length());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w320dp-h640dp")
    public void dialogButtonsShareTheRow() {
        View view = waitFor(() -> fragment(open("sign"), ImmersiveDialogFragment.class)).getView();
        View choice = p12Choice(view);
        // The row is checked through dialog_docu before a certificate is chosen and through
        // dialog_continue after.
        assertLabelsFit(view.findViewById(R.id.dialog_docu));
        choice.performClick();
        assertLabelsFit(view.findViewById(R.id.dialog_continue));
    }

    @Test
    public void signsWithAP12File() {
        String back = withP12(open("sign"));
        SignatureService.Session session = service.lastSession();
        // Exactly one document, D1, was verified.
        assertEquals(1, session.verified.size());
        // The caller URI must carry the service's idSign and op=sign.
        assertTrue(back, back.startsWith("caller://?") && back.contains("idSign=" + session.idSign) && back.contains("op=sign"));
    }

    @Test
    public void authenticatesWithAP12File() {
        String back = withP12(open("auth"));
        // Authentication returns op=auth and numberUserId in the caller URI, where signing returns
        // an idSign.
        assertTrue(back, back.startsWith("caller://?") && back.contains("op=auth") && back.contains("numberUserId=12345678Z"));
    }

    @Test
    public void aRotationKeepsTheHandwrittenSignScreen() {
        Activity activity = open("pen");
        waitFor(() -> fragment(activity, DigitalizedSignFragment.class));
        // recreate plays the part of a rotation; afterwards no new activity may have been started
        // and the activity must still be running.
        activity.recreate();
        AppHost.idle();
        assertNull(AppHost.next(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w320dp-h640dp")
    public void signsByHand() {
        Activity activity = open("pen");
        DigitalizedSignFragment dialog = waitFor(() -> fragment(activity, DigitalizedSignFragment.class));
        // Tapping is not needed here: with immersive mode the handwritten dialog and its canvas
        // open by themselves.
        View canvas = waitFor(() -> CanvasManager.getInstance().getCanvasView()); // the canvas starts delayed
        // The same three-event stroke as in HandwrittenSignTest: down (10,20), move (30,40), up
        // (50,45).
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_DOWN, 10, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 1010, MotionEvent.ACTION_MOVE, 30, 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 1020, MotionEvent.ACTION_UP, 50, 45, 0));
        // The confirm button's row must fit the 320 dp screen before the button is pressed.
        assertLabelsFit(dialog.getView().findViewById(R.id.confirmSignButton));
        dialog.getView().findViewById(R.id.confirmSignButton).performClick();
        String back = waitFor(() -> shadowOf(app).getNextStartedActivity()).getDataString();
        // The service records op pen for D1, and its idSign must come back in the caller URI.
        assertEquals("pen", service.lastSession().verified.get("D1"));
        assertTrue(back, back.startsWith("caller://?") && back.contains("idSign=" + service.lastSession().idSign));
    }
}
