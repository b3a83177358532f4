package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.talvivan.lib.smartcard.cc.CartaoInfo;
import com.talvivan.lib.smartcard.dnie.DnieInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Cache of what was read from a card (certificates, card info), kept in the app's private
 * preferences and keyed by the card serial number. A null serial is never cached.
 */
public abstract class CredentialStore {

    private static final String TAG = "CredentialStore";
    private static final String PREFERENCES = "credential_store";

    public enum KeyType {
        AUTH, SIGN, COMPONENT
    }

    public static byte[] loadBytes(Context context, byte[] serial, KeyType type) {
        String value = read(context, type.name(), serial);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    public static void saveBytes(Context context, byte[] serial, byte[] data, KeyType type) {
        if (data != null) {
            write(context, type.name(), serial, Base64.encodeToString(data, Base64.NO_WRAP));
        }
    }

    public static CartaoInfo loadCartao(Context context, byte[] serial) {
        return (CartaoInfo) loadObject(context, "CARTAO", serial);
    }

    public static void saveCartao(Context context, byte[] serial, CartaoInfo info) {
        saveObject(context, "CARTAO", serial, info);
    }

    public static DnieInfo loadDnie(Context context, byte[] serial) {
        return (DnieInfo) loadObject(context, "DNIE", serial);
    }

    public static void saveDnie(Context context, byte[] serial, DnieInfo info) {
        saveObject(context, "DNIE", serial, info);
    }

    private static Object loadObject(Context context, String kind, byte[] serial) {
        String value = read(context, kind, serial);
        if (value == null) {
            return null;
        }
        try {
            ObjectInputStream ois = new ObjectInputStream(
                    new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)));
            try {
                return ois.readObject();
            } finally {
                ois.close();
            }
        } catch (Exception e) {
            // An entry written by another version of the class is read as a miss.
            Log.w(TAG, "Unable to read cached " + kind, e);
            return null;
        }
    }

    private static void saveObject(Context context, String kind, byte[] serial, Serializable info) {
        if (info == null) {
            return;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(info);
            oos.close();
            write(context, kind, serial, Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            Log.w(TAG, "Unable to cache " + kind, e);
        }
    }

    private static String read(Context context, String kind, byte[] serial) {
        if (serial == null) {
            return null;
        }
        return preferences(context).getString(kind + "_" + ByteUtils.encodeHex(serial), null);
    }

    private static void write(Context context, String kind, byte[] serial, String value) {
        if (serial != null) {
            preferences(context).edit().putString(kind + "_" + ByteUtils.encodeHex(serial), value).apply();
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
