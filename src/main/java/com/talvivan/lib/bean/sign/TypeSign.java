package com.talvivan.lib.bean.sign;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Enumeration of TYPE-SIGN supported by the server.
 * 
 * 
 */
public enum TypeSign {

	/**
	 * Document appears incrusted in the signature (internal use). The signature appears in different node into the document.
	 */
	ENVELOPING('1'),

	/**
	 * Used as the default sign type when DocumentVO creates a Policy from only a signature format.
	 */
	ENVELOPED('2'),

	/**
	 * Document doesn't appear incrusted in the signature (internal use). The document into the signature is just a reference to a external file.
	 */
	DETACHED('3'),

	/**
	 * Same as DETACHED signature, but transferring signed document and others details in the request
	 * 
	 * @see com.talvivan.lib.bean.sign.TypeSign#DETACHED
	 */
	ATTACHED('4');

	private Character code;

	private TypeSign(Character charCode) {
		// The code is set through the public setter. Each constant is a single shared instance, so
		// a later setCode call changes the code for every user in the process.
		this.setCode(charCode);
	}

	public Character getCode() {
		return code;
	}

	public void setCode(Character code) {
		this.code = code;
	}

	public String getName() {
		return name();
	}

	public static TypeAdapter<TypeSign> getJsonTypeAdapter() {
		return new TypeAdapter<TypeSign>() {

			@Override
			public TypeSign read(JsonReader reader) {
				return null;
			}

			@Override
			public void write(JsonWriter writer, TypeSign typeSign) throws IOException {

				if (typeSign == null) {
					writer.nullValue();
					return;
				}

				writer.beginObject();
				writer.name("name");
				writer.value(typeSign.getName());
				writer.name("code");
				// ENVELOPED is written as {"name":"ENVELOPED","code":"2"}, and null is written as
				// JSON null.
				writer.value("" + typeSign.getCode());
				writer.endObject();
			}
		};
	}
}
