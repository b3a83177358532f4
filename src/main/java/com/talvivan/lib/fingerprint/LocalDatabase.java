package com.talvivan.lib.fingerprint;

import android.content.Context;

import com.galnevan.android.mtk.biometrics.PBBiometryDatabase;
import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * Templates of the enrolled fingers, one per user and finger position. The enrollment writes the
 * template here and TactivoFingerprintActivity reads it back right after, so it is kept in memory
 * only and no fingerprint data is written to the device.
 */
public class LocalDatabase implements PBBiometryDatabase {

	private static LocalDatabase instance;
	private final Map<String, PBBiometryTemplate> templates = new HashMap<String, PBBiometryTemplate>();

	public static synchronized void initInstance(Context context) {
		if (instance == null) {
			instance = new LocalDatabase();
		}
	}

	public static synchronized LocalDatabase getInstance() {
		return instance;
	}

	@Override
	public synchronized void saveTemplate(PBBiometryFinger finger, PBBiometryTemplate template) {
		templates.put(key(finger), template);
	}

	public synchronized PBBiometryTemplate getTemplate(PBBiometryFinger finger) {
		return templates.get(key(finger));
	}

	private static String key(PBBiometryFinger finger) {
		return finger.getUser().getId() + "/" + finger.getPosition().name();
	}
}
