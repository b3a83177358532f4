/*
 * Names the certificate sources a CertificateEntity can be tagged with through setCategory.
 */
package com.talvivan.lib.bean.cert;

/**
 * Internal certificate categories.
 */
public enum CertificateCategory {
    P12,
    KEYCHAIN,
    DNIE_AUTH,
    DNIE_SIGN,
    CARTAO_AUTH,
    CARTAO_SIGN
}
