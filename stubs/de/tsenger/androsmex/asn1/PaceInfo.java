// Stand-in for de.tsenger.androsmex (the PACE library), written from its callers: a PACEInfo of
// EF.CardAccess, SEQUENCE { protocol OID, version INTEGER, parameterId INTEGER OPTIONAL }.
package de.tsenger.androsmex.asn1;

import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERInteger;
import org.spongycastle.asn1.DERObjectIdentifier;

import java.math.BigInteger;

public class PaceInfo {
    private final String protocolOID;
    private final BigInteger parameterId;

    PaceInfo(ASN1Sequence seq) {
        protocolOID = ((DERObjectIdentifier) seq.getObjectAt(0)).getId();
        parameterId = seq.size() > 2 ? ((DERInteger) seq.getObjectAt(2)).getValue() : null;
    }

    public String getProtocolOID() {
        return protocolOID;
    }

    /** Standardized domain parameter id; null when the card leaves it out. */
    public BigInteger getParameterId() {
        return parameterId;
    }
}
