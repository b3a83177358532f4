// Stand-in for de.tsenger.androsmex (the PACE library), written from its callers: the standardized
// elliptic curve domain parameters of BSI TR-03110 by parameter id (8 to 18).
package de.tsenger.androsmex.asn1;

import org.spongycastle.asn1.sec.SECNamedCurves;
import org.spongycastle.asn1.teletrust.TeleTrusTNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;

public class DomainParameter {
    private static final String[] CURVES = {"secp192r1", "brainpoolp192r1", "secp224r1",
            "brainpoolp224r1", "secp256r1", "brainpoolp256r1", "brainpoolp320r1", "secp384r1",
            "brainpoolp384r1", "brainpoolp512r1", "secp521r1"};

    private X9ECParameters ecParameter;

    /** Ids outside 8..18 (the DH groups) leave the EC parameters null. */
    public DomainParameter(int parameterId) {
        if (parameterId >= 8 && parameterId - 8 < CURVES.length) {
            String name = CURVES[parameterId - 8];
            ecParameter = name.startsWith("brainpool") ? TeleTrusTNamedCurves.getByName(name)
                    : SECNamedCurves.getByName(name);
        }
    }

    public X9ECParameters getECParameter() {
        return ecParameter;
    }
}
