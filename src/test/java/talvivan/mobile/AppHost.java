package talvivan.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's host under Robolectric: starts an activity as the system would, follows the activities the
 * app starts in turn (Robolectric only records them), lets the main looper idle, and shows the screen.
 */
public final class AppHost {

    /** Every activity that the last start brought up, in order. */
    public static final java.util.List<Activity> started = new java.util.ArrayList<>();

    private AppHost() {}

    /** Starts the intent's activity, then each activity of this app that it starts, and returns the one in front. */
    public static Activity start(Intent intent) {
        Activity front = null;
        started.clear();
        // A device lists its features (Robolectric lists none and answers null).
        android.content.pm.FeatureInfo touchscreen = new android.content.pm.FeatureInfo();
        touchscreen.name = android.content.pm.PackageManager.FEATURE_TOUCHSCREEN;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(touchscreen);
        while (intent != null && intent.getComponent() != null
                && intent.getComponent().getPackageName().equals(BuildConfig.APPLICATION_ID)) {
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                front = Robolectric.buildActivity(type, intent).setup().get();
                started.add(front);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            idle();
            intent = next(front);
        }
        return front;
    }

    /** The activity that the app started last and that Robolectric only recorded, or null. */
    public static Intent next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent != null && intent.getComponent() == null) {
            android.content.pm.ResolveInfo info = from.getPackageManager().resolveActivity(intent, 0);
            if (info != null && BuildConfig.APPLICATION_ID.equals(info.activityInfo.packageName))
                intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        return intent;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run (some screens delay steps) and the app's background work, until the value appears (at most 20 s). */
    public static <T> T waitFor(java.util.function.Supplier<T> value) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            T t = value.get();
            if (t != null) return t;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("nothing came within 20 s");
    }

    /** The activity's fragment of that type once its view exists, or null. */
    public static <F extends androidx.fragment.app.Fragment> F fragment(Activity activity, Class<F> type) {
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        return null;
    }

    /** Prints the view tree of the activity (and of its latest dialog) and writes a PNG of it. */
    public static String show(Activity activity, File png) throws Exception {
        StringBuilder out = new StringBuilder(activity.getClass().getName()).append('\n');
        View root = activity.getWindow().getDecorView();
        dump(root, "  ", out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            dump(dialog.getWindow().getDecorView(), "  ", out);
        }
        if (png != null && root.getWidth() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream file = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
            }
        }
        return out.toString();
    }

    private static void dump(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (view.getId() > 0) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                id = Integer.toHexString(view.getId());
            }
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (!id.isEmpty()) out.append(" #").append(id);
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(" \"").append(((TextView) view).getText()).append('"');
        out.append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                dump(((ViewGroup) view).getChildAt(i), indent + "  ", out);
    }
}
