/*
 * Decodes and compares a single BER identifier octet sequence, holding its tag number, class and
 * constructed flag.
 */
package ber;

public class BerTag {
	private int tagNumber;
	private byte tagClass;
	private boolean constructed;

	public BerTag(int tagnum, byte clazz, boolean constr) {
		tagNumber = tagnum;
		tagClass = clazz;
		constructed = constr;
	}

	/**
	 * Reads the class from the top two bits and the constructed flag from bit 0x20, then takes the
	 * tag number from the low five bits. If those bits are all set, the number instead comes from
	 * the following base-128 bytes; a set high bit means another byte follows. For example, 0x5F
	 * 0x20 gives class 1, primitive, tag 32, and index advances by two.
	 */
	public void decode(byte[] b, int[] index) {
		tagClass = (byte) ((b[index[0]] & 0xC0) >>> 6);
		if ((b[index[0]] & 0x20) == 0x20)
			constructed = true;
		else
			constructed = false;
		tagNumber = 0;
		if ((b[index[0]] & 0x1F) != 0x1F) {
			tagNumber = (b[index[0]] & 0x1F);
		} else {
			do {
				index[0]++;
				tagNumber *= 128;
				tagNumber += (b[index[0]] & 0x7F);
			} while ((b[index[0]] & 0x80) == 0x80);
		}
		index[0]++;
	}

	/**
	 * Only the number and class are compared, so constructed and primitive forms of one tag match,
	 * and hashCode agrees with this.
	 */
	@Override
	public boolean equals(Object other) {
		return ((tagNumber == ((BerTag) other).tagNumber) && (tagClass == ((BerTag) other).tagClass));
	}

	@Override
	public int hashCode() {
		return (tagNumber + tagClass);
	}

	@Override
	public String toString() {
		return "(" + tagNumber + "," + tagClass + "," + constructed + ")";
	}

	public BerTag(byte[] b) {
		int[] index = { 0 };
		decode(b, index);
	}

	public boolean isConstructed() {
		return constructed;
	}

}
