/*
 * Runs a PACE handshake with a contactless card over Android's IsoDep, then relays raw APDUs
 * through a card handler that can apply secure messaging. The constructor only takes the IsoDep
 * view of the tag. connect() creates the handler that every later command goes through, so it must
 * run before transmit, the secure messaging setters or establishPaceChannel. establishPaceChannel
 * reads the card's security infos and sets the key length, cipher and group in fields through
 * configureCipher and configureDomainParameters. It then sends four authenticate commands built by
 * wrapCommand and checks the card's token with computeAuthToken, returning the keys; installing
 * secure messaging is a separate call to applySecureMessaging.
 */
package nfc.pace;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import de.tsenger.androsmex.IsoDepCardHandler;
import de.tsenger.androsmex.asn1.AmECPublicKey;
import de.tsenger.androsmex.asn1.BSIObjectIdentifiers;
import de.tsenger.androsmex.asn1.DomainParameter;
import de.tsenger.androsmex.asn1.DynamicAuthenticationData;
import de.tsenger.androsmex.asn1.PaceInfo;
import de.tsenger.androsmex.asn1.SecurityInfos;
import de.tsenger.androsmex.crypto.AmAESCrypto;
import de.tsenger.androsmex.crypto.AmCryptoProvider;
import de.tsenger.androsmex.crypto.AmDESCrypto;
import de.tsenger.androsmex.iso7816.CommandAPDU;
import de.tsenger.androsmex.iso7816.FileAccess;
import de.tsenger.androsmex.iso7816.ResponseAPDU;
import de.tsenger.androsmex.iso7816.SecureMessaging;
import de.tsenger.androsmex.iso7816.SecureMessagingException;
import de.tsenger.androsmex.pace.DHStandardizedDomainParameters;
import de.tsenger.androsmex.pace.KeyDerivationFunction;
import de.tsenger.androsmex.pace.Pace;
import de.tsenger.androsmex.pace.PaceDH;
import de.tsenger.androsmex.pace.PaceECDH;
import de.tsenger.androsmex.pace.PaceException;
import de.tsenger.androsmex.tools.Converter;

import java.io.IOException;
import java.nio.charset.Charset;

import org.spongycastle.asn1.sec.SECNamedCurves;
import org.spongycastle.asn1.teletrust.TeleTrusTNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.params.DHParameters;
import org.spongycastle.math.ec.ECCurve;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.Arrays;

import apdu.ApduRecord;

import cryptoutil.CryptoResult;

import com.talvivan.lib.smartcard.CardChannel;

import exceptions.CardException;

/**
 * A class for connection with a card and handle it
 *
 */
public class PaceCardSession implements CardChannel {
    /**
     * Sent unchanged by establishPaceChannel as its first command, before any authenticate step.
     */
    private static final byte[] setAtApdu = new byte[]{(byte) 0x00, (byte) 0x22, (byte) 0xc1, (byte) 0xa4, (byte) 0x12, (byte) 0x80, (byte) 0x0a, (byte) 0x04, (byte) 0x00, (byte) 0x7f, (byte) 0x00, (byte) 0x07, (byte) 0x02, (byte) 0x02, (byte) 0x04, (byte) 0x02, (byte) 0x02, (byte) 0x83, (byte) 0x01, (byte) 0x02, (byte) 0x84, (byte) 0x01, (byte) 0x0d};
    /**
     * Empty dynamic authentication data object, tag 0x7C with length 0; sent as the first chained
     * authenticate command, it asks the card for the encrypted nonce.
     */
    private static final byte[] dynAuthTag = new byte[]{(byte) 0x7c, (byte) 0x00};

    /**
     * Set from the PaceInfo parameter ID during establishPaceChannel; computeAuthToken reads its
     * curve to decode public keys, so it must be set before any token is computed.
     */
    private DomainParameter domainParameter = null;
    /**
     * Counted in bits, as the switch in deriveKey expects: 112 for two-key triple DES, otherwise
     * 128, 192 or 256; stays 0 until configureCipher recognises an OID.
     */
    private int keyLength = 0; // Key length for de/en-cryption and MAC computation
    private AmCryptoProvider cryptoProvider = null; // Cipher used for de/encryption
    /**
     * Protocol OID from the card's PaceInfo, placed in every public key object that
     * computeAuthToken MACs.
     */
    private String protocolOid = null;
    /**
     * Only one of dhParameters and ecCurve is meant to be used per handshake; establishPaceChannel
     * picks ECDH whenever ecCurve is non-null, so the curve wins if both are set.
     */
    private DHParameters dhParameters = null;
    private X9ECParameters ecCurve = null;
    /**
     * Created by connect(); every command, including file reads, goes through it, so methods that
     * use it throw a NullPointerException if connect() has not run.
     */
    private IsoDepCardHandler cardHandler;
    private Tag tag;
    private IsoDep isoDep;
    /**
     * Mirror of what was last handed to cardHandler, so applySecureMessaging can skip updates that
     * change nothing.
     */
    private SecureMessaging secureMessaging;

    private Context context;

    /**
     * No card I/O happens here; the handler that talks to the card is built later by connect().
     */
    public PaceCardSession(Context context, Tag tag) {
        this.context = context;

        // On a new object this.tag is always null at this point, so the IsoDep is always taken
        // from the given tag.
        if (this.tag == null || !this.tag.equals(tag)) {
            this.tag = tag;
            isoDep = IsoDep.get(tag);
        }

    }

    // /////////////////////////////////////////////////////////////////////////
    // ////////////////////// NON PUBLIC FUNCTIONS /////////////////////////////
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Load the contents of EF.CardAccess.
     *
     * @return the contents of EF.CardAccess
     */
    private SecurityInfos loadSecurityInfos() throws SecureMessagingException,
            IOException {
        // Reads through cardHandler, so any secure messaging currently applied to the handler also
        // wraps this read.
        FileAccess fileAccess = new FileAccess(cardHandler);
        byte[] data = fileAccess.getFile(new byte[]{0x01, 0x1c});
        SecurityInfos secInfos = new SecurityInfos();
        // The raw file bytes are decoded into SecurityInfos; establishPaceChannel then uses only
        // the first PaceInfo in them.
        secInfos.decode(data);
        return secInfos;
    }

    // /////////////////////////////////////////////////////////////////////////
    // ///////////////////////////// GENERAL ///////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Activate secure messaging. If it is set to null, secure messaging will be switched off!
     */
    public void applySecureMessaging(SecureMessaging secureMessaging) {
        // Compared with equals, so passing the same or an equal instance again leaves the handler
        // untouched, while passing null when one is set switches it off in the handler too.
        if (!equalsNullSafe(secureMessaging, this.secureMessaging)) {
            this.secureMessaging = secureMessaging;
            cardHandler.setSecureMessaging(secureMessaging);
        }
    }

    /**
     * Closes the NFC link and forgets the local secure messaging reference but keeps the handler
     * object; connect() builds a new one over the same IsoDep. With a null isoDep nothing happens.
     */
    public void disconnect() throws CardException {
        try {
            if (isoDep != null) {
                isoDep.close();
                secureMessaging = null;
            }
        } catch (IOException e) {
            throw new CardException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Unlike disconnect, keeps the link open and clears secure messaging both in the local field
     * and in the handler.
     */
    public void clearSecureMessaging() {
        secureMessaging = null;
        cardHandler.setSecureMessaging(null);
    }

    public AmCryptoProvider getCryptoProvider() {
        return cryptoProvider;
    }

    public SecureMessaging getSecureMessaging() {
        return secureMessaging;
    }

    public void connect() throws CardException {
        try {
            // A new handler on every call, created with null secure messaging, so secure messaging
            // applied earlier is dropped on reconnect.
            cardHandler = new IsoDepCardHandler(isoDep, null);
        } catch (IOException e) {
            throw new CardException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Example: (null, null) gives true, (null, x) gives false, and (x, null) defers to
     * x.equals(null).
     */
    private static boolean equalsNullSafe(Object obj1, Object obj2) {
        if (obj1 == null) {
            return obj2 == null;
        } else {
            return obj1.equals(obj2);
        }
    }

    @Override
    public byte[] getAtr() throws CardException {
        // Cycles the connection through disconnect and connect, so each call also drops secure
        // messaging from both the field and the handler.
        disconnect();
        connect();
        return new byte[20]; // Placeholder ATR of 20 zero bytes
    }

    @Override
    public ApduRecord transmit(byte[] rawCommand) throws CardException {
        try {
            // The raw bytes are parsed into a CommandAPDU and sent through the handler, so applied
            // secure messaging wraps them; any failure, parsing included, is logged and rethrown
            // as CardException.
            CommandAPDU command = new CommandAPDU(rawCommand);
            ResponseAPDU response = cardHandler.transceive(command);
            return new ApduRecord(response.getBytes());
        } catch (Exception e) {
            Log.e(this.getClass().getCanonicalName(), e.getLocalizedMessage(), e);
            throw new CardException(e.getLocalizedMessage(), e);
        }
    }


    /**
     * Runs the whole handshake over cardHandler, so connect() must have been called first. A null
     * CAN returns null before any command is sent. On success the caller gets the session keys
     * plus a zeroed send sequence counter of one cipher block.
     */
    public CryptoResult establishPaceChannel(String can)
            throws SecureMessagingException, PaceException,
            IOException {
        if (can != null) {
            // The CAN's ASCII bytes are the password input from which K_pi is derived.
            final byte[] canBytes = can.getBytes(Charset
                    .forName("US-ASCII"));

            final SecurityInfos secInfos = loadSecurityInfos();
            // Only the first PaceInfo entry is used; an empty list makes get(0) throw before any
            // authenticate command is sent.
            final PaceInfo paceInfo = secInfos.getPaceInfoList().get(0);

            // Must come before deriveKey and decryptBlock, which read the keyLength and
            // cryptoProvider set here.
            configureCipher(paceInfo);
            domainParameter = new DomainParameter(paceInfo.getParameterId().intValue());
            protocolOid = paceInfo.getProtocolOID();

            // Send MSE:SET AT command
            CommandAPDU mseCommand = new CommandAPDU(setAtApdu);
            cardHandler.transceive(mseCommand);

            // send pace step 1 get nonce request

            byte[] command = wrapCommand(dynAuthTag, true);
            // The chained CLA 0x10 marks this as one step of the multi-command sequence; with the
            // two-byte body it becomes 10 86 00 00 02 7C 00.
            CommandAPDU requestNonceCommand = new CommandAPDU(command);
            ResponseAPDU nonceAPDUResponse = cardHandler.transceive(requestNonceCommand);

            DynamicAuthenticationData dynAuthData = new DynamicAuthenticationData(
                    nonceAPDUResponse.getData());
            // getDataObject(0) takes the encrypted nonce from the card's reply.
            byte[] encryptedNonce = dynAuthData.getDataObject(0);
            // keyRef 3 derives the password key K_pi from the CAN; it decrypts the nonce with the
            // cipher chosen by configureCipher.
            byte[] K_pi = deriveKey(keyLength, canBytes, 3);
            byte[] nonce = cryptoProvider.decryptBlock(K_pi, encryptedNonce);

            // Called after the nonce is decrypted but before the Pace object is built, which needs
            // dhParameters or ecCurve.
            configureDomainParameters(paceInfo.getParameterId()
                    .intValue());
            final Pace paceProtocol;

            if (ecCurve != null) {
                paceProtocol = new PaceECDH(ecCurve);
            } else {
                paceProtocol = new PaceDH(dhParameters);
            }

            // Pace Step 2 exchange public keys

            byte[] mappingPublicKey = paceProtocol.getX1(nonce);
            // The mapping key from getX1 on the nonce goes out in object 0x01; the card answers
            // with its own mapping key in object 2, from which getX2 computes this side's
            // ephemeral public key.
            DynamicAuthenticationData mapRequestData = new DynamicAuthenticationData();
            mapRequestData.addDataObject(0x01, mappingPublicKey);

            byte[] mapCommand = wrapCommand(mapRequestData.getDEREncoded(), true);
            CommandAPDU exchangePublicKeyAPDUCommand = new CommandAPDU(mapCommand);

            ResponseAPDU exchangePublicAPDUResponse =
                    cardHandler.transceive(exchangePublicKeyAPDUCommand);
            DynamicAuthenticationData mapData = new DynamicAuthenticationData(
                    exchangePublicAPDUResponse.getData());

            // Calculate ephemeral domain parameters

            byte[] icPublicKey = mapData.getDataObject(2);
            // ephemeralPublicKey is used again at the end, because the card's token is checked as
            // a MAC over it.
            byte[] ephemeralPublicKey = paceProtocol.getX2(icPublicKey);

            // Step 3a
            DynamicAuthenticationData keyExchangeData = new DynamicAuthenticationData();
            // Object 0x03 carries this side's ephemeral key; the card's reply object 0x04 is
            // treated as a public key, feeding both getSharedSecret_K and the terminal token.
            keyExchangeData.addDataObject(0x03, ephemeralPublicKey);

            byte[] keyExchangeCommand = wrapCommand(keyExchangeData.getDEREncoded(), true);
            CommandAPDU keyExchangeRequestCommand = new CommandAPDU(keyExchangeCommand);

            ResponseAPDU keyExchangeResponse =
                    cardHandler.transceive(keyExchangeRequestCommand);
            DynamicAuthenticationData keyExchangeResponseData = new DynamicAuthenticationData(
                    keyExchangeResponse.getData());
            byte[] icToken = keyExchangeResponseData.getDataObject(0x04);

            // Step 3b
            byte[] sharedSecret = paceProtocol.getSharedSecret_K(icToken);

            // keyRefs 1 and 2 separate the encryption and MAC keys derived from the same shared
            // secret; both get the length chosen by configureCipher.
            byte[] K_enc = deriveKey(keyLength, sharedSecret, 1);
            byte[] K_mac = deriveKey(keyLength, sharedSecret, 2);


            // The terminal token is the MAC over the card's key from object 0x04, so each side
            // proves it holds K_mac by MACing the other side's key.
            byte[] terminalToken = computeAuthToken(K_mac, icToken);
            DynamicAuthenticationData dynamicAuthenticationData = new DynamicAuthenticationData();
            dynamicAuthenticationData.addDataObject(0x05, terminalToken);
            // Not chained, so CLA is 0x00, because this is the last command of the sequence.
            byte[] data = wrapCommand(dynamicAuthenticationData.getDEREncoded(), false);

            CommandAPDU mutualAuthCommand = new CommandAPDU(data);
            ResponseAPDU mutualAuthResponse = cardHandler.transceive(mutualAuthCommand);
            DynamicAuthenticationData icTokenData = new DynamicAuthenticationData(
                    mutualAuthResponse.getData());
            byte[] icTokenCalculated = computeAuthToken(K_mac, ephemeralPublicKey);
            // The card's token in object 0x06 must equal the MAC over this side's ephemeral key;
            // only then are the keys returned, otherwise PaceException is thrown.
            if (Arrays.areEqual(icTokenData.getDataObject(0x06), icTokenCalculated)) {
                CryptoResult cryptoResult = new CryptoResult();
                cryptoResult.encKey = K_enc;
                cryptoResult.macKey = K_mac;
                // Sized to the block size of the cipher chosen by configureCipher.
                cryptoResult.ssc = new byte[cryptoProvider.getBlockSize()];
                return cryptoResult;
            } else {
                throw new PaceException(
                        "Mutual Authentication failed! Tokens are different");
            }
        } else {
            return null;
        }
    }

    /**
     * wraps a command in a apdu, with CLA = 0x10 for command chaining when chained
     *
     * @param cmdData the command data
     * @param chained whether the command is part of a chain
     * @return raw data of the wrapped apdu
     */
    private byte[] wrapCommand(byte[] cmdData, boolean chained) {
        // CLA is 0x10 when chained and 0x00 for the last command, followed by INS 0x86, the ISO
        // 7816 GENERAL AUTHENTICATE instruction, with P1 and P2 zero.
        byte[] header = new byte[]{(chained) ? (byte) 0x10 : (byte) 0x00, (byte) 0x86, (byte) 0x00, (byte) 0x00};

        // Lc is a single byte in the short APDU form, and no Le byte is appended; example: 20 data
        // bytes give a 25-byte APDU with 0x14 at index 4.
        byte[] lengthField = new byte[]{(byte) cmdData.length};
        byte[] apdu = new byte[cmdData.length + 5];
        System.arraycopy(header, 0, apdu, 0, 4);
        System.arraycopy(lengthField, 0, apdu, 4, 1);
        System.arraycopy(cmdData, 0, apdu, 5, cmdData.length);
        return apdu;
    }

    /**
     * The authentication token: the MAC over the peer's key re-encoded as a public key object under
     * the protocol OID, not over the raw bytes. It reads the curve from domainParameter, so that
     * field must be set first.
     */
    private byte[] computeAuthToken(byte[] K_mac, byte[] publicKey) {
        // The raw point bytes are decoded on the curve taken from domainParameter, cast to a prime
        // field curve.
        ECPoint ePoint = Converter.byteArrayToECPoint(publicKey,
                (ECCurve.Fp) domainParameter.getECParameter().getCurve());
        // The MAC input is the encoded point wrapped with protocolOid, so both sides must use the
        // same OID for the tokens to match.
        AmECPublicKey ecPublicKey = new AmECPublicKey(protocolOid, ePoint);
        return cryptoProvider.getMAC(K_mac, ecPublicKey.getEncoded());
    }

    /**
     * Derive a key of the given length from the given secret value.
     *
     * @param keyLength the required length of the key
     * @param value     the secret value
     * @param keyRef    the key reference passed to the key derivation function
     * @return the derived key, or null for an unsupported length
     */
    private byte[] deriveKey(int keyLength, byte[] value, int keyRef) {
        // The secret and keyRef fix the derivation; keyLength below only picks which key size is
        // taken from it.
        KeyDerivationFunction kdf = new KeyDerivationFunction(value, keyRef);

        // Example: an AES-128 OID sets keyLength 128 and gets getAES128Key; keyLength 0, left when
        // configureCipher matched no OID, falls to the default and yields null.
        switch (keyLength) {
            case 128:
                return kdf.getAES128Key();
            case 192:
                return kdf.getAES192Key();
            case 256:
                return kdf.getAES256Key();
            case 112:
                return kdf.getDESedeKey();
            default:
                return null;
        }
    }

    private void configureCipher(PaceInfo info) {
        // DH and ECDH variants, and generic and integrated mapping variants, that share a cipher
        // fall into one branch; an OID matching no branch leaves keyLength and cryptoProvider
        // unchanged.
        String protocolOID = info.getProtocolOID();
        if (protocolOID.equals(BSIObjectIdentifiers.id_PACE_DH_GM_3DES_CBC_CBC
                .toString())
                || protocolOID
                .equals(BSIObjectIdentifiers.id_PACE_DH_IM_3DES_CBC_CBC
                        .toString())
                || protocolOID
                .equals(BSIObjectIdentifiers.id_PACE_ECDH_GM_3DES_CBC_CBC
                        .toString())
                || protocolOID
                .equals(BSIObjectIdentifiers.id_PACE_ECDH_IM_3DES_CBC_CBC
                        .toString())) {
            keyLength = 112; // Used by 2 key triple DES
            cryptoProvider = new AmDESCrypto();
        } else if (protocolOID
                    .equals(BSIObjectIdentifiers.id_PACE_DH_GM_AES_CBC_CMAC_128
                            .toString())
                    || protocolOID
                    .equals(BSIObjectIdentifiers.id_PACE_DH_IM_AES_CBC_CMAC_128
                            .toString())
                    || protocolOID
                    .equals(BSIObjectIdentifiers.id_PACE_ECDH_GM_AES_CBC_CMAC_128
                            .toString())
                    || protocolOID
                    .equals(BSIObjectIdentifiers.id_PACE_ECDH_IM_AES_CBC_CMAC_128
                            .toString())) {
            keyLength = 128;
            cryptoProvider = new AmAESCrypto();
        } else if (protocolOID
                    .equals(BSIObjectIdentifiers.id_PACE_DH_GM_AES_CBC_CMAC_192
                            .toString())
                    || protocolOID
                    .equals(BSIObjectIdentifiers.id_PACE_DH_IM_AES_CBC_CMAC_192
                            .toString())
                    || protocolOID
                    .equals(BSIObjectIdentifiers.id_PACE_ECDH_GM_AES_CBC_CMAC_192
                            .toString())
                    || protocolOID
                    .equals(BSIObjectIdentifiers.id_PACE_ECDH_IM_AES_CBC_CMAC_192
                            .toString())) {
            keyLength = 192;
            cryptoProvider = new AmAESCrypto();
        } else if (protocolOID
                    .equals(BSIObjectIdentifiers.id_PACE_DH_GM_AES_CBC_CMAC_256
                            .toString())
                    || protocolOID
                    .equals(BSIObjectIdentifiers.id_PACE_DH_IM_AES_CBC_CMAC_256
                            .toString())
                    || protocolOID
                    .equals(BSIObjectIdentifiers.id_PACE_ECDH_GM_AES_CBC_CMAC_256
                            .toString())
                    || protocolOID
                    .equals(BSIObjectIdentifiers.id_PACE_ECDH_IM_AES_CBC_CMAC_256
                            .toString())) {
            keyLength = 256;
            cryptoProvider = new AmAESCrypto();
        }
    }

    private void configureDomainParameters(int parameterId) {
        // IDs 0 to 2 pick a modular DH group and 8 to 18 a named curve; any other ID changes
        // nothing, and neither field is cleared here, so a value set earlier on the same object
        // stays.
        switch (parameterId) {
            case 0:
                dhParameters = DHStandardizedDomainParameters.modp1024_160();
                break;
            case 1:
                dhParameters = DHStandardizedDomainParameters.modp2048_224();
                break;
            case 2:
                dhParameters = DHStandardizedDomainParameters.modp2048_256();
                break;
            case 8:
                ecCurve = SECNamedCurves.getByName("secp192r1"); // NISTP
                break;
            case 9:
                ecCurve = TeleTrusTNamedCurves.getByName("brainpoolp192r1");
                break;
            case 10:
                ecCurve = SECNamedCurves.getByName("secp224r1"); // NISTP
                break;
            case 11:
                ecCurve = TeleTrusTNamedCurves.getByName("brainpoolp224r1");
                break;
            case 12:
                ecCurve = SECNamedCurves.getByName("secp256r1"); // NISTP
                break;
            case 13:
                ecCurve = TeleTrusTNamedCurves.getByName("brainpoolp256r1");
                break;
            case 14:
                ecCurve = TeleTrusTNamedCurves.getByName("brainpoolp320r1");
                break;
            case 15:
                ecCurve = SECNamedCurves.getByName("secp384r1"); // NISTP
                break;
            case 16:
                ecCurve = TeleTrusTNamedCurves.getByName("brainpoolp384r1");
                break;
            case 17:
                ecCurve = TeleTrusTNamedCurves.getByName("brainpoolp512r1");
                break;
            case 18:
                ecCurve = SECNamedCurves.getByName("secp521r1"); // NISTP
                break;
        }
    }

}
