/*
 * Holds a named file's bytes and its TypeFile, and is Serializable for exchange with the web
 * service. toJson writes only the type description and the name, never the bytes.
 */
package com.talvivan.lib.bean.vo;

import com.talvivan.lib.bean.sign.TypeFile;

import java.io.Serializable;

/**
 * FileVO
 * 
 * class DataValue se usa para intercambiar contenidos con el webservice.
 * 
 */
public class FileVO implements Serializable {

	private String name;
	private byte[] bytes;
	private TypeFile typeFile;

	public FileVO(String name, byte[] bytes, TypeFile typeFile) {
		super();
		this.name = name;
		this.bytes = bytes;
		this.typeFile = typeFile;
	}

	public FileVO(String name, byte[] bytes) {
		super();
		this.name = name;
		this.bytes = bytes;
	}

	public FileVO() {
		super();
	}

	public byte[] getBytes() {
		return bytes;
	}

	public String getName() {
		return name;
	}

	public TypeFile getTypeFile() {
		return typeFile;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTypeFile(TypeFile typeFile) {
		this.typeFile = typeFile;
	}

	public String toJson() {

		// Built by string concatenation. getTypeFile() must be non-null here, which the
		// two-argument and empty constructors don't ensure, and "imagen" is always written as
		// false.
		String json = "{\"typeFile\":{\"extension\":\"" + getTypeFile().getExtension() + "\"" + ",\"imagen\":false,\"mimetype\":\"" + getTypeFile().getMimetype() + "\""
				+ ",\"name\":\"" + getTypeFile().getName() + "\"}" + ",\"name\":\"" + getName() + "\"}";
		return json;
	}

	@Override
	public String toString() {
		// bytes appears as the array's identity string, not its contents.
		return "FileVO : \n\tName:" + name + "\n\tTypeFile:" + this.typeFile + "\n\tBytes:" + this.bytes;
	}
}
