/*
 * An abstract serializable holder for a card's name, identity and type. Subclasses supply toMap,
 * which turns the card data into string pairs.
 */
package com.talvivan.lib.smartcard;

import java.io.Serializable;
import java.util.Map;

/**
 * Informacion de las smartcard
 */
public abstract class CardInfo implements Serializable {
	
	protected String name;
	protected String identity;
	protected CARD_TYPE cardType;
	
	
	/**
	 * The card families a CardInfo can be tagged with.
	 */
	public enum CARD_TYPE{
		dnie,
		cartaoCidadao,
		creditCart
	}


	public CARD_TYPE getCardType() {
		return cardType;
	}
	
	public String getIdentity() {
		return identity;
	}
	
	public String getName() {
		return name;
	}
	
	public void setCardType(CARD_TYPE cardType) {
		this.cardType = cardType;
	}
	
	public void setIdentity(String identity) {
		this.identity = identity;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	
	public abstract Map<String, String> toMap();

	//se usará para coger nombre, identidad y clave publica
	public enum CARD_FIELDS {
		/**
		 * Not referenced within this class.
		 */
		name, identity, publicKeyCA
	}
	
	
}
