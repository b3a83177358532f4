package exceptions;

/**
 * Failure talking to a smart card: transmission, an unexpected answer or a card status that ends
 * the operation.
 */
public class CardException extends Exception {

	public CardException(String message) {
		super(message);
	}

	public CardException(String message, Throwable cause) {
		super(message, cause);
	}
}
