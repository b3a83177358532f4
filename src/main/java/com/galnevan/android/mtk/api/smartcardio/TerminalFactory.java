/*
 * Every static lookup hands out the same shared factory, whatever type, parameters or provider is
 * asked for, and reports one fixed type string. Card terminals come from the MTKTerminals factory
 * each time terminals() is called.
 */
package com.galnevan.android.mtk.api.smartcardio;

import com.galnevan.android.mtk.api.mtksmartcardio.MTKTerminals;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

public final class TerminalFactory {

	private final static String DEFAULT_FACTORY_TYPE = "Sample Vendor Mobile Toolkit PCSC";

	private final static TerminalFactory defaultFactory = new TerminalFactory();

	public static String getDefaultType() {

		return DEFAULT_FACTORY_TYPE;
	}

	public static TerminalFactory getDefault() {

		return defaultFactory;
	}

	/**
	 * Type and params are ignored and nothing is thrown, so any request, even with a null type,
	 * gets the shared default.
	 */
	public static TerminalFactory getInstance(String type, Object params)
			throws NoSuchAlgorithmException {

		return defaultFactory;
	}

	public static TerminalFactory getInstance(String type, Object params,
			String provider) throws NoSuchAlgorithmException,
			NoSuchProviderException {

		return defaultFactory;
	}

	public static TerminalFactory getInstance(String type, Object params,
			Provider provider) throws NoSuchAlgorithmException {

		return defaultFactory;
	}

	public Provider getProvider() {

		// No Provider object backs this factory, so callers get null.
		return null;
	}

	public String getType() {

		return DEFAULT_FACTORY_TYPE;
	}

	public CardTerminals terminals() {

		// Asks the MTKTerminals factory on every call instead of caching the result.
		return MTKTerminals.getFactory().engineTerminals();
	}

	@Override
	public String toString() {

		return DEFAULT_FACTORY_TYPE;
	}
}
