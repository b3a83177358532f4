package talvivan.mobile;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;


import com.talvivan.app.TalvivanAppToAppActivity;

import org.junit.Test;
import standin.SignatureService;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: starts the manifest's launcher activity, or, with -Dlink=..., the
 * app-to-app activity with a VIEW intent for that link and the stand-in service (-Dservice="port appKey appPass [id=]file..."); prints the screen in front and writes target/screen.png.
 * With -Dcard=cc or -Dcard=dnie the bonded Bluetooth reader holds that card; with -Dspen=true the device has an S Pen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        String link = System.getProperty("link", "");
        Intent intent;
        if (!System.getProperty("card", "").isEmpty()) {
            BluetoothReaderHost.pair(null);
            standin.CardReader.insert(System.getProperty("card"));
        }
        if (Boolean.getBoolean("spen")) { // a device with an S Pen: the pen canvas draws the handwritten signature
            com.samsung.android.sdk.pen.Spen.setDeviceSupported(true);
            org.robolectric.shadows.ShadowBuild.setModel("SM-N960F");
        }
        if (link.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            SignatureService.main(System.getProperty("service", "8090 key pass").split(" "));
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(context, TalvivanAppToAppActivity.class);
        }
        Activity front = AppHost.start(intent);
        assertNotNull(front);
        for (Activity activity : AppHost.started)
            System.out.println(AppHost.show(activity, activity == front ? new File("target/screen.png") : null));
    }
}
