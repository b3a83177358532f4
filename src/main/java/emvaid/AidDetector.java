package emvaid;

import emv.aid.AidType;

/**
 * Tells a payment card by its ATR: a contactless payment card can carry its application
 * identifier in the historical bytes.
 */
public abstract class AidDetector {

	/**
	 * The first known AID found in the ATR, or null. An empty AID matches nothing.
	 */
	public static AidType detect(byte[] atr) {
		if (atr == null) {
			return null;
		}
		for (AidType type : AidType.values()) {
			byte[] aid = type.getAid();
			if (aid.length > 0 && indexOf(atr, aid) >= 0) {
				return type;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] part) {
		for (int i = 0; i + part.length <= data.length; i++) {
			int j = 0;
			while (j < part.length && data[i + j] == part[j]) {
				j++;
			}
			if (j == part.length) {
				return i;
			}
		}
		return -1;
	}
}
