package com.talvivan.lib.bean.enumerators;

/**
 * The string values drop the HIDE_ prefix, e.g. HIDE_P12_FILE_BUTTON is "P12_FILE"; compare
 * against the values, not the constant names.
 */
public class TalvivanClientIUButton {
    /**
     * Configura si el botón para ver el documento está o no oculto.
     */
    public static final String HIDE_VIEW_DOCUMENT_BUTTON = "VIEW_DOCUMENT";

    /**
     * Configura si el botón de firma mediante fichero P12 está oculto o visible.
     */
    public static final String HIDE_P12_FILE_BUTTON = "P12_FILE";

    /**
     * Configura si el botón de firma con tarjeta inteligente está oculto o disponible.
     */
    public static final String HIDE_SMARTCARD_BUTTON = "SMARTCARD";
    /**
     * Configura si el botón de firma con certificados del keychain está visible o no.
     */
    public static final String HIDE_KEYCHAIN_BUTTON = "KEYCHAIN";

}
