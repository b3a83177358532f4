/*
 * Wraps the map from EmvReader.readCardData as a CardInfo, copying five entries into typed fields
 * by EmvTag enum name, which are the keys the reader stores parsed tags under, and keeping the
 * whole map for toMap.
 */
package emv;

import com.talvivan.lib.smartcard.CardInfo;
import emv.aid.EmvTag;

import java.util.Map;

public class CreditCardInfo extends CardInfo {


    /*************************************************************
     VARIABLES
     *************************************************************/



    private String issuerCountryCode;

    private String pan;

    private String expirationDate;

    private String effectiveDate;

    private Map data;



    /*************************************************************
     CONSTRUCTOR
     *************************************************************/

    public CreditCardInfo(Map data) {

        // Casting to String throws ClassCastException if the value is not a String, an absent tag
        // leaves the field null, and a null map fails on this first get.
        this.name = (String) data.get(EmvTag.EMV_CARDHOLDER_NAME.name());

        this.issuerCountryCode = (String) data.get(EmvTag.EMV_ISSUER_COUNTRY_CODE.name());

        this.pan = (String) data.get(EmvTag.EMV_APPLICATION_PRIMARY_ACCOUNT_NUMBER_PAN.name());

        this.expirationDate = (String) data.get(EmvTag.EMV_APPLICATION_EXPIRATION_DATE.name());

        this.effectiveDate = (String) data.get(EmvTag.EMV_APPLICATION_EFFECTIVE_DATE.name());

        this.data = data;
    }



    /*************************************************************
     UTILS
     *************************************************************/

    @Override
    public CARD_TYPE getCardType() {
        return CARD_TYPE.creditCart;
    }

    @Override
    public Map toMap() {
        // Returns the map kept by reference, so a caller's changes reach this object's data.
        return data;
    }

    @Override
    public String toString() {
        return "CREDIT CARD DATA: " + "Name - " + name +  "" + pan;
    }
}
