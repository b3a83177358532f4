package cryptoutil;

/**
 * The parts of a short command APDU (ISO 7816-4 cases 1 to 4): CLA INS P1 P2 [Lc data] [Le].
 * An Le byte of 00 stands for 256.
 */
public class PacketHeader {

	private final int classByte;
	private final int instructionByte;
	private final int p1;
	private final int p2;
	private final byte[] data;
	private final int le;

	public PacketHeader(byte[] apdu) {
		classByte = apdu[0] & 0xFF;
		instructionByte = apdu[1] & 0xFF;
		p1 = apdu[2] & 0xFF;
		p2 = apdu[3] & 0xFF;
		if (apdu.length == 4) {
			data = new byte[0];
			le = 0;
		} else if (apdu.length == 5) {
			data = new byte[0];
			le = toLe(apdu[4]);
		} else {
			int lc = apdu[4] & 0xFF;
			data = new byte[lc];
			System.arraycopy(apdu, 5, data, 0, lc);
			le = apdu.length > 5 + lc ? toLe(apdu[5 + lc]) : 0;
		}
	}

	private static int toLe(byte b) {
		return b == 0 ? 256 : b & 0xFF;
	}

	public int getClassByte() {
		return classByte;
	}

	public int getInstructionByte() {
		return instructionByte;
	}

	public int getP1() {
		return p1;
	}

	public int getP2() {
		return p2;
	}

	public int getLc() {
		return data.length;
	}

	public byte[] getData() {
		return data;
	}

	public int getLe() {
		return le;
	}
}
