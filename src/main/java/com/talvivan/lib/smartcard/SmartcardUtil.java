/*
 * Keeps static state shared by every caller: the active card channel, the attached NFC tag with
 * its CAN, and the last certificate handler. attachCard stores the tag and, if the tag supports
 * ISO-DEP, opens a PACE channel over it. loadCertificateHandler then builds a handler from the
 * card's ATR. On the first load it may first switch the channel to a bonded Bluetooth reader,
 * while later loads reuse whatever channel is set. The remaining methods find readers and read
 * identity or card info from a DNIe or CC handler.
 */
package com.talvivan.lib.smartcard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import com.talvivan.lib.CertificateHandler;
import com.talvivan.lib.bean.TalvivanConstants;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import bluetooth.BluetoothCardChannel;
import card.dnie.ApduCommands;
import card.dnie.CardSession;
import card.dnie.CcHandler;
import certificate.CertificateStatus;
import dnie.Dnie3ApduCommands;
import dnie.DnieApduCommands;
import dnie.DnieHandler;
import emv.CreditCardHandler;
import emvaid.AidDetector;
import nfc.pace.PaceCardSession;
import app.crypto.ByteUtils;

/**
 * Utilidad para la comunicacion con las tarjetas
 */
public abstract  class SmartcardUtil {
	
	private static final String TAG = "SmartcardUtil";

	/**
	 * Overwritten on every loadCertificateHandler call, so a failed detection resets it to null.
	 */
	private static CertificateHandler certificateHandler;

	/**
	 * Set by attachCard for NFC or by initHandler for Bluetooth, and read by createHandler.
	 */
	private static CardChannel cardChannel;
	
	private static Tag nfcTag;

	/**
	 * Used only in the final DNIe attempt in createHandler.
	 */
	private static String can;

	public static CertificateHandler getCertificateHandler(Context context) {
		return loadCertificateHandler(context,false);
	}
	private static CertificateHandler initHandler(Context ctx, boolean isDebug) {
		// An attached ISO-DEP tag wins over Bluetooth. If neither is present, cardChannel keeps
		// its previous value.
		if (!hasIsoDepTag() && hasBondedReader()) {
			cardChannel = new BluetoothCardChannel(ctx);
		}
		try {
			return createHandler(ctx, isDebug);
		} catch (Exception e) {
			Log.w(TAG, "Unable to connect with the smartcard interface");
		}
		return null;
	}
	private static CertificateHandler createHandler(Context ctx, boolean isDebug) {
		try {
			byte[] atr = cardChannel.getAtr();
			// Each card family masks the ATR with its own mask and compares the result with its
			// template. The first match wins, so the order of these checks matters.
			byte[] maskedDnieAtr = ByteUtils.mask(atr, DnieApduCommands.ATR_MASK);
			if (Arrays.equals(maskedDnieAtr, DnieApduCommands.ATR)) {
				// The boolean argument is false here and true for the Dnie3 template below.
				return new DnieHandler(cardChannel, ctx, false,isDebug);
			}
			byte[] maskedDnie3Atr = ByteUtils.mask(atr, Dnie3ApduCommands.ATR_MASK);
			if (Arrays.equals(maskedDnie3Atr, Dnie3ApduCommands.ATR)) {
				return new DnieHandler(cardChannel, ctx, true,isDebug);
			}
			byte[] maskedCcAtr = ByteUtils.mask(atr, ApduCommands.atrMask);
			if (Arrays.equals(maskedCcAtr, ApduCommands.atrTemplate)) {
				return new CcHandler(cardChannel, ctx, isDebug);
			}
			// credit card
			if (AidDetector.detect(atr) != null) {
				return new CreditCardHandler(cardChannel);
			}
			// Last resort, used only for an NFC tag attached with a CAN.
			if(hasIsoDepTag() && can != null) {
				return new DnieHandler(cardChannel, ctx, can,isDebug); // try dnie anyway
			}
		} catch (Exception e) {
			Log.w(TAG, "ERROR initializing Smartcard implementation", e);
		}
		return null;
	}

	public static CertificateHandler loadCertificateHandler(Context ctx, boolean isDebug) {
		// Only the first call, or a call after a null result, can switch to a Bluetooth channel.
		// Other calls reuse the current channel, such as the PACE session from a later attachCard.
		if (certificateHandler == null) {
			certificateHandler = initHandler(ctx,isDebug);
		} else {
			certificateHandler = createHandler(ctx,isDebug);
		}
		return certificateHandler;
	}

	public static void attachCard(Context ctx, Tag tag, String can) {
		nfcTag = tag;
		SmartcardUtil.can = can;
		// A tag without ISO-DEP is still stored along with its CAN, but the previous channel stays
		// in place.
		if(hasIsoDepTag()) {
			cardChannel = new PaceCardSession(ctx, nfcTag);
		}
	}


	public static boolean isReaderDevice(BluetoothDevice device) {
	
		// A device with a null name is rejected before its address is checked. Otherwise a
		// substring match on the address, then on the name, accepts it.
		if (device != null && device.getName() != null) {
			for (String mac : TalvivanConstants.READER_MAC_ADDRESS) {
				if (device.getAddress().contains(mac)) {
					return true;
				}
			}
			for (String name : TalvivanConstants.READERS) {
				if (device.getName().contains(name)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean canHandle(CertificateHandler certificateHandler,
			CertificateStatus certificateStatus) {
		// A handler that getCardIdentity and getCardInfo know; with a status, only a valid one.
		return (certificateHandler instanceof DnieHandler || certificateHandler instanceof CcHandler)
				&& (certificateStatus == null || certificateStatus.isValid());
	}

	public static String getCardIdentity(CertificateHandler handler) {

		if (handler instanceof DnieHandler) {
			return ((DnieHandler) handler).getHashString();
		} else if (handler instanceof CcHandler) {
			// For a CC card the identity is its base64 authentication certificate; for a DNIe it
			// is the hash string above.
			return ((CcHandler) handler).readCertificateBase64(CardSession.PinType.AUTENTICACAO);
		}
		return null;
	}

	private static boolean hasIsoDepTag() {
		
		if(nfcTag != null) {
			// IsoDep.get returns null when the tag does not support ISO-DEP.
			IsoDep dep = IsoDep.get(nfcTag);
			return dep != null;
		}else {
			return false;
		}
	}

	public static CardInfo getCardInfo(CertificateHandler handler) {

		if (handler instanceof DnieHandler) {
			return ((DnieHandler) handler).getDnieInfo();
		} else if (handler instanceof CcHandler) {
			return ((CcHandler) handler).getCardInfo();
		}
		return null;
	}

	/**
	 * Returns 0 to 2, counting at most one Bluetooth reader and one NFC tag.
	 */
	public static int countConnectedReaders() {
		
		int connectedReaders = 0;
		if (hasBondedReader()) {
			connectedReaders++;
		}
		if (hasIsoDepTag()) {
			connectedReaders++;
		}
		return connectedReaders;
	}

	private static boolean hasBondedReader() {

		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		// No adapter on a device without Bluetooth.
		if (bluetoothAdapter == null) {
			return false;
		}
		Set<BluetoothDevice> bondedDevices = bluetoothAdapter
				.getBondedDevices();
		Iterator<BluetoothDevice> iterator = bondedDevices.iterator();
		// Only paired devices are checked, and the first one recognised as a reader ends the
		// search.
		while (iterator.hasNext()) {
			if (isReaderDevice(iterator.next())) {
				return true;
			}
		}
		return false;
	}
}
