package talvivan.mobile;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.talvivan.app.TalvivanAppToAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: starts the manifest's launcher activity, or, with -Dlink=..., the
 * app-to-app activity with a VIEW intent for that link; prints the screen in front and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.content.Context context = ApplicationProvider.getApplicationContext();
        String link = System.getProperty("link", "");
        Intent intent;
        if (link.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(context, TalvivanAppToAppActivity.class);
        }
        Activity front = AppHost.start(intent);
        assertNotNull(front);
        System.out.println(AppHost.show(front, new File("target/screen.png")));
    }
}
