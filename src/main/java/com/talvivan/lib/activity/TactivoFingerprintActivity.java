/*
 * Enrolls a fingerprint on an external reader through a biometrics API and returns the stored
 * template, Base64-encoded, plus the chosen fingerprint image as the activity result. onCreate
 * sets up the view, the local template database and the biometry object, then starts a capture at
 * once. Each capture shows a full-screen dialog and runs the blocking enrollment on a background
 * thread. Success posts the result and shows an info dialog whose accept button finishes the
 * activity. Failure writes an error message, and the capture button can retry. A receiver for
 * device attach and detach is registered in onStart and removed in onStop.
 */
package com.talvivan.lib.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.galnevan.android.mtk.api.PBInitializedCallback;
import com.galnevan.android.mtk.api.bio.PBBiometry;
import com.galnevan.android.mtk.api.bio.PBBiometryException;
import com.galnevan.android.mtk.biometrics.PBBiometryEnrollConfig;
import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryUser;
import com.talvivan.lib.R;
import com.talvivan.lib.fingerprint.LocalDatabase;
import com.talvivan.lib.fingerprint.TactivoAccesoryListener;
import com.talvivan.lib.fingerprint.TactivoDialog;

import org.apache.commons.codec.binary.Base64;

public class TactivoFingerprintActivity extends FragmentActivity {
	/**
	 * Intent extra key for optional help text. An empty value hides the help view in the capture
	 * dialog.
	 */
	public static final String EXTRAS_HELP_TEXT = "extrasHelpText";
	/**
	 * Set in initBiometry. startFingerprintCapture does nothing while it is null.
	 */
	PBBiometry biometry;
	private TextView detectionErrorView;
	private String helpText;

	/**
	 * The callbacks only log failure and lost connection. initialized takes no action.
	 */
	private void initBiometry() {
		biometry = new PBBiometry(this.getApplicationContext(),
				new PBInitializedCallback() {

					@Override
					public void initializationFailed() {
						Log.d(getClass().getName(), "Unable to initialize the Biometrics API.\nPerhaps the Tactivo Manager is not installed.");
					}

					@Override
					public void initialized() {
					}

					@Override
					public void uninitialized() {
						Log.d(getClass().getName(), "Biometrics API connection has been lost");
					}
				});
	}

	/**
	 * Builds a new finger descriptor (right index, user 32) on each call. returnTemplate looks up
	 * the template with this same descriptor, so it must match what enrollment used.
	 */
	public PBBiometryFinger getFinger() {
		return new PBBiometryFinger(
				PBBiometryFinger.PBFingerPosition.PBFingerPositionRightIndex, new PBBiometryUser(
						32));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tactivo_fingerprint);
		// The "" default keeps helpText non-null for the isEmpty check in startFingerprintCapture.
		helpText = getIntent().getExtras().getString(EXTRAS_HELP_TEXT, "");
		detectionErrorView = findViewById(R.id.detection_error);
		detectionErrorView.setText("");
		// Retry button: any exception while starting a capture becomes a short toast instead of a
		// crash.
		findViewById(R.id.btn_capture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					startFingerprintCapture();
				} catch (Exception e) {
					Toast.makeText(TactivoFingerprintActivity.this, "Exception", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Must run before any capture, because enrollment and returnTemplate both call
		// LocalDatabase.getInstance().
		LocalDatabase.initInstance(this);
		initBiometry();
		startFingerprintCapture();
	}

	/**
	 * Creates and registers filter for device attached intent
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Register the Tactivo device listener
		IntentFilter deviceFilter = new IntentFilter(
				TactivoAccesoryListener.DEVICE_ATTACHED);
		// Listens for both attach and detach broadcasts with the single shared accessory listener.
		deviceFilter.addAction("com.galnevan.android.mtk.DEVICE_DETACHED");
		registerReceiver(TactivoAccesoryListener.getInstance(), deviceFilter);
	}

	@Override
	protected void onStop() {
		// Mirrors the registration in onStart. Unregistering a receiver that was never registered
		// throws IllegalArgumentException, so the two calls must stay paired.
		unregisterReceiver(TactivoAccesoryListener.getInstance());
		super.onStop();
	}

	protected void showInfoDialog(final String message, final int title) {
		// Posted to the UI thread because this is called from the capture thread. Accepting the
		// dialog finishes the activity.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						TactivoFingerprintActivity.this);
				builder.setMessage(message)
						.setTitle(title)
						.setPositiveButton(
								getString(R.string.common_accept),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										TactivoFingerprintActivity.this
												.finish();
									}
								});
				AlertDialog dialog = builder.create();
				dialog.show();
			}

		});
	}

	private void startFingerprintCapture() {
		if (biometry != null) {

			// The dialog receives the biometry object and is also passed to enrollFinger, which
			// reports capture progress through it.
			final TactivoDialog tactivoDialog = new TactivoDialog(this,
					biometry);

			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			// Copies the dialog's current window attributes and stretches them to full screen.
			// They are applied only after show().
			params.copyFrom(tactivoDialog.getWindow().getAttributes());
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;

			TextView helpTextView = tactivoDialog
					.findViewById(R.id.helpText);
			if (!helpText.isEmpty()) {
				helpTextView.setText(helpText);
			} else {
				helpTextView.setVisibility(View.GONE);
			}
			tactivoDialog.show();
			tactivoDialog.getWindow().setAttributes(params);

			// enrollFinger blocks until capture ends, so it runs off the UI thread to keep the
			// dialog responsive.
			Thread captureThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// On success the template is stored in the local database, which is where
						// returnTemplate reads it back.
						biometry.enrollFinger(getFinger(),
								LocalDatabase.getInstance(), tactivoDialog, 2,
								new PBBiometryEnrollConfig(), null);
						showInfoDialog(
								getString(R.string.tactivo_capture_ok),
								R.string.talvivan);

						// The result is set here, before the user accepts the info dialog that
						// finishes the activity; on the UI thread, once the dialog shows the chosen image.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								returnTemplate(tactivoDialog.getChosenPicture());
							}
						});

					} catch (final PBBiometryException e) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Any biometry error other than a failed capture is reported as a
								// device-check message.
								String errorMsg = getString(R.string.tactivo_check_device);
								if (e.getBiometryError() == PBBiometryException.ERROR_CAPTURE_FAILED) {
									errorMsg = getString(R.string.tactivo_capture_ko);

								}
								detectionErrorView.setText(errorMsg);
							}
						});
					} finally {
						// Runs on success and failure alike, so the capture dialog never stays
						// open after enrollment returns.
						if (tactivoDialog != null) {
							tactivoDialog.dismiss();
						}
					}
				}
			});
			captureThread.start();
		}
	}

	/**
	 * Reads the enrolled template for getFinger() from the local database and Base64-encodes it.
	 * It then adds the template string and the image to the launching intent, so any extras that
	 * intent already carried are returned as well.
	 */
	private void returnTemplate(Bitmap chosenPicture) {

		try {
			byte[] fingerprintData = LocalDatabase
					.getInstance().getTemplate(getFinger()).getData();
			int width = chosenPicture.getWidth();
			int height = chosenPicture.getHeight();

			// Base64 output is ASCII, so decoding it as UTF-8 gives the exact encoded text.
			String template = new String(
					Base64.encodeBase64(fingerprintData), "UTF-8");

            Intent returnIntent;
            if (getIntent() != null) {
                returnIntent = getIntent();
            } else {
                returnIntent = new Intent();
            }

			returnIntent.putExtra("template", template);
			returnIntent.putExtra("bitmap", chosenPicture);

			// Only sets the result. The activity ends when the user accepts the info dialog.
			setResult(RESULT_OK, returnIntent);
		} catch (Exception e) {
			// On any failure no result is set, so the caller receives the default RESULT_CANCELED.
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			Log.e(this.getClass().getName(), e.getMessage(), e);
		}
	}
}
