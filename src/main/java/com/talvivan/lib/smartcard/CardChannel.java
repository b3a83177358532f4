package com.talvivan.lib.smartcard;

import apdu.ApduRecord;
import exceptions.CardException;

/**
 * Iterfaz para comunicarse tanto por bluetou como NFC
 * 
 * montar los apdu 
 * comunicarse con tarjet
 * y disntintos tipos de tarjetas
 */
public interface CardChannel {


	/**
	 * Answer-to-reset bytes. SmartcardUtil masks them to choose a card handler.
	 */
	byte[] getAtr() throws CardException;

	/**
	 * Sends one raw APDU and returns the card's response.
	 */
	ApduRecord transmit(byte[] apdu) throws CardException;

}
