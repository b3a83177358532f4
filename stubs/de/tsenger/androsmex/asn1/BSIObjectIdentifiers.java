// Stand-in for de.tsenger.androsmex (the PACE library), written from its callers: the PACE protocol
// object identifiers of BSI TR-03110 (bsi-de 0.4.0.127.0.7, id-PACE = bsi-de.2.2.4).
package de.tsenger.androsmex.asn1;

import org.spongycastle.asn1.ASN1ObjectIdentifier;

public interface BSIObjectIdentifiers {
    ASN1ObjectIdentifier id_PACE = new ASN1ObjectIdentifier("0.4.0.127.0.7.2.2.4");

    ASN1ObjectIdentifier id_PACE_DH_GM = id_PACE.branch("1");
    ASN1ObjectIdentifier id_PACE_DH_GM_3DES_CBC_CBC = id_PACE_DH_GM.branch("1");
    ASN1ObjectIdentifier id_PACE_DH_GM_AES_CBC_CMAC_128 = id_PACE_DH_GM.branch("2");
    ASN1ObjectIdentifier id_PACE_DH_GM_AES_CBC_CMAC_192 = id_PACE_DH_GM.branch("3");
    ASN1ObjectIdentifier id_PACE_DH_GM_AES_CBC_CMAC_256 = id_PACE_DH_GM.branch("4");

    ASN1ObjectIdentifier id_PACE_ECDH_GM = id_PACE.branch("2");
    ASN1ObjectIdentifier id_PACE_ECDH_GM_3DES_CBC_CBC = id_PACE_ECDH_GM.branch("1");
    ASN1ObjectIdentifier id_PACE_ECDH_GM_AES_CBC_CMAC_128 = id_PACE_ECDH_GM.branch("2");
    ASN1ObjectIdentifier id_PACE_ECDH_GM_AES_CBC_CMAC_192 = id_PACE_ECDH_GM.branch("3");
    ASN1ObjectIdentifier id_PACE_ECDH_GM_AES_CBC_CMAC_256 = id_PACE_ECDH_GM.branch("4");

    ASN1ObjectIdentifier id_PACE_DH_IM = id_PACE.branch("3");
    ASN1ObjectIdentifier id_PACE_DH_IM_3DES_CBC_CBC = id_PACE_DH_IM.branch("1");
    ASN1ObjectIdentifier id_PACE_DH_IM_AES_CBC_CMAC_128 = id_PACE_DH_IM.branch("2");
    ASN1ObjectIdentifier id_PACE_DH_IM_AES_CBC_CMAC_192 = id_PACE_DH_IM.branch("3");
    ASN1ObjectIdentifier id_PACE_DH_IM_AES_CBC_CMAC_256 = id_PACE_DH_IM.branch("4");

    ASN1ObjectIdentifier id_PACE_ECDH_IM = id_PACE.branch("4");
    ASN1ObjectIdentifier id_PACE_ECDH_IM_3DES_CBC_CBC = id_PACE_ECDH_IM.branch("1");
    ASN1ObjectIdentifier id_PACE_ECDH_IM_AES_CBC_CMAC_128 = id_PACE_ECDH_IM.branch("2");
    ASN1ObjectIdentifier id_PACE_ECDH_IM_AES_CBC_CMAC_192 = id_PACE_ECDH_IM.branch("3");
    ASN1ObjectIdentifier id_PACE_ECDH_IM_AES_CBC_CMAC_256 = id_PACE_ECDH_IM.branch("4");
}
