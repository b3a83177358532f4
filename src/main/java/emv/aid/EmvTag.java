package emv.aid;

import ber.BerNode;

import java.nio.charset.Charset;

import app.crypto.ByteUtils;

/**
 * EMV data objects read from the card records (EMV Book 3, annex A).
 */
public enum EmvTag {

    EMV_CARDHOLDER_NAME(new byte[] { 0x5F, 0x20 }, true),
    EMV_ISSUER_COUNTRY_CODE(new byte[] { 0x5F, 0x28 }, false),
    EMV_APPLICATION_PRIMARY_ACCOUNT_NUMBER_PAN(new byte[] { 0x5A }, false),
    EMV_APPLICATION_EXPIRATION_DATE(new byte[] { 0x5F, 0x24 }, false),
    EMV_APPLICATION_EFFECTIVE_DATE(new byte[] { 0x5F, 0x25 }, false);

    private final byte[] tag;
    private final boolean text;

    private EmvTag(byte[] tag, boolean text) {
        this.tag = tag;
        this.text = text;
    }

    public byte[] getTag() {
        return tag;
    }

    /**
     * Text fields as trimmed ASCII; numeric fields as their BCD digits, without the F padding of
     * an odd-length PAN.
     */
    public String parseValue(BerNode node) {
        byte[] content = node.getContent();
        if (text) {
            return new String(content, Charset.forName("US-ASCII")).trim();
        }
        String digits = ByteUtils.encodeHex(content);
        int end = digits.length();
        while (end > 0 && digits.charAt(end - 1) == 'F') {
            end--;
        }
        return digits.substring(0, end);
    }
}
