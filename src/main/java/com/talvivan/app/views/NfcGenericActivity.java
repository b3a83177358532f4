package com.talvivan.app.views;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;

/**
 * Base de las pantallas que leen una tarjeta por NFC: mientras la pantalla está delante recibe
 * las etiquetas (foreground dispatch) y las entrega a tagDiscovered.
 */
public abstract class NfcGenericActivity extends GenericActivity {

    /**
     * Last tag discovered, and the CAN entered for it.
     */
    protected Tag tagFromIntent;
    protected String canNumber;

    public abstract void tagDiscovered(Tag tag);

    @Override
    protected void onResume() {
        super.onResume();
        enableNfcDispatch(this);
    }

    @Override
    protected void onPause() {
        disableNfcDispatch(this);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = tagOf(intent);
        if (tag != null) {
            tagDiscovered(tag);
        }
    }

    /**
     * Sends every tag read while the activity is in front back to it, through onNewIntent.
     * A device without NFC has no adapter and nothing is done.
     */
    static void enableNfcDispatch(Activity activity) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter != null) {
            Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The system adds the tag to the intent, so it must stay mutable.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, flags);
            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        }
    }

    static void disableNfcDispatch(Activity activity) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(activity);
        }
    }

    static Tag tagOf(Intent intent) {
        return intent == null ? null : (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    }
}
