// Stand-in for de.tsenger.androsmex (the PACE library), written from its callers: sends APDUs over
// an NFC IsoDep link, wrapped and unwrapped by the secure messaging in force.
package de.tsenger.androsmex;

import android.nfc.tech.IsoDep;

import de.tsenger.androsmex.iso7816.CommandAPDU;
import de.tsenger.androsmex.iso7816.ResponseAPDU;
import de.tsenger.androsmex.iso7816.SecureMessaging;
import de.tsenger.androsmex.iso7816.SecureMessagingException;

import java.io.IOException;

public class IsoDepCardHandler {
    private final IsoDep isoDep;
    private SecureMessaging secureMessaging;

    /** Connects the link when it is not open yet. */
    public IsoDepCardHandler(IsoDep isoDep, SecureMessaging secureMessaging) throws IOException {
        this.isoDep = isoDep;
        this.secureMessaging = secureMessaging;
        if (!isoDep.isConnected()) {
            isoDep.connect();
        }
    }

    public void setSecureMessaging(SecureMessaging secureMessaging) {
        this.secureMessaging = secureMessaging;
    }

    public ResponseAPDU transceive(CommandAPDU command) throws IOException, SecureMessagingException {
        SecureMessaging sm = secureMessaging;
        if (sm != null) {
            command = sm.wrap(command);
        }
        ResponseAPDU response = new ResponseAPDU(isoDep.transceive(command.getBytes()));
        return sm != null ? sm.unwrap(response) : response;
    }
}
