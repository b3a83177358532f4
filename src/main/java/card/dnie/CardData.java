package card.dnie;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * The address file of the Cartao de Cidadao, read after the address (MORADA) PIN. Fixed-width
 * text fields of the national address layout; a field past the end of the file reads as empty.
 */
public class CardData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, String> fields = new HashMap<String, String>();

	public CardData(byte[] fileBytes) {
		put(fileBytes, "addressType", 0, 2);
		put(fileBytes, "country", 2, 4);
		put(fileBytes, "district", 10, 100);
		put(fileBytes, "municipality", 118, 100);
		put(fileBytes, "civilParish", 230, 100);
		put(fileBytes, "streetType", 350, 100);
		put(fileBytes, "streetName", 450, 200);
		put(fileBytes, "buildingType", 670, 100);
		put(fileBytes, "doorNo", 770, 20);
		put(fileBytes, "floor", 790, 40);
		put(fileBytes, "side", 830, 40);
		put(fileBytes, "place", 870, 100);
		put(fileBytes, "locality", 970, 100);
		put(fileBytes, "zip4", 1070, 8);
		put(fileBytes, "zip3", 1078, 6);
		put(fileBytes, "postalLocality", 1084, 50);
	}

	private void put(byte[] bytes, String name, int offset, int length) {
		String value = "";
		if (bytes != null && offset < bytes.length) {
			int count = Math.min(length, bytes.length - offset);
			value = new String(bytes, offset, count, Charset.forName("UTF-8")).replace('\0', ' ').trim();
		}
		fields.put(name, value);
	}

	public Map<String, String> toMap() {
		return new HashMap<String, String>(fields);
	}
}
