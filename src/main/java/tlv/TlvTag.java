package tlv;

import java.util.Arrays;

/**
 * A BER-TLV tag, kept as its encoded bytes: 0x87 is one byte, 0x5F20 two.
 */
public class TlvTag {

	private final byte[] bytes;

	public TlvTag(int tag) {
		if (tag > 0xFFFF) {
			bytes = new byte[] { (byte) (tag >> 16), (byte) (tag >> 8), (byte) tag };
		} else if (tag > 0xFF) {
			bytes = new byte[] { (byte) (tag >> 8), (byte) tag };
		} else {
			bytes = new byte[] { (byte) tag };
		}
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
