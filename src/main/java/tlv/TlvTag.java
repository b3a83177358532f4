package tlv;

import java.util.Arrays;

/**
 * A BER-TLV tag, kept as its encoded bytes: 0x87 from a number, 0x5F20 as read from a TLV.
 */
public class TlvTag {

	private final byte[] bytes;

	public TlvTag(int tag) {
		bytes = new byte[] { (byte) tag };
	}

	TlvTag(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes.clone();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof TlvTag && Arrays.equals(bytes, ((TlvTag) other).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
