/*
 * Pulls the issuer name, the subject name and a four-byte serial out of a DER structure by fixed
 * positions. parse takes element 2 of the outer sequence, which is a tagged object, and unwraps it
 * to an inner sequence: element 1 holds the name sets and element 0 holds the serial. The getters
 * return null until parse has run. A structure of any other shape fails with a ClassCastException
 * or an index error.
 */
package dnie;

import org.spongycastle.asn1.DERObject;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.DERTaggedObject;

public class DnieCertParser {

	private String subjectName, issuerName;
	private byte[] serialBytes;

	public String getIssuerName() {
		return issuerName;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public byte[] getSerialBytes() {
		return serialBytes;
	}

	public void parse(DERObject ob) {
		DERSequence ds = (DERSequence) ((DERTaggedObject) ((DERSequence) ob)
				.getObjectAt(2)).getObject();

		DERSequence renSeq = (DERSequence) ds.getObjectAt(1);

		DERSet setIssuer = (DERSet) renSeq.getObjectAt(1);

		// Sequence de issuer!

		DERSequence seqIssuer = (DERSequence) setIssuer.getObjectAt(0);
		issuerName = seqIssuer.getObjectAt(1).toString();

		// The set at index 4 of the same sequence supplies the subject name, taken as the value of
		// its first attribute sequence.
		DERSet setCN = (DERSet) renSeq.getObjectAt(4);
		DERSequence displayNameSeq = (DERSequence) setCN.getObjectAt(0);
		subjectName = displayNameSeq.getObjectAt(1).toString();

		DERSequence sns = (DERSequence) ds.getObjectAt(0);

		// Serial...
		DEROctetString osSerial = (DEROctetString) sns.getObjectAt(0);
		serialBytes = new byte[4];

		// Reordenar serial de 0066 6d6d a 6d6d 0066
		serialBytes[0] = osSerial.getOctets()[2];
		serialBytes[1] = osSerial.getOctets()[3];
		serialBytes[2] = osSerial.getOctets()[0];
		serialBytes[3] = osSerial.getOctets()[1];
	}

}
