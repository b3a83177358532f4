package ber;

public abstract class HexUtils {
	protected static final String[] HEX_DIGITS = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C",
			"D", "E", "F" };

	/**
	 * Transforma un array de bytes a una representaci&oacute;n en String con
	 * valores hexadecimales, separados por ' ', es decir 0xDE,&nbsp;0xAD se
	 * imprime como "DE AD".
	 * 
	 */
	public static String toHexString(byte[] b) {
		if (b == null) return "null";
		int count = 0;
		int i = 0;

		StringBuffer buff = new StringBuffer(256);
		while (i < b.length) {
			if (count > 0) {
				buff.append(' ');
			}
			buff.append(HEX_DIGITS[(b[i] >> 4) & 0x0f]);
			buff.append(HEX_DIGITS[b[i] & 0x0f]);
			count++;
			i++;
			if (count == 16) {
				buff.append('\n');
				count = 0;
			}
		}
		return buff.toString();
	}


	/**
	 * Transforma el entero i sin signo (0 - 255) en un String con
	 * hexadecimales.
	 * 
	 */
	public static String byteToHex(int i) {
		return HEX_DIGITS[(i & 0xf0) >>> 4] + HEX_DIGITS[i & 0x0f];
	}

}
