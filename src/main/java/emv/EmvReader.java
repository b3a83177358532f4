/*
 * Reads payment card data over a CardChannel. For each AidType in declaration order it sends a
 * SELECT built from the AID. At the first application the card accepts, it scans the record slots,
 * parses each response as BER-TLV and collects recognised EmvTag values into a map keyed by tag
 * name. readCardInfo wraps that map in a CreditCardInfo, and every command goes through the
 * channel given to the constructor.
 */
package emv;

import android.util.Log;

import apdu.ApduRecord;
import app.crypto.ByteUtils;
import ber.BerNode;
import ber.BerTag;
import com.talvivan.lib.smartcard.CardChannel;
import emv.aid.AidType;
import emv.aid.EmvTag;
import exceptions.CardException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class EmvReader {


    /*************************************************************
    VARIABLES
     *************************************************************/
    private CardChannel smartCard;


     /*************************************************************
    CONSTRUCTOR
     *************************************************************/

    public EmvReader(CardChannel smartCard) {
        this.smartCard = smartCard;
    }

    /*************************************************************
    METHODS
     *************************************************************/

    public CreditCardInfo readCardInfo() throws CardException {
        Map cardData = readCardData(null);
        return new CreditCardInfo(cardData);
    }

    public Map readCardData(String pin) throws CardException {
        Map cardData = new HashMap();
        // Order matters: the loop ends after the first AID whose select succeeds, so later
        // entries, including the PSE ones at the end of AidType, are then never tried.
        for (AidType type : AidType.values()) {

            // build command
            byte[] commandSelect = buildSelectCommand(type.getAid());

            // send commands to API
            ApduRecord result = smartCard.transmit(commandSelect);

            /** Step 1: Testing response */
            if (result==null || result.getStatus() == null || result.getStatus().getSw1() != 97) {
                // Only an SW1 of 97 (0x61) counts as a successful select. A null response is
                // skipped silently, other failures are logged when they match a known status word,
                // and then the next AID is tried.
                if (result == null) {
                    continue;
                }
                if (Arrays.equals(result.getStatus().getBytes(), EmvConstants.status6A82_FileNotFound)) {
                    Log.e("CreditCard", "6A82: File not found. With aid " + ByteUtils.encodeHex(type.getAid()));
                } else if (Arrays.equals(result.getStatus().getBytes(), EmvConstants.status6E00)) {
                    Log.e("CreditCard", "6E00: Class not supported. With aid " + ByteUtils.encodeHex(type.getAid()));
                } else if (Arrays.equals(result.getStatus().getBytes(), EmvConstants.status6A81)) {
                    Log.e("CreditCard", "6A81: Blocked or command not supported. With aid " + ByteUtils.encodeHex(type.getAid()));
                }
                continue;
            }

            /** STEP 2 : SELECT APP */
            // add description default app
            cardData.put("", type.getDescription());

            // loop on offset
            for (int sfiCursor = 1; sfiCursor <= 31; sfiCursor++) {
                // loop on record number
                for (int recordNumCursor = 1; recordNumCursor <= 16; recordNumCursor++) {
                    // Each SFI from 1 to 31 is scanned with up to 16 records, so at most 496
                    // record exchanges happen for one selected application.
                    byte[] commandRecord = {};
                    result = smartCard.transmit(commandRecord);
                    if (result == null || result.getStatus() == null) {
                        continue;
                    }
                    String status = ByteUtils.encodeHex(result.getStatus().getBytes());
                    if (status.contains("")) {
                        // resend with the length taken from the status word
                        commandRecord[4] = result.getStatus().getSw2();
                        // Resends with SW2 as the length byte at index 4, and a null reply skips
                        // this record.
                        ApduRecord track = smartCard
                                .transmit(commandRecord);
                        if (track == null) {
                            continue;
                        }
                        // The reply is parsed as a BER-TLV tree and every EmvTag is searched in
                        // it. A tag found in a later record overwrites the value stored earlier
                        // under the same enum name.
                        BerNode node = new BerNode(track.getData());
                        // parse emv tag
                        for (EmvTag tag : EmvTag.values()) {
                            BerNode berNode = node.findChild(new BerTag(tag.getTag()), null);
                            if (berNode != null) {
                                cardData.put(tag.name(), tag.parseValue(berNode));
                            }
                        }
                    } else if (status.contains("")) {
                        Log.d("CreditCard", status + ": Record not found reading record : " + ByteUtils.encodeHex(commandRecord));
                        // Breaking here leaves the record loop, so scanning moves to the next SFI
                        // rather than the next record.
                        break;
                    } else if (status.contains("6985")) {
                        // Unlike record-not-found, this case only logs and goes on to the next
                        // record of the same SFI.
                        Log.d("CreditCard", status + ": Conditions of use not satisfied : " + ByteUtils.encodeHex(commandRecord));
                    } else if (status.contains("")) {
                        Log.d("CreditCard", status + ": File not found reading : " + ByteUtils.encodeHex(commandRecord));
                        break;

                    } else {
                        Log.d("CreditCard", status + ": with " + ByteUtils.encodeHex(commandRecord));
                    }
                }
            }
            // Reached only after a successful select, this ends the AID loop so that a single
            // application is read.
            break;
        }

        // If no AID is accepted the map comes back empty, and the CreditCardInfo built from it has
        // all its fields null.
        return cardData;
    }

    /**
     * Build select command
     *
     * @param aid
     * @return
     */
    private byte[] buildSelectCommand(byte[] aid) {
        // The layout is header, one length byte, then the AID. With an h-byte header and a 7-byte
        // AID the array has h+8 bytes and index h holds 7. The cast keeps only the low eight bits,
        // so a 200-byte AID would be written as -56.
        byte[] apdu = new byte[EmvConstants.selectHeader.length + 1
                + aid.length];
        int apduI = 0;
        while (apduI < EmvConstants.selectHeader.length) {
            apdu[apduI] = EmvConstants.selectHeader[apduI];
            apduI++;
        }
        apdu[apduI] = (byte) aid.length;
        apduI++;
        int i = 0;
        while (i < aid.length) {
            apdu[apduI + i] = aid[i];
            i++;
        }
        return apdu;
    }

}
