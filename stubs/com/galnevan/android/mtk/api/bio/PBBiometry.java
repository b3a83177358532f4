// Stand-in for the fingerprint reader's SDK (a device): not the vendor's code. The finger on the
// reader is the image set with setFingerImage; alerts queued with queueAlerts reject the next swipes.
package com.galnevan.android.mtk.api.bio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.galnevan.android.mtk.api.PBInitializedCallback;
import com.galnevan.android.mtk.api.bio.PBBiometryGUI.PBEvent;
import com.galnevan.android.mtk.biometrics.PBBiometryDatabase;
import com.galnevan.android.mtk.biometrics.PBBiometryEnrollConfig;
import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryImage;
import com.galnevan.android.mtk.biometrics.PBBiometryTemplate;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PBBiometry {

	/** Rejected swipes after which an enrolment fails. */
	private static final int MAX_REJECTED_SWIPES = 3;

	private static volatile Bitmap fingerImage;
	private static final ConcurrentLinkedQueue<PBEvent> alerts = new ConcurrentLinkedQueue<PBEvent>();

	private volatile boolean cancelled;

	public PBBiometry(Context context, PBInitializedCallback callback) {
		callback.initialized();
	}

	/** The finger on the reader; null when no reader is attached. */
	public static void setFingerImage(Bitmap image) {
		fingerImage = image;
	}

	/** The finger on the reader, as an encoded image (PNG, JPEG...). */
	public static void setFingerImage(byte[] encodedImage) {
		fingerImage = BitmapFactory.decodeByteArray(encodedImage, 0, encodedImage.length);
	}

	/** Each alert is reported by the next swipe, which it rejects (but PBEventAlertImageCaptured). */
	public static void queueAlerts(PBEvent... events) {
		alerts.addAll(Arrays.asList(events));
	}

	/**
	 * Captures nbrOfImages images of the finger, shows them on gui and saves the template made
	 * from them in database. The last argument is not used.
	 */
	public void enrollFinger(PBBiometryFinger finger, PBBiometryDatabase database, PBBiometryGUI gui,
			int nbrOfImages, PBBiometryEnrollConfig config, Object unused) throws PBBiometryException {
		cancelled = false;
		Bitmap bitmap = fingerImage;
		if (bitmap == null) {
			throw new PBBiometryException(PBBiometryException.ERROR_NO_READER, "No reader attached");
		}
		int rejected = 0;
		for (int chosen = 0; chosen < nbrOfImages; ) {
			gui.displayEvent(PBEvent.PBEventPromptSwipeFinger, finger);
			if (cancelled) {
				throw new PBBiometryException(PBBiometryException.ERROR_CANCELLED, "Enrollment cancelled");
			}
			PBBiometryImage image = new PBBiometryImage(bitmap);
			gui.displayImage(image);
			PBEvent alert = alerts.poll();
			if (alert != null && alert != PBEvent.PBEventAlertImageCaptured) {
				gui.displayEvent(alert, finger);
				if (++rejected == MAX_REJECTED_SWIPES) {
					throw new PBBiometryException(PBBiometryException.ERROR_CAPTURE_FAILED, "Capture failed");
				}
				continue;
			}
			gui.displayEvent(PBEvent.PBEventAlertImageCaptured, finger);
			gui.displayChosenImage(image);
			chosen++;
		}
		database.saveTemplate(finger, new PBBiometryTemplate(grayTemplate(bitmap)));
	}

	public void cancel() throws PBBiometryException {
		cancelled = true;
	}

	/** Width and height (4 bytes each), then one gray byte a pixel, row by row. */
	private static byte[] grayTemplate(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		ByteBuffer template = ByteBuffer.allocate(8 + pixels.length).putInt(width).putInt(height);
		for (int pixel : pixels) {
			template.put((byte) ((Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100));
		}
		return template.array();
	}
}
