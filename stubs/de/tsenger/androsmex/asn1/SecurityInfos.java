// Stand-in for de.tsenger.androsmex (the PACE library), written from its callers: the SecurityInfos
// of EF.CardAccess (SET OF SecurityInfo), of which the PACEInfo entries are kept.
package de.tsenger.androsmex.asn1;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.DERInteger;
import org.spongycastle.asn1.DERObjectIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SecurityInfos {
    private final List<PaceInfo> paceInfoList = new ArrayList<PaceInfo>();

    public void decode(byte[] data) throws IOException {
        ASN1Set set = (ASN1Set) new ASN1InputStream(data).readObject();
        String pacePrefix = BSIObjectIdentifiers.id_PACE.getId() + ".";
        for (int i = 0; i < set.size(); i++) {
            ASN1Sequence seq = (ASN1Sequence) set.getObjectAt(i);
            String oid = ((DERObjectIdentifier) seq.getObjectAt(0)).getId();
            // PACEDomainParameterInfo shares the prefix but holds an AlgorithmIdentifier, no version.
            if (oid.startsWith(pacePrefix) && seq.getObjectAt(1) instanceof DERInteger) {
                paceInfoList.add(new PaceInfo(seq));
            }
        }
    }

    public List<PaceInfo> getPaceInfoList() {
        return paceInfoList;
    }
}
