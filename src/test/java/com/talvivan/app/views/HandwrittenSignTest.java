/*
 * Tests the handwritten signature for op=pen and op=biometric end to end, then the parts it relies
 * on. One SignatureService is created with port 0 and started for the whole class, holding
 * document D1, and it receives what the app sends. open routes a link to DigitSignActivity.
 * drawAndConfirm taps sign_digit, sends a three-event stroke to the canvas that CanvasManager
 * holds and confirms. waitForSign then polls until the service has strokes and the app has started
 * its return activity. The other tests use DefaultSignatureCanvas and SpenSignatureCanvas
 * directly, the stroke JSON from DigitalizedUtil.pointsToJson, location lookup with location off,
 * and page placements from TalvivanApi.completeWithBitmaps.
 */
package com.talvivan.app.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.infomaniak.lib.pdfview.model.PdfBitmap;
import com.samsung.android.sdk.pen.Spen;
import com.talvivan.app.TalvivanAppToAppActivity;
import com.talvivan.app.views.dialogs.DigitalizedSignFragment;
import com.talvivan.digitalized_android.CanvasManager;
import com.talvivan.digitalized_android.DigitalizedUtil;
import com.talvivan.digitalized_android.canvas.basic.DefaultSignatureCanvas;
import com.talvivan.digitalized_android.canvas.spen.SpenSignatureCanvas;
import com.talvivan.digitalized_android.model.DigitalizedParams;
import com.talvivan.digitalized_android.model.PagePositions;
import com.talvivan.lib.api.v3.TalvivanApi;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.SignatureService;
import talvivan.mobile.AppHost;
import talvivan.mobile.R;

/**
 * The handwritten signature (op=pen, op=biometric): from the link through the signature dialog's canvas
 * (the plain one, and the S Pen one on a device with an S Pen) to the stand-in service, then the rules it
 * rests on: the stroke JSON and the page placements.
 */
@RunWith(RobolectricTestRunner.class)
public class HandwrittenSignTest {

    static SignatureService service;

    @BeforeClass
    public static void startService() throws Exception {
        // The key and pass given here match the apiKey and apiPass in every link, and the port is
        // read back with getPort when the links are built.
        service = new SignatureService(0, "key", "pass").start();
        // D1 is the only document, and every link names it in idDocuments.
        service.addDocument("D1", "doc.pdf", "%PDF-1.4 doc".getBytes());
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    /**
     * extra goes after the fixed parameters, e.g. "&returnScheme=caller"; with no return scheme
     * the person is sent to the service's web page, as penFromLinkToService checks.
     */
    static String link(String op, String extra) {
        return "talvivan://?op=" + op + "&urlTalvivan=http://127.0.0.1:" + service.getPort()
                + "/sv&idDocuments=D1&apiKey=key&apiPass=pass" + extra;
    }

    static Activity open(String op, String extra) {
        Application app = RuntimeEnvironment.getApplication();
        // Location permission is granted before the link starts, and penFromLinkToService expects
        // a location in the data sent.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link(op, extra)))
                .setClass(app, TalvivanAppToAppActivity.class));
        // With immersive mode off, both pen and biometric must route to DigitSignActivity.
        assertTrue(activity instanceof DigitSignActivity);
        return activity;
    }

    static MotionEvent event(long time, int action, float x, float y) {
        // Down time 0 and the given event time; only event times differ between events, and the
        // stroke JSON counts its t values from them.
        return MotionEvent.obtain(0, time, action, x, y, 0);
    }

    static MotionEvent event(long time, int action, float x, float y, int tool) {
        // The long obtain form is needed to set the pointer's tool type, which the short one
        // cannot; pressure is fixed at 1.
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.toolType = tool;
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        at.x = x;
        at.y = y;
        at.pressure = 1;
        // After the coords come meta and button state 0, x and y precision 1, device id 0, edge
        // flags 0, a stylus source and flags 0.
        return MotionEvent.obtain(0, time, action, 1, new MotionEvent.PointerProperties[] {pointer},
                new MotionEvent.PointerCoords[] {at}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS, 0);
    }

    static SignatureService.Session drawAndConfirm(Activity activity) throws Exception {
        // Only the S Pen test passes TOOL_TYPE_STYLUS; the plain-canvas flows use this default.
        return drawAndConfirm(activity, MotionEvent.TOOL_TYPE_UNKNOWN);
    }

    /** Taps sign_digit, draws a stroke with MotionEvents of the tool on the dialog's canvas and confirms. */
    static SignatureService.Session drawAndConfirm(Activity activity, int tool) throws Exception {
        activity.findViewById(R.id.sign_digit).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the canvas starts delayed
        DigitalizedSignFragment dialog = null;
        // The last DigitalizedSignFragment among the activity's fragments is the dialog whose
        // confirm button is clicked below.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (f instanceof DigitalizedSignFragment) dialog = (DigitalizedSignFragment) f;
        // The canvas view comes from the CanvasManager singleton, not from the dialog's view tree.
        View canvas = CanvasManager.getInstance().getCanvasView();
        // Down at (10,20), move to (30,40), up at (50,45), 10 ms apart; the tests below read their
        // first recorded point from these.
        canvas.dispatchTouchEvent(event(1000, MotionEvent.ACTION_DOWN, 10, 20, tool));
        canvas.dispatchTouchEvent(event(1010, MotionEvent.ACTION_MOVE, 30, 40, tool));
        canvas.dispatchTouchEvent(event(1020, MotionEvent.ACTION_UP, 50, 45, tool));
        dialog.getView().findViewById(R.id.confirmSignButton).performClick();
        return waitForSign();
    }

    /** The service's record once the sign has ended and the app has sent the person back. */
    static SignatureService.Session waitForSign() throws Exception {
        // Polls up to 200 times with 100 ms sleeps, about 20 seconds, idling the main looper each
        // round so the app's work can go on between checks.
        for (int i = 0; i < 200; i++) {
            AppHost.idle();
            SignatureService.Session s = service.lastSession();
            // A session alone does not end the loop: its strokes and a started return activity are
            // needed too, so a session recorded before the strokes keeps it polling.
            if (s != null && s.strokes != null && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null)
                return s;
            Thread.sleep(100);
        }
        // fail throws, so the return after it is never reached and only satisfies the compiler.
        fail("the signature did not reach the service");
        return null;
    }

    static JsonArray strokes(String json) {
        // The strokes sit under data.strokes in the JSON the app sent.
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("strokes");
    }

    @Test
    public void penFromLinkToService() throws Exception {
        // A GPS fix at 37.4, -5.9 is simulated before the link is opened, so the locationData sent
        // can be checked for the latitude.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.4);
        here.setLongitude(-5.9);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        SignatureService.Session s = drawAndConfirm(open("pen", "&biometricSignatureTitle=Contract"));

        // The service has recorded op pen for D1.
        assertEquals("pen", s.verified.get("D1"));
        JsonObject first = strokes(s.strokes).get(0).getAsJsonObject().getAsJsonArray("points").get(0).getAsJsonObject();
        // The first recorded point is the down at (10,20) that drawAndConfirm sent first.
        assertEquals(10.0, first.get("x").getAsDouble(), 0);
        assertEquals(20.0, first.get("y").getAsDouble(), 0);
        assertNotNull(s.signImage);
        assertTrue(s.handwritten.get("locationData").contains("37.4"));
        // The title comes from biometricSignatureTitle=Contract in the link.
        assertEquals("Contract", s.handwritten.get("biometricSignatureTitle"));
        assertEquals("1.0", s.handwritten.get("pressureMaxValue")); // from the canvas
        assertFalse(s.handwritten.containsKey("firmas")); // positioning off: the fixed position
        // no return scheme: the service's web page is opened
        String back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
        // The web page lies under /firma/ of the link's urlTalvivan, with result=ok.
        assertTrue(back, back.startsWith("http://127.0.0.1:" + service.getPort() + "/sv/firma/") && back.contains("result=ok"));
    }

    @Test
    public void sPenDeviceDrawsOnItsSurface() throws Exception {
        // S Pen support and the model are set before the link is opened; the finally block turns
        // support off again so later tests in this JVM get the plain canvas.
        Spen.setDeviceSupported(true);
        ShadowBuild.setModel("SM-N960F");
        try {
            SignatureService.Session s = drawAndConfirm(open("pen", "&returnScheme=caller"), MotionEvent.TOOL_TYPE_STYLUS);
            assertEquals("pen", s.verified.get("D1"));
            // the S Pen canvas records a stylus stroke from its first pressed move, as the S Pen
            JsonObject point = strokes(s.strokes).get(0).getAsJsonObject().getAsJsonArray("points").get(0).getAsJsonObject();
            // (30,40) is the move, the second event drawAndConfirm sends; the down at (10,20)
            // leaves no point on this canvas.
            assertEquals(30.0, point.get("x").getAsDouble(), 0);
            assertEquals(40.0, point.get("y").getAsDouble(), 0);
            // penType is SPEN for this canvas, where the plain canvas reports FINGER or STYLUS in
            // strokeJson.
            assertEquals("SPEN", JsonParser.parseString(s.strokes).getAsJsonObject().getAsJsonObject("device").get("penType").getAsString());
        } finally {
            Spen.setDeviceSupported(false);
        }
    }

    @Test
    public void biometricFromLinkToService() throws Exception {
        SignatureService.Session s = drawAndConfirm(open("biometric", "&returnScheme=caller"));

        assertTrue(s.biometricHashes.containsKey("D1")); // requestHash answered first
        assertEquals("biometric", s.verified.get("D1"));
        // Two points, the down and the move; the up point is not recorded, as strokeJson also
        // shows.
        assertEquals(2, strokes(s.strokes).get(0).getAsJsonObject().getAsJsonArray("points").size());
        String back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
        assertTrue(back, back.startsWith("caller://?") && back.contains("idSign=" + s.idSign));
        // no fix came while the dialog was open: it waits for none once closed
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationWithAllProvidersOff() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission is granted but location is switched off, so the call runs with permission and
        // no enabled provider.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        new DigitalizedParams().updateLocationData(context, null); // no provider to ask: no fix, no error
    }

    @Test
    public void sPenStrokeThenTap() {
        Spen.setDeviceSupported(true);
        try {
            // A bare Activity hosts the canvas, so SpenSignatureCanvas runs without the sign
            // screen or its dialog.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            SpenSignatureCanvas canvas = new SpenSignatureCanvas();
            // attach must report success with S Pen support on before any touch is sent.
            assertTrue(canvas.attach(new FrameLayout(activity), activity, null));
            View view = canvas.getView();
            view.dispatchTouchEvent(event(1000, MotionEvent.ACTION_DOWN, 10, 20, MotionEvent.TOOL_TYPE_STYLUS));
            view.dispatchTouchEvent(event(1010, MotionEvent.ACTION_MOVE, 30, 40, MotionEvent.TOOL_TYPE_STYLUS));
            view.dispatchTouchEvent(event(1020, MotionEvent.ACTION_UP, 50, 45, MotionEvent.TOOL_TYPE_STYLUS));
            // a tap records no point, so it leaves the one stroke as it was
            view.dispatchTouchEvent(event(1100, MotionEvent.ACTION_DOWN, 60, 20, MotionEvent.TOOL_TYPE_STYLUS));
            view.dispatchTouchEvent(event(1110, MotionEvent.ACTION_UP, 60, 20, MotionEvent.TOOL_TYPE_STYLUS));
            // getSignatureData returns a JSON array with one entry per stroke.
            String data = canvas.getSignatureData();
            // One entry is left: the stroke from the down, move and up at 1000 to 1020 ms.
            assertEquals(data, 1, JsonParser.parseString(data).getAsJsonArray().size());
        } finally {
            Spen.setDeviceSupported(false);
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void strokeJson() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        // DefaultSignatureCanvas is attached to a detached frame, so its size comes only from the
        // explicit layout call.
        DefaultSignatureCanvas canvas = new DefaultSignatureCanvas();
        canvas.attach(frame, activity, null);
        canvas.clear(); // before the first layout
        View view = canvas.getView();
        // Gives the view a 200 by 100 size; signArea.size.width reads back 200.
        view.layout(0, 0, 200, 100);

        // two finished strokes and one left unfinished; the up point is not recorded
        view.dispatchTouchEvent(event(1000, MotionEvent.ACTION_DOWN, 1, 2));
        view.dispatchTouchEvent(event(1010, MotionEvent.ACTION_MOVE, 3, 4));
        view.dispatchTouchEvent(event(1020, MotionEvent.ACTION_UP, 5, 6));
        // Stroke two is a down at (7,8) followed by an up, so it keeps one point; stroke three,
        // from 1200 ms, never gets an up.
        view.dispatchTouchEvent(event(1100, MotionEvent.ACTION_DOWN, 7, 8));
        view.dispatchTouchEvent(event(1110, MotionEvent.ACTION_UP, 9, 9));
        view.dispatchTouchEvent(event(1200, MotionEvent.ACTION_DOWN, 11, 12));
        view.dispatchTouchEvent(event(1210, MotionEvent.ACTION_MOVE, 13, 14));

        // pointsToJson combines the canvas data and params into one object with data, signArea and
        // device sections.
        String json = DigitalizedUtil.pointsToJson(activity, canvas.getSignatureData(), canvas.getSignatureParams());
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonArray strokes = strokes(json);
        assertEquals(3, strokes.size());
        // Points per stroke: down and move, down only, down and move.
        int[] sizes = {2, 1, 2};
        for (int i = 0; i < 3; i++)
            assertEquals(sizes[i], strokes.get(i).getAsJsonObject().getAsJsonArray("points").size());
        // Stroke three's second point is the move at 1210 ms, so t = 1210 − 1000 = 210, counted
        // from the first down.
        JsonObject point = strokes.get(2).getAsJsonObject().getAsJsonArray("points").get(1).getAsJsonObject();
        assertEquals(13.0, point.get("x").getAsDouble(), 0);
        assertEquals(14.0, point.get("y").getAsDouble(), 0);
        assertEquals(210, point.get("t").getAsLong()); // ms since the first touch
        // s is 1 for points in contact, against 0 for the hover points below.
        assertEquals(1, point.get("s").getAsInt());
        assertEquals(200, root.getAsJsonObject("signArea").getAsJsonObject("size").get("width").getAsInt());
        assertEquals("FINGER", root.getAsJsonObject("device").get("penType").getAsString());
        // The xhdpi qualifier gives a 320 dpi screen, reported as the ppi string "320.0".
        assertEquals("320.0", root.getAsJsonObject("device").getAsJsonObject("specs").getAsJsonObject("screen").get("ppi").getAsString());

        // a stylus hovering in wipes the finger strokes; hover points are out of contact (s=0)
        MotionEvent.PointerProperties stylus = new MotionEvent.PointerProperties();
        stylus.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        at.x = 20;
        at.y = 30;
        // Hover enter then hover move, both at (20,30), sent through dispatchGenericMotionEvent
        // because hover events do not go through touch dispatch.
        for (int action : new int[] {MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_MOVE}) {
            MotionEvent hover = MotionEvent.obtain(0, 1300, action, 1, new MotionEvent.PointerProperties[] {stylus},
                    new MotionEvent.PointerCoords[] {at}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS, 0);
            view.dispatchGenericMotionEvent(hover);
        }
        json = DigitalizedUtil.pointsToJson(activity, canvas.getSignatureData(), canvas.getSignatureParams());
        strokes = strokes(json);
        // The three finger strokes are gone, and one stroke of hover points is left.
        assertEquals(1, strokes.size());
        assertEquals(0, strokes.get(0).getAsJsonObject().getAsJsonArray("points").get(0).getAsJsonObject().get("s").getAsInt());
        assertEquals("STYLUS", JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("device").get("penType").getAsString());

        // finishDrawing returns true while drawing is enabled and false once it has been turned
        // off.
        assertTrue(canvas.finishDrawing());
        canvas.setDrawingEnabled(false);
        assertFalse(canvas.finishDrawing());
    }

    @Test
    public void pagePlacementsGroupedPerPage() {
        Context context = RuntimeEnvironment.getApplication();
        // Each PdfBitmap is page, x, y: two placements on page 0 and one on page 2; null params
        // make completeWithBitmaps start from new params.
        DigitalizedParams params = TalvivanApi.completeWithBitmaps(context, null,
                Arrays.asList(new PdfBitmap(0, 1, 2), new PdfBitmap(2, 3, 4), new PdfBitmap(0, 5, 6)));
        List<PagePositions> pages = params.getPositions();
        // Grouped by page: page 0 holds two placements and page 2 holds one, so two groups.
        assertEquals(2, pages.size());
        for (PagePositions page : pages)
            assertEquals(page.getPage() == 0 ? 2 : 1, page.getPdfPositions().size());
        String json = PagePositions.toJSONArray(pages);
        // nPage is written one-based, so page 0 becomes "1" and page 2 becomes "3"; coordinates
        // are kept as given and every value is quoted as a string.
        assertTrue(json, json.contains("{\"nPage\" :\"1\",\"xCoord\" :\"5\",\"yCoord\" :\"6\"}")
                && json.contains("{\"nPage\" :\"3\",\"xCoord\" :\"3\",\"yCoord\" :\"4\"}"));
        // Params built from null get this default title.
        assertEquals("Biometric signature", params.getBiometricSignatureTitle());

        // placements already made are kept; none given leave the fixed position
        assertTrue(TalvivanApi.completeWithBitmaps(context, params, Collections.singletonList(new PdfBitmap(7, 0, 0))).getPositions() == pages);
        assertNull(TalvivanApi.completeWithBitmaps(context, new DigitalizedParams(), Collections.emptyList()).getPositions());
    }
}
