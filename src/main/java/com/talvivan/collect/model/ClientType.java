package com.talvivan.collect.model;

/**
 * Kind of client that opens a collect session
 */
public enum ClientType {
	MOBILE
}
