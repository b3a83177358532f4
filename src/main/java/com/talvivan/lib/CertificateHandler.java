/*
 * Gathers CertificateEntity lists from three sources: p12 files, the keychain and a connected
 * smartcard. Each source is checked for support, or for a connected reader, before loading, so a
 * source that is unavailable adds nothing instead of failing. loadAll always starts with the p12
 * certificates and then appends keychain and smartcard results when asked. The abstract members
 * define what each concrete handler must provide: authenticating with a PIN, fetching a
 * certificate as PEM with a token, listing its certificates and signing data.
 */
package com.talvivan.lib;

import android.content.Context;
import android.os.Build;

import com.talvivan.lib.bean.cert.CertificateEntity;
import com.talvivan.lib.smartcard.CardInfo;
import com.talvivan.lib.smartcard.SmartcardUtil;
import com.talvivan.lib.util.exceptions.GenericException;

import keychain.KeyChainProvider;
import p12.P12Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstrac class for the cert and sign managers (p12, smartcard, keychain...)
 */
public abstract class CertificateHandler {

    public static final String TYPE_KEYCHAIN = "keychain";
    public static final String TYPE_P12 = "p12";
    public static final String TYPE_SMARTCARD = "smartcard";

    /**
     * returns true if the current device is compatible with Keychain certificates
     */
    public static boolean isKeyChainSupported() {
        // Builds a new provider on every call, so nothing is cached between checks.
        return new KeyChainProvider().isSupported();
    }

    public static List<CertificateEntity> loadAll(Context context, boolean includeKeychain, boolean includeSmartcard) {
        // Passing a null path makes loadP12 take its default branch, loadCertificates, on every
        // API level.
        return loadAll(context, includeKeychain, includeSmartcard, null);
    }

    public static List<CertificateEntity> loadKeychain(Context context) {
        List<CertificateEntity> certs = new ArrayList<CertificateEntity>();
        KeyChainProvider provider = new KeyChainProvider();
        // An unsupported device gets an empty list, never null.
        if (provider.isSupported()) {
            certs.addAll(provider.loadCertificates(context));
        }
        return certs;
    }

    public static List<CertificateEntity> loadP12(Context ctx) {
        // A null path means the p12 certificates come from p12Handler.loadCertificates rather than
        // from a file listing.
        return loadP12(ctx, null);
    }

    public static List<CertificateEntity> loadSmartCard(Context context) {

        List<CertificateEntity> certs = new ArrayList<CertificateEntity>();
        // The reader count is checked first, so a handler is only requested when hardware is
        // present. A null handler also yields an empty list.
        if (SmartcardUtil.countConnectedReaders() > 0) { //only load if readers are connected
            CertificateHandler handler = SmartcardUtil.getCertificateHandler(context);
            if (handler != null) {
                certs.addAll(handler.loadCertificates(context));
            }
        }
        return certs;
    }

    public static List<CardInfo> loadSmartcardsConnected(Context ctx) {
        List<CardInfo> cards = new ArrayList<CardInfo>();
        CardInfo cardInfo;
        CertificateHandler handler;
        if (SmartcardUtil.countConnectedReaders() > 0) {
            handler = SmartcardUtil.getCertificateHandler(ctx);
            cardInfo = SmartcardUtil.getCardInfo(handler);
        } else {
            cardInfo = null;
        }
        // The list always holds exactly one element, which is null when no reader is connected.
        // Callers must check that element, not whether the list is empty.
        cards.add(cardInfo);
        return cards;
    }

    public static List<CertificateEntity> loadAll(Context context, boolean includeKeychain, boolean includeSmartcard, String pathToP12) {
        List<CertificateEntity> certs = new ArrayList<CertificateEntity>();

        // P12 certificates are added unconditionally and come first. Keychain entries follow, then
        // smartcard entries, so the list order reflects this sequence.
        certs.addAll(loadP12(context, pathToP12));

        if (includeKeychain) {
            certs.addAll(loadKeychain(context));
        }
        if (includeSmartcard) {
            certs.addAll(loadSmartCard(context));
        }

        return certs;
    }


    public static List<CertificateEntity> loadP12(Context context, String path) {
        List<CertificateEntity> certs = new ArrayList<CertificateEntity>();
        P12Handler p12Handler = new P12Handler();
        if (p12Handler.isSupported()) {
            // The explicit path is used only when it is non-null and the device runs API 33 or
            // later. For example, a path on API 30 is ignored and loadCertificates runs instead.
            if (path != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                certs.addAll(p12Handler.listP12Files(context, path));
            } else {
                certs.addAll(p12Handler.loadCertificates(context));
            }
        }
        return certs;
    }

    public abstract String authenticate(Context context, CertificateEntity certificateEntity, String pin) throws GenericException;

    public abstract String getCertificatePEM(Context context, CertificateEntity certificateEntity, String token) throws GenericException;

    /**
     * returns a String representing the name of this certificate handler
     */
    public abstract String getName();

    /**
     * returns a string representing the type of certificate handler managed by this instance
     */
    public abstract String getType();

    /**
     * returns true if the certificates managed by this instance require a password
     */
    public abstract boolean isRequirePass();

    /**
     * returns true if this device is compatible with the certificates managed by this instance.
     */
    public abstract boolean isSupported();

    /**
     * loads all certificates supported by this certificate handler
     */
    public abstract List<CertificateEntity> loadCertificates(Context context);

    /**
     * Signs data with the given certificate and PIN using the named signature algorithm.
     * Implementations report failure by throwing GenericException.
     */
    public abstract byte[] sign(Context context, CertificateEntity cert, String pin, byte[] data, String signatureAlgorithm) throws GenericException;

}
