package emv;

import android.content.Context;
import android.util.Log;

import com.talvivan.lib.CertificateHandler;
import com.talvivan.lib.bean.cert.CertificateEntity;
import com.talvivan.lib.smartcard.CardChannel;
import com.talvivan.lib.smartcard.SmartcardUtil;

import java.util.ArrayList;
import java.util.List;

public class CreditCardHandler extends CertificateHandler implements EmvConstants {


    /*************************************************************
     VARIABLES
     *************************************************************/

    private final String handlerName = "CreditCardHandler";
    private EmvReader emvReader;
    private CardChannel smartCard;
    private CreditCardInfo cardInfo;

    /*************************************************************
     CONSTRUCTOR
     *************************************************************/
    public CreditCardHandler(CardChannel cardChannel) {
        try {
            if (emvReader == null){
                emvReader = new EmvReader(cardChannel);
            }
            this.smartCard = cardChannel;
            cardInfo = emvReader.readCardInfo();
        } catch (Exception e) {
            cardInfo = null;
            Log.w(handlerName, "ERROR initializing CreditCard implementation", e);
        }
    }


    @Override
    public String getName() {
        return handlerName;
    }

    /**
     * This method notifies whether or not this handler implementation is
     * supported by the device.
     */
    @Override
    public boolean isSupported() {
        return SmartcardUtil.countConnectedReaders()>0;
    }

    /**
     * This method loads a list of {@code CertificateInfo} objects containing the
     * information of the certificate/keypairs in the store.
     */
    @Override
    public List loadCertificates(Context context) {
        return new ArrayList();
    }

    @Override
    public String authenticate(Context context, CertificateEntity certificate, String password) {
        return null;
    }

    /**
     * This method loads the PEM encoded certificate to be included into the signature.
     */
    @Override
    public String getCertificatePEM(Context context, CertificateEntity certificate, String password) {
        return null;
    }

    /**
     * This method signs a digest using the alias private key slot.
     */
    @Override
    public byte[] sign(Context context, final CertificateEntity certificate, final String password,
                          final byte[] dataDigest, final String algorithm) {
        return null;
    }

    /**
     * This method returns the keystore type.
     */
    @Override
    public String getType() {
        return "smartcard";
    }

    /**
     * This method tells the implementation whether wants to require PIN
     * dialog in the key list (true) or open the keychain dialog (false)
     */
    @Override
    public boolean isRequirePass() {
        return false;
    }


}
