/*
 * Holds one key/value metadata pair whose string value can also be read back as an integer or a
 * double.
 */
package com.talvivan.collect.model;

/**
 *Item of metadata
 */
public class MetadataItem {

	private String key;
	private String value;

	private Integer intValue;

	private Double doubleValue;


	private static final int MAX_VALUE_LENGTH = 2048;

	public MetadataItem() {
	}

	/**
	 * Keeps at most the first 2048 characters, so a 3000-character value is stored as 2048. A null
	 * value throws NullPointerException. setValue applies no limit.
	 */
	public MetadataItem(String key, String value) {
		this.key = key;

		// Fix length
		this.value = value.substring(0, Math.min(MAX_VALUE_LENGTH, value.length() ));
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Parses the stored string on every call and returns null when it is not an integer, e.g.
	 * "12.5". getDoubleValue works the same way with doubles.
	 */
	public Integer getIntValue() {
		try{
			return Integer.parseInt(this.value);
		}catch (Exception e){
			return null;
		}
	}

	public void setIntValue(Integer intValue) {

		this.intValue = intValue;
	}


	public Double getDoubleValue() {
		try{
		return Double.parseDouble(this.value);
		}catch (Exception e){
			return null;
		}
	}

	public void setDoubleValue(Double doubleValue) {
		this.doubleValue = doubleValue;
	}
}
