/*
 * Stand-in for a smart card, a device: the cards in stubs/standin (the reader's and the NFC tag's) answer
 * through this. Not a real card's firmware: each does the card's work that the app's paths use.
 */
package standin;

public interface SmartCard {

    /** The answer to reset; the card starts over (no session, PIN not verified). */
    byte[] reset();

    /** One command APDU in, the response data with its two status bytes out. */
    byte[] transmit(byte[] apdu);
}
