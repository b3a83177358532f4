/*
 * Static helpers for a smart-card secure channel. signBlock builds an RSA-signed,
 * certificate-encrypted authentication command, and verifyInternalAuth checks the card's RSA
 * answer and returns its 32-byte random part. deriveKeys turns two key parts and two randoms into
 * encryption and MAC keys plus an 8-byte send sequence counter (ssc). encryptMessage and
 * decryptMessage then wrap and unwrap APDUs with 3DES-CBC and a DES-based MAC. Each of those two
 * calls advances the caller's ssc array in place, so they must run in the same order the commands
 * and responses are exchanged. Most methods return null on any failure.
 */
package cryptoutil;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Arrays;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.DERObject;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERTaggedObject;

import dnie.DnieCertParser;

import tlv.TlvElement;
import tlv.TlvTag;

import app.crypto.ByteUtils;


/**
 * Holds only static members and is abstract, so callers never create instances.
 */
public abstract class CryptoHelper {
	private static BigInteger	one	= new BigInteger("1");

	/**
	 * Takes the card's RSA answer in keys, removes its last two bytes, applies the private key
	 * (modulus, privateExponent), then the certificate's public key. The result must be framed
	 * 0x6A ... 0xBC. Its SHA-1 hash must also match the first part, the 32 random bytes, nonce and
	 * RND_IFD. On success those 32 bytes are returned as iccProof; any failure returns null.
	 */
	public static CryptoResult verifyInternalAuth(byte[] modulus, byte[] privateExponent, byte[] RND_IFD, byte[] nonce, byte[] cert, byte[] keys) {
		CryptoResult crypto_return = new CryptoResult();

		try {
			BigInteger nBigInt = new BigInteger(1, modulus);
			BigInteger dBigInt = new BigInteger(1, privateExponent);

			final RSAPrivateKeySpec skSpec = new RSAPrivateKeySpec(nBigInt, dBigInt);
			final KeyFactory factory = KeyFactory.getInstance("RSA");
			final RSAPrivateKey privateKey = (RSAPrivateKey) factory
					.generatePrivate(skSpec);

			final Cipher cipher2 = Cipher.getInstance("RSA/ECB/NOPADDING");
			cipher2.init(Cipher.DECRYPT_MODE, privateKey);

			byte[] certClear = cipher2.doFinal(stripTrailingBytes(keys));

			final Cipher cipher3 = Cipher.getInstance("RSA/ECB/NOPADDING");
			final X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(cert));
			final RSAPublicKey pubKey = (RSAPublicKey) c.getPublicKey();
			cipher3.init(Cipher.ENCRYPT_MODE, pubKey);
			byte[] mr = cipher3.doFinal(certClear);

			// If the framing is missing, the value is replaced by modulus minus value, the other
			// root a signer may return, and the public-key step is run again.
			if (mr[0] != 0x6a || mr[mr.length - 1] != (byte) 0xbc) {
				BigInteger biRet = new BigInteger(certClear);
				BigInteger nuevo = pubKey.getModulus().subtract(biRet);
				byte[] clearCopy = nuevo.toByteArray();
				// Fixed at 128 bytes, so this fallback only fits a 1024-bit modulus. toByteArray
				// can add a leading zero sign byte, giving 129 bytes, and that byte is dropped.
				byte[] certClear2 = new byte[128];
				if (clearCopy.length > 128 && clearCopy[0] == 0)
					System.arraycopy(clearCopy, 1, certClear2, 0,
							clearCopy.length - 1);
				else
					System.arraycopy(clearCopy, 0, certClear2, 0,
							clearCopy.length);
				cipher3.init(Cipher.ENCRYPT_MODE, pubKey);
				mr = cipher3.doFinal(certClear2);
			}
			if (mr[0] != 0x6a || mr[mr.length - 1] != (byte) 0xbc) {
				throw new Exception(
						"Error checking MACs in internal authenticacion");
			}

			MessageDigest md = MessageDigest.getInstance("SHA");
			byte[] hash = new byte[md.getDigestLength()];
			byte[] inthash_nonce = new byte[32];

			// Layout is 0x6A | first part | 32-byte random | hash | 0xBC. For a 128-byte block and
			// 20-byte SHA-1, the first part is 128-2-32-20 = 74 bytes at offset 1, the random is
			// at 75..106, and the hash is at 107..126.
			byte[] firstpart = new byte[(mr.length - 2 - 32 - md
					.getDigestLength())];
			System.arraycopy(mr, 1, firstpart, 0, firstpart.length);
			System.arraycopy(mr, firstpart.length + 1, inthash_nonce, 0,
					inthash_nonce.length);
			System.arraycopy(mr, firstpart.length + inthash_nonce.length + 1,
					hash, 0, hash.length);

			// The hash input order must match signBlock's: padding, 32 random bytes, then the two
			// nonces.
			md.update(firstpart);
			md.update(inthash_nonce);
			md.update(nonce);
			md.update(RND_IFD);

			if (!Arrays.equals(hash, md.digest()))
				throw new Exception(
						"Error checking HASH in internal authenticacion");

			crypto_return.iccProof = inthash_nonce;

		} catch (Exception e) {
			return null;
		}

		return crypto_return;
	}

	/**
	 * Copies everything but the last two bytes. Inputs shorter than two bytes throw
	 * NegativeArraySizeException.
	 */
	public static byte[] stripTrailingBytes(byte[] input) {
		byte[] output = new byte[input.length - 2];
		for (int i = 0; i < (input.length - 2); i++)
			output[i] = input[i];
		return output;
	}

	/**
	 * Writes 8 fresh random bytes into rnd at offset 5, after the 5-byte command header. rnd is
	 * changed in place and returned as internalAuthCommand, so it needs at least 13 bytes.
	 */
	public static CryptoResult generateRandomBlock(byte[] rnd) {
		CryptoResult crypto_return = new CryptoResult();
		try {
			SecureRandom macSr = SecureRandom.getInstance("SHA1PRNG");
			byte[] randomData = new byte[8];
			macSr.nextBytes(randomData);

			System.arraycopy(randomData, 0, rnd, 5, 8);

			crypto_return.internalAuthCommand = rnd;
			crypto_return.random = randomData;

		} catch (Exception e) {
			return null;
		}
		return crypto_return;
	}

	/**
	 * Big-endian increment in place with carry; the same array is returned. For example
	 * {0x00,0xFF} becomes {0x01,0x00}. If every byte was 0xFF, all bytes end up zero and
	 * IllegalStateException is thrown.
	 */
	static byte[] incrementCounter(byte[] ssc) {

		for (int byteIndex = ssc.length - 1; byteIndex >= 0; byteIndex--) {

			byte oldValue = ssc[byteIndex];
			byte newValue = (byte) (oldValue + 1);
			ssc[byteIndex] = newValue;

			if (newValue != 0) {
				return ssc;
			}

		}

		throw new IllegalStateException("Counter overflow");

	}

	/**
	 * Pads the whole array, so the result is always one to eight bytes longer than data.
	 */
	public static byte[] padBlock(byte[] data) {
		return padToBlock(data, data.length);
	}

	/**
	 * Reads three consecutive DER objects. The first supplies identity (issuer), authName and
	 * authCertPath, and the second supplies signName and signCertPath. On failure the error is
	 * logged and the partly filled result is returned rather than null.
	 */
	public static CryptoResult parseAsn1Keys(byte[] key) {
		CryptoResult result = new CryptoResult();

		try {
			ByteArrayInputStream is = new ByteArrayInputStream(key);
			ASN1InputStream ais = new ASN1InputStream(is);
			DERObject objVer = ais.readObject();
			DERObject objAut = ais.readObject();
			DERObject objFirma = ais.readObject();

			DnieCertParser parserVer = new DnieCertParser();
			parserVer.parse(objVer);

			result.identity = parserVer.getIssuerName();
			result.authName = parserVer.getSubjectName();
			result.authCertPath = parserVer.getSerialBytes();

			DnieCertParser parserAut = new DnieCertParser();
			parserAut.parse(objAut);
			result.signName = parserAut.getSubjectName();
			result.signCertPath = parserAut.getSerialBytes();

			return result;
		} catch (Exception e) {
			Log.e("b", e.getLocalizedMessage(), e);
		}
		return result;
	}

	/**
	 * Skips an 8-byte header and inflates the rest as zlib data. Buffers shorter than 8 bytes
	 * throw NegativeArraySizeException.
	 */
	public static byte[] inflateAfterHeader(byte[] buffer) {
		byte[] nuevo = new byte[buffer.length - 8];
		int j = 0;
		for (int i = 8; i < buffer.length; i++)
			nuevo[j++] = buffer[i];

		return inflate(nuevo);
	}

	/**
	 * Both top-level objects follow the same path: element 2 (tagged), its first sequence, that
	 * sequence's first octet string, and octet bytes 2 and 3. The second object is read first and
	 * fills signKeyRef.
	 */
	public static CryptoResult parseOctetPair(byte[] source) {
		CryptoResult result = new CryptoResult();

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(source);
			ASN1InputStream ais = new ASN1InputStream(bais);
			// The first object is kept and walked last, for authKeyRef.
			DERObject obj = ais.readObject();

			DERSequence seq = (DERSequence) ais.readObject();
			DERTaggedObject tgg = (DERTaggedObject) seq.getObjectAt(2);
			seq = (DERSequence) tgg.getObject();

			seq = (DERSequence) seq.getObjectAt(0);
			DEROctetString ocs = (DEROctetString) seq.getObjectAt(0);

			result.signKeyRef = new byte[2];
			result.signKeyRef[0] = ocs.getOctets()[2];
			result.signKeyRef[1] = ocs.getOctets()[3];

			seq = (DERSequence) obj;
			tgg = (DERTaggedObject) seq.getObjectAt(2);
			seq = (DERSequence) tgg.getObject();

			seq = (DERSequence) seq.getObjectAt(0);
			ocs = (DEROctetString) seq.getObjectAt(0);
			result.authKeyRef = new byte[2];
			result.authKeyRef[0] = ocs.getOctets()[2];
			result.authKeyRef[1] = ocs.getOctets()[3];

		} catch (Exception e) {
			// Any cast, index or parse failure discards the partly filled result.
			return null;
		}
		return result;
	}

	/**
	 * Reverses padToBlock. Trailing zeros are scanned back to a 0x80 byte, which is removed along
	 * with them. If another non-zero byte is met first, no 0x80 byte is found, or the last byte is
	 * neither 0 nor 0x80, the input is returned unchanged.
	 */
	public static byte[] stripPadding(byte[] input) {
		int strip = input.length - 1;
		if (input[strip] == 0 || input[strip] == (byte) 128) {
			for (; strip >= 0; strip--) {
				if (input[strip] == (byte) 128)
					break;
				if (input[strip] != 0x00)
					return input;
			}
		}
		// strip is below zero when every byte was zero. For {0x41,0x80,0x00,0x00} the scan stops
		// at index 1 and {0x41} is returned.
		if (strip < 0 || input[strip] != (byte) 128)
			return input;

		return copyRange(input, 0, strip);
	}


	/**
	 * Unwraps a secure-messaging response made of an optional 0x87 object (encrypted data), a 0x99
	 * object and a required 0x8E MAC, in that order. Returns the decrypted data followed by the
	 * two value bytes of the 0x99 object, or null on any failure.
	 */
	public static CryptoResult decryptMessage(byte[] apduEncrypted, byte[] channel_response,
			byte[] key_mac, byte[] ssc, boolean TripleDesFlag) {

		CryptoResult crypto_return = new CryptoResult();

		try {
			TlvTag tag87 = new TlvTag(0x87);
			TlvTag tag8E = new TlvTag(0x8E);
			TlvTag tag99 = new TlvTag(0x99);

			byte[] tlvElement = null;
			byte[] tlvElement2 = null;

			TlvElement element87 = null;
			TlvElement element99 = null;

			TlvElement tlv_Element = new TlvElement();
			ByteArrayInputStream apdu_bis = new ByteArrayInputStream(
					apduEncrypted);
			tlv_Element.read(apdu_bis);

			// Each optional object consumes one TLV, so the next read is checked against the next
			// expected tag.
			if (tlv_Element.getTag().equals(tag87)) {
				element87 = tlv_Element;
				tlv_Element = new TlvElement();
				tlv_Element.read(apdu_bis);
			}

			if (tlv_Element.getTag().equals(tag99)) {
				element99 = tlv_Element;
				tlv_Element = new TlvElement();
				tlv_Element.read(apdu_bis);
			}

			if (!tlv_Element.getTag().equals(tag8E))
				throw new Exception("Missing MAC in secure messaging response");
			byte[] receivedMac = tlv_Element.getValue();

			if (element87 != null) {
				tlvElement = element87.getBytes();
				tlvElement2 = element99.getBytes();
				tlvElement = concat(tlvElement, tlvElement2);
			} else {
				tlvElement = element99.getBytes();
			}
			// checksum over the received data objects, compared with the received MAC
			byte[] computedMac = desMac(padBlock(tlvElement), incrementCounter(ssc), key_mac,
					TripleDesFlag);
			// A missing 8E value fails the same way as a wrong MAC.
			if (receivedMac == null || !MessageDigest.isEqual(computedMac, receivedMac))
				throw new Exception("Error checking MAC in secure messaging response");

			tlvElement2 = element99.getBytes();

			if (element87 != null) {
				tlvElement = element87.getValue();
				// The first value byte is the padding indicator written by encryptMessage, so
				// decryption starts at offset 1. channel_response is used as the 3DES key.
				tlvElement = tripleDesCrypt(copyRange(tlvElement, 1,
						tlvElement.length - 1), false, channel_response);
				tlvElement = stripPadding(tlvElement);
			} else
				tlvElement = new byte[0];

			// In the encoded 0x99 object, bytes 0 and 1 are tag and length, so indices 2 and 3 are
			// its two value bytes.
			tlvElement = appendTwoBytes(tlvElement, tlvElement2[2],
					tlvElement2[3]);
			crypto_return.data = tlvElement;

			return crypto_return;

		} catch (Exception e) {
			return null;
		}
	}


	/**
	 * Wraps a plain APDU: the data goes into a 0x87 object, Le goes into a 0x97 object, and a MAC
	 * over the header and both objects goes into a 0x8E object. The result is header, one length
	 * byte, then the three objects.
	 */
	public static CryptoResult encryptMessage(byte[] apdusincrypt, byte[] channel_response,
			byte[] key_mac, byte[] ssc, boolean flagSM) {
		CryptoResult crypto_return = new CryptoResult();

		try {
			PacketHeader apdu = new PacketHeader(apdusincrypt);

			TlvTag tag_DO_87 = new TlvTag(0x87);
			TlvTag tag_DO_97 = new TlvTag(0x97);
			TlvTag tag_DO_8E = new TlvTag(0x8E);

			byte arrayBytes[];

			// ORs 0x0C into the class byte; for example 0x00 becomes 0x0C.
			byte cl = (byte) (apdu.getClassByte() | 12);
			byte ins = (byte) apdu.getInstructionByte();
			byte p1 = (byte) apdu.getP1();
			byte p2 = (byte) apdu.getP2();
			int lc = apdu.getLc();
			byte[] data = apdu.getData();
			int le = apdu.getLe();

			byte[] do87 = new byte[0];
			byte[] do97 = new byte[0];

			TlvElement dotlv = new TlvElement();

			// Only the first lc bytes are padded and encrypted, then prefixed with the 0x01
			// indicator byte that decryptMessage skips.
			if (data.length != 0) {
				dotlv.setTag(tag_DO_87);
				arrayBytes = tripleDesCrypt(padToBlock(data, lc), true,
						channel_response);
				dotlv.setValue(prependByte((byte) 0x01, arrayBytes));
				do87 = dotlv.getBytes();
			}

			// Le is cut to one byte, so 256 is sent as 0x00.
			if (le != 0) {
				dotlv.setTag(tag_DO_97);
				dotlv.setValue(new byte[] { (byte) le });
				do97 = dotlv.getBytes();
			}

			// The single dotlv is re-tagged for each object; every getBytes call takes its bytes
			// before the next setTag or setValue.
			arrayBytes = concat(do87, do97);
			// MAC input is the 4 header bytes padded to 8 (cl ins p1 p2 80 00 00 00), then the 87
			// and 97 objects, padded again.
			arrayBytes = padBlock(concat(
					packFourBytes(cl, ins, p1, p2), arrayBytes));

			dotlv.setTag(tag_DO_8E);
			// The ssc is advanced in place here, once per wrapped command. flagSM picks an 8-byte
			// or 4-byte MAC.
			arrayBytes = desMac(arrayBytes, incrementCounter(ssc), key_mac, flagSM);
			dotlv.setValue(arrayBytes);

			byte[] do8E = dotlv.getBytes();
			arrayBytes = new byte[5 + do87.length + do97.length + do8E.length];
			arrayBytes[0] = cl;
			arrayBytes[1] = ins;
			arrayBytes[2] = p1;
			arrayBytes[3] = p2;
			// The length byte counts only the three objects; totals above 255 wrap.
			arrayBytes[4] = (byte) (do87.length + do97.length + do8E.length);

			System.arraycopy(do87, 0, arrayBytes, 5, do87.length);
			System.arraycopy(do97, 0, arrayBytes, 5 + do87.length, do97.length);
			System.arraycopy(do8E, 0, arrayBytes, 5 + do87.length + do97.length,
					do8E.length);

			crypto_return.data = arrayBytes;

		} catch (Exception e) {
			Log.e("ManagerOpenSSL", e.getLocalizedMessage(), e);
			return null;
		}

		return crypto_return;
	}

	/**
	 * XORs the two arrays as unsigned big-endian numbers and right-aligns the result into an array
	 * of arg1's length, restoring leading zeros BigInteger drops. A 9-byte result from a sign byte
	 * is cut to bytes 1..8. For example, if the XOR gives 0x80 followed by seven zero bytes,
	 * toByteArray returns {0x00,0x80,...}, which is trimmed back to 8 bytes.
	 */
	public static byte[] xorTail(final byte[] arg1, final byte[] arg2) {
		byte[] xorParam1 = new BigInteger(1, arg1).xor(new BigInteger(1, arg2))
				.toByteArray();
		if (xorParam1.length > 8) {
			xorParam1 = copyRange(xorParam1, 1, 8);

		}
		byte[] xorArray = new byte[arg1.length];

		for (int i = 0; i < xorArray.length; i++)
			xorArray[i] = (byte) 0;

		System.arraycopy(xorParam1, 0, xorArray, arg1.length - xorParam1.length,
				xorParam1.length);
		return xorArray;
	}

	/**
	 * Builds 0x6A | random padding | 32 random bytes | SHA-1(padding, random, nonce, srnd) | 0xBC.
	 * It signs this with raw RSA, keeps the smaller of s and n−s, and encrypts it with the
	 * certificate's public key. The result is wrapped in a 00 82 00 00 command, and the 32 random
	 * bytes are returned as nonce.
	 */
	public static CryptoResult signBlock(byte[] mod, byte[] privateExponent, byte[] nonce, byte[] srnd, byte[] cert) {
		CryptoResult crypto_return = new CryptoResult();
		try {
			byte[] rndIntAutenticacion = new byte[32];

			MessageDigest md = MessageDigest.getInstance("SHA");
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");

			// For a 128-byte modulus, PAD_LENGTH is 128-34-20 = 74, and m2 is 74+1+32+20+1 = 128
			// bytes, exactly one modulus.
			int PAD_LENGTH = mod.length - 34 - md.getDigestLength();
			byte[] padding = new byte[PAD_LENGTH];

			sr.nextBytes(rndIntAutenticacion);
			sr.nextBytes(padding);

			md.update(padding);
			md.update(rndIntAutenticacion);
			md.update(nonce);
			byte[] final_srnd = srnd;
			// A shorter srnd goes into 8 bytes after one leading zero; for example, 7 bytes become
			// 00 followed by those 7.
			if (srnd.length < 8) {
				final_srnd = new byte[8];
				final_srnd[0] = (byte) 0;
				System.arraycopy(srnd, 0, final_srnd, 1, srnd.length);
			}
			md.update(final_srnd);
			byte[] mhash = md.digest();

			byte[] m2 = new byte[PAD_LENGTH + 1 + rndIntAutenticacion.length
					+ mhash.length + 1];

			m2[0] = 0x6a;
			m2[m2.length - 1] = (byte) 0xbc;

			System.arraycopy(padding, 0, m2, 1, padding.length);
			System.arraycopy(rndIntAutenticacion, 0, m2, 1 + PAD_LENGTH,
					rndIntAutenticacion.length);
			System.arraycopy(mhash, 0, m2, 1 + PAD_LENGTH
					+ rndIntAutenticacion.length, mhash.length);

			BigInteger nBigInt = new BigInteger(1, mod);
			BigInteger dBigInt = new BigInteger(1, privateExponent);

			final RSAPrivateKeySpec skSpec = new RSAPrivateKeySpec(nBigInt,
					dBigInt);
			final KeyFactory factory = KeyFactory.getInstance("RSA");
			final RSAPrivateKey privateKey = (RSAPrivateKey) factory
					.generatePrivate(skSpec);

			final Cipher cipher2 = Cipher.getInstance("RSA/ECB/NOPADDING");
			cipher2.init(Cipher.DECRYPT_MODE, privateKey);

			byte[] pSig = cipher2.doFinal(m2);

			BigInteger biRet = new BigInteger(1, pSig);
			BigInteger nuevo = privateKey.getModulus().subtract(biRet);
			// Keeps whichever of s and n−s is smaller.
			if (nuevo.compareTo(biRet) > 0)
				nuevo = biRet;

			byte[] clearCopy = nuevo.toByteArray();

			final Cipher cipher3 = Cipher.getInstance("RSA/ECB/NOPADDING");
			final X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(cert));
			final RSAPublicKey pubKey = (RSAPublicKey) c.getPublicKey();
			cipher3.init(Cipher.ENCRYPT_MODE, pubKey);

			byte[] r = cipher3.doFinal(clearCopy);

			byte[] m = new byte[5 + r.length];

			System.arraycopy(new byte[] { 0x00, (byte) 0x82, 0, 0 }, 0, m, 0, 4);
			// Lc is one byte; a 128-byte block is sent as 0x80.
			m[4] = (byte) r.length;
			System.arraycopy(r, 0, m, 5, r.length);

			crypto_return.externalAuthCommand = m;
			crypto_return.nonce = rndIntAutenticacion;

		} catch (Exception e) {
			return null;
		}

		return crypto_return;
	}

	/**
	 * Both keys are the first 16 bytes of SHA-1 over the XORed key followed by a 4-byte counter:
	 * 00000001 for encryption and 00000002 for MAC. The ssc is bytes 4..7 of rand_card followed by
	 * bytes 4..7 of rand_ifd, so both randoms need at least 8 bytes.
	 */
	public static CryptoResult deriveKeys(byte[] krsaLocal, byte[] krsaRemoto, byte[] rand_card,
			byte[] rand_ifd, boolean triple) {
		CryptoResult crypto_return = new CryptoResult();
		try {
			byte[] key_enc = new byte[16];
			byte[] key_mac = new byte[16];
			byte[] ssc = new byte[8];

			final BigInteger v1 = new BigInteger(1, krsaLocal);
			final BigInteger v2 = new BigInteger(1, krsaRemoto);

			final byte[] data = v1.xor(v2).toByteArray();
			final byte[] key = new byte[krsaLocal.length];

			// right-align the XOR result in the key buffer
			if (data.length >= key.length)
				System.arraycopy(data, data.length - key.length, key, 0, key.length);
			else
				System.arraycopy(data, 0, key, key.length - data.length, data.length);

			MessageDigest sha = MessageDigest.getInstance("SHA");
			sha.update(key);
			sha.update(ByteUtils.decodeHex("00000001"));
			byte[] dig = sha.digest();
			System.arraycopy(dig, 0, key_enc, 0, 16);

			sha = MessageDigest.getInstance("SHA");
			sha.update(key);
			sha.update(ByteUtils.decodeHex("00000002"));
			dig = sha.digest();
			System.arraycopy(dig, 0, key_mac, 0, 16);

			System.arraycopy(rand_card, 4, ssc, 0, 4);
			System.arraycopy(rand_ifd, 4, ssc, 4, 4);

			crypto_return.encKey = key_enc;
			crypto_return.macKey = key_mac;
			crypto_return.ssc = ssc;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return crypto_return;
	}

	/**
	 * Appends 0x80, then zeros up to the next multiple of 8, after the first length bytes of
	 * message. For length 5 the result is 8 bytes with 0x80 at index 5. For length 8 it grows to
	 * 16, because at least one pad byte is always added.
	 */
	public static byte[] padToBlock(byte[] message, int length) {
		int paddedLength = ((length / 8) + 1) * 8;
		byte[] b = new byte[paddedLength];
		System.arraycopy(message, 0, b, 0, length);
		b[length] = (byte) 0x80;
		for (length++; length < b.length; length++)
			b[length] = (byte) 0x00;
		return b;
	}

	public static byte[] packFourBytes(byte byte0, byte byte1, byte byte2,
			byte byte3) {
		// Always yields 8 bytes: b0 b1 b2 b3 80 00 00 00.
		byte[] b = { byte0, byte1, byte2, byte3 };
		return padToBlock(b, b.length);
	}

	public static byte[] concat(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	public static byte[] prependByte(byte b, byte[] a) {
		byte[] c = new byte[a.length + 1];
		c[0] = b;
		System.arraycopy(a, 0, c, 1, a.length);
		return c;
	}

	public static byte[] appendTwoBytes(byte[] input, byte byte0, byte byte1) {
		byte[] output;
		int len = 0;
		// A null input is treated as empty, giving just the two bytes.
		if (input == null) {
			output = new byte[2];
		} else {
			len = input.length;
			output = new byte[len + 2];
			System.arraycopy(input, 0, output, 0, len);
		}

		output[len++] = byte0;
		output[len++] = byte1;
		return output;
	}

	public static byte[] copyRange(byte[] input, int start, int count) {
		byte[] output = new byte[count];
		System.arraycopy(input, start, output, 0, count);
		return output;
	}

	/**
	 * Runs two-key 3DES in CBC mode with a zero IV. The 24-byte key is cka's first 16 bytes plus
	 * its first 8 again (K1 K2 K1). NoPadding means input must be a multiple of 8 bytes.
	 */
	static byte[] tripleDesCrypt(byte[] input, boolean encrypt, byte[] cka)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		byte[] keyBytes = new byte[24];
		System.arraycopy(cka, 0, keyBytes, 0, 16);
		System.arraycopy(cka, 0, keyBytes, 16, 8);
		byte[] IVBytes = new byte[8];
		for (int i = 0; i < IVBytes.length; i++)
			IVBytes[i] = (byte) 0x00;

		SecretKeySpec desKey = new SecretKeySpec(keyBytes, "DESede");
		Cipher desCipher = Cipher.getInstance("DESede/CBC/NoPadding");
		desCipher.init(mode, desKey, new IvParameterSpec(IVBytes));

		return desCipher.doFinal(input);
	}

	/**
	 * Encrypts ssc with single DES under the first 8 key bytes. Each block except the last is
	 * XORed into the chain and DES-encrypted, and the last XORed block goes through 3DES (K1 K2
	 * K1). paddedData must be a non-empty multiple of 8, and ssc 8 bytes.
	 */
	static byte[] desMac(byte[] paddedData, byte[] ssc, byte[] ckb,
			boolean ttdes) throws InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		byte[] skb = new byte[8];
		System.arraycopy(ckb, 0, skb, 0, 8);
		SecretKeySpec key1 = new SecretKeySpec(skb, "DES");
		Cipher desCipher = Cipher.getInstance("DES/ECB/NoPadding");
		IvParameterSpec IvSpec;
		byte[] buffer = ssc;
		byte[] res = null;

		IvSpec = new IvParameterSpec(buffer);
		desCipher.init(Cipher.ENCRYPT_MODE, key1);
		res = desCipher.doFinal(buffer);
		int i = 0;
		// For 16 bytes of data the loop runs once (i = 0), and the block at offset 8 is handled
		// after it. For 8 bytes the loop is skipped.
		for (i = 0; i < paddedData.length - 8; i += 8) {
			try {
				buffer = xorTail(res, copyRange(paddedData, i, 8));
			} catch (Exception e) {
				// Rewraps failures so they fit the declared throws list.
				throw new NoSuchAlgorithmException(e);
			}
			IvSpec = new IvParameterSpec(ssc);
			desCipher.init(Cipher.ENCRYPT_MODE, key1);
			res = desCipher.doFinal(buffer);
		}
		buffer = xorTail(res, copyRange(paddedData, i, 8));

		byte[] key2 = new byte[24];
		System.arraycopy(ckb, 0, key2, 0, 16);
		System.arraycopy(ckb, 0, key2, 16, 8);
		SecretKeySpec key3 = new SecretKeySpec(key2, "DESede");
		desCipher = Cipher.getInstance("DESede/ECB/NoPadding");

		IvSpec = new IvParameterSpec(ssc);
		desCipher.init(Cipher.ENCRYPT_MODE, key3);
		res = desCipher.doFinal(buffer);

		// The first 8 bytes are returned when ttdes is set, else the first 4.
		int size = ttdes ? 8 : 4;
		return copyRange(res, 0, size);
	}

	private static byte[] inflate(byte[] data) {
		Inflater decompresser = new Inflater();
		decompresser.setInput(data);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		try {
			// Reads in 1024-byte chunks and stops at the first call that yields no bytes, as at
			// the end of the stream.
			while (true) {
				int count = decompresser.inflate(buf);
				if (count == 0)
					break;
				if (count == 0)
					throw new RuntimeException("bad zip data, size:"
							+ data.length);
				bos.write(buf, 0, count);
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		} finally {
			// Runs on every path to release the Inflater's native resources.
			decompresser.end();
		}

		return bos.toByteArray();
	}

}
