package com.talvivan.lib.bean;

import com.talvivan.lib.util.exceptions.ErrorCode;

/**
 * Clase que contiene informacion constante e importante para las
 * operaciones realizadas con las librerias.
 * Se suele usar en dos contextos:
 * - Localización de las lectoras de smartcard.
 * - Obtencion de mensajes error.
 */
public class TalvivanConstants {



    /**
     * Library name.
     */
    public static final String NAME = "TalvivanAndroidLib";

    /**
     * Name fragments used to locate smartcard readers. Both spellings of the same name are listed
     * as separate entries.
     */
    public static final String[] READERS = new String[]{"FT__", "FeiTian", "Feitian"};
    /**
     * Three-octet address prefixes used to locate readers.
     */
    public static final String[] READER_MAC_ADDRESS = new String[]{"8C:DE:52"};
    public static final String TAG_PERSISTENCE = "persistence";
    /**
     * These error messages are copied from ErrorCode when the class is initialised. They stay the
     * same as ErrorCode's text only while ErrorCode returns constant strings.
     */
    public static final String ERROR_REVOKED_CERTIFICATE = ErrorCode.ERROR_REVOKED_CERTIFICATE.getError();
    public static final String ERROR_EXPIRED_CERTIFICATE = ErrorCode.ERROR_EXPIRED_CERTIFICATE.getError();
    public static final String ERROR_CA_NOT_SUPPORTED = ErrorCode.ERROR_CA_NOT_SUPPORTED.getError();
    public static final String ERROR_TALVIVAN_CONNECTION = ErrorCode.ERROR_TALVIVAN_CONNECTION.getError();
    public static final String ERROR_WITH_CERTIFICATE = ErrorCode.ERROR_WITH_CERTIFICATE.getError();
    public static final String ERROR_UNKNOWN = ErrorCode.ERROR_UNKNOWN.getError();
    public static final String ERROR_WITH_CERTIFICATE_PASSWORD = ErrorCode.ERROR_WITH_CERTIFICATE_PASSWORD.getError();
    public static final String ERROR_WITH_SIGNATURE_POSITIONS = ErrorCode.ERROR_WITH_SIGNATURE_POSITIONS.getError();
    public static final String ERROR_SMARTCARD_CONNECT = ErrorCode.ERROR_SMARTCARD_CONNECT.getError();
    public static final String ERROR_SMARTCARD_READER_CONNECT = ErrorCode.ERROR_SMARTCARD_READER_CONNECT.getError();
    public static final String ERROR_SMARTCARD_WRONG_PIN = ErrorCode.ERROR_SMARTCARD_WRONG_PIN.getError();

    /** Number of seconds to keep scanning for Bluetooth devices once paired */
    public static final int secondsScanningBluetoothWhenPaired = 5;
}
