package tlv;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * One BER-TLV data object: tag, length (short or long form) and value.
 */
public class TlvElement {

	private TlvTag tag;
	private byte[] value = new byte[0];

	public TlvTag getTag() {
		return tag;
	}

	public void setTag(TlvTag tag) {
		this.tag = tag;
	}

	public byte[] getValue() {
		return value;
	}

	public void setValue(byte[] value) {
		this.value = value;
	}

	/**
	 * Reads the next data object from the stream into this element.
	 */
	public void read(InputStream in) throws IOException {
		ByteArrayOutputStream tagBytes = new ByteArrayOutputStream();
		int b = readByte(in);
		tagBytes.write(b);
		// 1F in the low bits: the tag number follows in bytes whose high bit marks another one.
		if ((b & 0x1F) == 0x1F) {
			do {
				b = readByte(in);
				tagBytes.write(b);
			} while ((b & 0x80) == 0x80);
		}
		tag = new TlvTag(tagBytes.toByteArray());

		int length = readByte(in);
		if ((length & 0x80) != 0) {
			int count = length & 0x7F;
			length = 0;
			for (int i = 0; i < count; i++) {
				length = (length << 8) | readByte(in);
			}
		}
		value = new byte[length];
		for (int i = 0; i < length; i++) {
			value[i] = (byte) readByte(in);
		}
	}

	/**
	 * The encoded object: tag, length, value.
	 */
	public byte[] getBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] t = tag.getBytes();
		out.write(t, 0, t.length);
		int length = value.length;
		if (length < 0x80) {
			out.write(length);
		} else if (length <= 0xFF) {
			out.write(0x81);
			out.write(length);
		} else {
			out.write(0x82);
			out.write(length >> 8);
			out.write(length & 0xFF);
		}
		out.write(value, 0, value.length);
		return out.toByteArray();
	}

	private static int readByte(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException("TLV data ends early");
		}
		return b;
	}
}
