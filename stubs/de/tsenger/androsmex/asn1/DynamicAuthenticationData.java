// Stand-in for de.tsenger.androsmex (the PACE library), written from its callers: the dynamic
// authentication data of GENERAL AUTHENTICATE, tag 0x7C holding context-specific objects 0x80|n.
package de.tsenger.androsmex.asn1;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.DERApplicationSpecific;
import org.spongycastle.asn1.DERObject;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERTaggedObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DynamicAuthenticationData extends ASN1Encodable {
    private static final int TAG = 0x1c;
    private final List<ASN1TaggedObject> objects = new ArrayList<ASN1TaggedObject>();

    public DynamicAuthenticationData() {
    }

    public DynamicAuthenticationData(byte[] data) throws IOException {
        DERApplicationSpecific app = (DERApplicationSpecific) new ASN1InputStream(data).readObject();
        if (app == null || app.getApplicationTag() != TAG) {
            throw new IOException("Not a dynamic authentication data object");
        }
        ASN1InputStream in = new ASN1InputStream(app.getContents());
        for (DERObject o = in.readObject(); o != null; o = in.readObject()) {
            objects.add((ASN1TaggedObject) o);
        }
    }

    public void addDataObject(int tagNo, byte[] data) {
        objects.add(new DERTaggedObject(false, tagNo, new DEROctetString(data)));
    }

    /** Content of the object with tag 0x80|tagNo, or null when there is none. */
    public byte[] getDataObject(int tagNo) {
        for (ASN1TaggedObject o : objects) {
            if (o.getTagNo() == tagNo) {
                return ASN1OctetString.getInstance(o, false).getOctets();
            }
        }
        return null;
    }

    @Override
    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (ASN1TaggedObject o : objects) {
            v.add(o);
        }
        return new DERApplicationSpecific(TAG, v);
    }
}
