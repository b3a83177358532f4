/*
 * Carries card identity data plus a serial number and two named/hex value pairs, and converts
 * itself to and from text. serialize runs Java object serialization on the whole object, inherited
 * fields included, and wraps the bytes in single-line Base64. deserialize reverses that path.
 * Either direction logs any exception and returns null instead of throwing. toMap flattens the
 * fields into string keys from the CARD_FIELDS_SP enum and the inherited CardInfo enum.
 */
package com.talvivan.lib.smartcard.dnie;

import android.util.Base64;
import android.util.Log;

import com.talvivan.lib.smartcard.CardInfo;

import app.crypto.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * DTO de la información del la tarjeta DNIE.
 */

public class DnieInfo extends CardInfo implements Serializable {

	/**
	 * Distinguished-name parts written as attribute=value; they are not read within this class.
	 */
	public static String[] CA_PK_ISSUER = {"CN=AC COMPONENTES", "OU=FNMT", "OU=DNIE", "O=DIRECCION GENERAL DE LA POLICIA", "C=ES"};
	public static String[] CA_PK_SUBJECT = {"C=ES"};

	/**
	 * Kept as hex text; getSerialNumberByte converts it to bytes through ByteUtils.decodeHex on
	 * each call.
	 */
	private String serialNumberHex;
	private String nameAuth;
	private String nameSign;
	private String dirAuthHex;
	private String dirSignHex;

	public DnieInfo() {
		super();
	}

	/**
	 * Any failure, such as null input, invalid Base64, a bad stream header or a ClassCastException
	 * when the object is not a DnieInfo, is caught and logged, and null is returned. NO_WRAP
	 * matches the encoding used in serialize.
	 */
	public static DnieInfo deserialize(String serialized) {
		DnieInfo dnieInfo = null;

		try {
			byte[] data = Base64.decode(serialized.getBytes(), Base64.NO_WRAP);

			// Creamos el objeto con el array de bytes
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ObjectInputStream ois = new ObjectInputStream(bais);

			// Obtenemos el objeto
			dnieInfo = (DnieInfo) ois.readObject();

			// Cerramos streams
			bais.close();
			ois.close();
		} catch (Exception ex) {
			Log.e("DnieInfo", ex.getLocalizedMessage(), ex);
		}

		return dnieInfo;
	}

	public String getDirAuthHex() {
		return dirAuthHex;
	}

	public String getDirSignHex() {
		return dirSignHex;
	}

	public String getNameAuth() {
		return nameAuth;
	}

	public String getNameSign() {
		return nameSign;
	}

	public byte[] getSerialNumberByte() {
		return ByteUtils.decodeHex(serialNumberHex);
	}

	public String getSerialNumberHex() {
		return serialNumberHex;
	}

	/**
	 * Returns null when writing fails, for example when any field reachable from this object is
	 * not Serializable.
	 */
	public String serialize() {

		ObjectOutputStream oos;

		String serializedBase64 = null;

		try {
			// Serializamos el objeto a array de bytes.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(this);
			// The flush is required because ObjectOutputStream buffers data; without it,
			// toByteArray could miss the last bytes written.
			oos.flush();

			serializedBase64 = new String(Base64.encode(baos.toByteArray(), Base64.NO_WRAP));

			oos.close();
			baos.close();
		}catch (Exception ex){
			Log.e(getClass().getSimpleName(), ex.getLocalizedMessage(), ex);
		}
		return serializedBase64;

	}

	public void setDirAuthHex(String dirAuthHex) {
		this.dirAuthHex = dirAuthHex;
	}

	public void setDirSignHex(String dirSignHex) {
		this.dirSignHex = dirSignHex;
	}

	public void setNameAuth(String nameAuth) {
		this.nameAuth = nameAuth;
	}

	public void setNameSign(String nameSign) {
		this.nameSign = nameSign;
	}

	public void setSerialNumberHex(String serialNumberHex) {
		this.serialNumberHex = serialNumberHex;
	}


	/**
	 * nameAuth and nameSign are stored under the keys nameCertAuth and nameCertSign, so map keys
	 * and field names differ here.
	 */
	@Override
	public Map<String, String> toMap() {
		Map<String, String> fields = new HashMap<>();
		fields.put(CardInfo.CARD_FIELDS.name.name(), name);
		fields.put(CardInfo.CARD_FIELDS.identity.name(), identity);
		fields.put(CARD_FIELDS_SP.serialNumberHex.name(), serialNumberHex);
		fields.put(CARD_FIELDS_SP.cardType.name(), cardType.name());
		fields.put(CARD_FIELDS_SP.nameCertAuth.name(), nameAuth);
		fields.put(CARD_FIELDS_SP.nameCertSign.name(), nameSign);
		fields.put(CARD_FIELDS_SP.dirAuthHex.name(), dirAuthHex);
		fields.put(CARD_FIELDS_SP.dirSignHex.name(), dirSignHex);
		return fields;
	}

	@Override
	public String toString() {
		return "SMARTCARD DATA: Name - " + name + " ;; Identity - " + identity + " ;; SerialNumber - " + serialNumberHex;
	}

	public enum CARD_FIELDS_SP {
		serialNumberHex,
		cardType,
		nameCertAuth,
		nameCertSign,
		dirAuthHex,
		dirSignHex
	}
}
