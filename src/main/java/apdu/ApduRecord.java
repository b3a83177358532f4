package apdu;

/**
 * One answer of a card: the raw bytes as received, ending with the status word SW1 SW2.
 */
public class ApduRecord {

	private final byte[] bytes;

	public ApduRecord(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * The whole answer, status word included.
	 */
	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * The answer without the status word; empty when there is only a status word or less.
	 */
	public byte[] getData() {
		if (bytes.length < 2) {
			return new byte[0];
		}
		byte[] data = new byte[bytes.length - 2];
		System.arraycopy(bytes, 0, data, 0, data.length);
		return data;
	}

	/**
	 * The status word, or null when the answer is shorter than two bytes.
	 */
	public Status getStatus() {
		if (bytes.length < 2) {
			return null;
		}
		return new Status(bytes[bytes.length - 2], bytes[bytes.length - 1]);
	}

	/**
	 * True for 90 00.
	 */
	public boolean isOk() {
		Status status = getStatus();
		return status != null && status.getSw1() == (byte) 0x90 && status.getSw2() == 0x00;
	}

	/**
	 * True for 61 XX: XX more bytes wait for a GET RESPONSE.
	 */
	public boolean hasMoreData() {
		Status status = getStatus();
		return status != null && status.getSw1() == 0x61;
	}

	public static class Status {

		private final byte sw1;
		private final byte sw2;

		public Status(byte sw1, byte sw2) {
			this.sw1 = sw1;
			this.sw2 = sw2;
		}

		public byte getSw1() {
			return sw1;
		}

		public byte getSw2() {
			return sw2;
		}

		/**
		 * SW1 and SW2 as a two-byte array.
		 */
		public byte[] getBytes() {
			return new byte[] { sw1, sw2 };
		}
	}
}
