package ber;

import java.util.Hashtable;

public class BerNode {

	private BerTag tag = new BerTag(0, (byte) 0, false);

	private int length = 0;

	private byte[] content = null;

	private BerNode parent = null;
	private BerNode next = null;
	private BerNode child = null;
	private BerNode lastChild = null;

	public BerNode() {
	}

	/**
	 * Liefert den Inhalt dieses Knotens als String. </br>
	 * <b>Achtung:</b> Es wird der mit Default-Charset verwendet!
	 * 
	 * @return Inhalt des Knotens als String
	 */
	public String getContentAsString() {
		return new String(content);
	}

	/**
	 * Durchsucht alle Kinder des BerNode bis Tag 'tag' gefunden wurde. Wenn
	 * 'tag' == null ist, wird das erste Kind gekliefert.
	 * 
	 * @param tag
	 *            Gesuchter Tag oder NULL
	 */
	public BerNode findChild(BerTag tag, BerNode startHere) {
		BerNode retNode;
		if (startHere == null) {
			retNode = child;
		} else {
			retNode = startHere.next;
		}

		if (tag == null) {
			return retNode;
		} else {
			while (retNode != null) {
				if (retNode.tag.equals(tag)) {
					return retNode;
				} else {
					retNode = retNode.next;
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return dump(null, 0);
	}

	public BerNode(byte[] b) {
		int[] index = { 0 };
		decode(b, index, this, null);
	}

	public static void decode(byte[] b, int[] index, BerNode node, BerNode parentNode) {
		node.tag.decode(b, index);
		node.length = 0;
		if ((b[index[0]] & 0x80) == 0) {
			// Short form of length byte
			node.length = b[index[0]];
		} else {
			// Long form of length field
			int powerOffs = b[index[0]] & 0x7f;
			while (powerOffs > 0) {
				node.length += (b[++index[0]] < 0) ? b[index[0]] + 256 : b[index[0]];
				powerOffs--;
				if (powerOffs > 0) {
					node.length *= 256;
				}
			}
		}
		index[0]++;
		// The content ends length bytes after the tag and length bytes, however many they are
		int end = index[0] + node.length;

		if (node.tag.isConstructed()) {
			// Constructed node: decode its children; an empty one has none
			node.content = null;
			node.child = null;
			BerNode last = null;
			if (node.length > 0) {
				node.child = new BerNode();
				decode(b, index, node.child, node);
				last = node.child;
			}
			while (index[0] < end) {
				last.next = new BerNode();
				decode(b, index, last.next, node);
				last = last.next;
			}
			node.lastChild = last;
		} else {
			node.child = null;
			node.next = null;
			node.content = new byte[node.length];
			System.arraycopy(b, index[0], node.content, 0, node.length);
			index[0] += node.length;
		}
		node.parent = parentNode;
	}

	public String dump(Hashtable tagnames, int indent) {
		String dumpString = new String("");

		for (int n = 0; n < indent; n++) {
			dumpString += " ";
		}
		if (tagnames == null) {
			dumpString += "[" + this.tag + " " + length + "] ";
		} else {
			dumpString += tagnames.get(this.tag) + " ";
		}
		if (this.tag.isConstructed()) {
			dumpString += "\n";
			for (int m = 0; m < indent; m++) {
				dumpString += " ";
			}
		}
		dumpString += "( ";
		if (this.tag.isConstructed()) {
			dumpString += "\n";
			if (child != null) {
				dumpString += child.dump(tagnames, indent + 2);
			}
			for (int m = 0; m < indent; m++) {
				dumpString += " ";
			}
			dumpString += ")\n";
		} else {
			if (content != null) {
				boolean isString = true;
				for (int a = 0; a < content.length; a++) {
					if (content[a] < 32)
						isString = false;
				}
				if (isString)
					dumpString += "\"" + new String(content) + "\"";
				else {
					dumpString += "'";
					for (int k = 0; k < content.length; k++)
						dumpString += HexUtils.byteToHex(content[k]);
					dumpString += "'";
				}
			}
			dumpString += " )\n";
		}

		if (this.next != null) {
			dumpString += this.next.dump(tagnames, indent);
		}

		return dumpString;
	}

	public byte[] getContent() {
		return this.content;
	}

}
