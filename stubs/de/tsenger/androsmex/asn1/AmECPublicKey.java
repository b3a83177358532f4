// Stand-in for de.tsenger.androsmex (the PACE library), written from its callers: an EC public key
// data object (tag 0x7F49) with the protocol OID and the public point (tag 0x86), as the PACE
// authentication token is computed over it.
package de.tsenger.androsmex.asn1;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.DERApplicationSpecific;
import org.spongycastle.asn1.DERObjectIdentifier;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.math.ec.ECPoint;

public class AmECPublicKey {
    private final String oid;
    private final ECPoint point;

    public AmECPublicKey(String oid, ECPoint point) {
        this.oid = oid;
        this.point = point;
    }

    public byte[] getEncoded() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERObjectIdentifier(oid));
        v.add(new DERTaggedObject(false, 6, new DEROctetString(point.getEncoded())));
        return new DERApplicationSpecific(0x49, v).getDEREncoded();
    }
}
