/*
 * A non-cancelable fingerprint dialog that implements PBBiometryGUI, so the biometry object calls
 * its display methods. Each of those methods posts its view update to the activity's UI thread
 * through runOnUiThread. thumbIndex is the shared state: displayChosenImage advances it to fill
 * the next of two thumbnail slots, and displayEvent reads it to choose between the first-swipe
 * prompt and the repeat prompt. The cancel button only forwards to biometry.cancel().
 * getChosenPicture reads back whatever bitmap the main fingerprint view holds at that moment.
 */
package com.talvivan.lib.fingerprint;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnevan.android.mtk.api.bio.PBBiometry;
import com.galnevan.android.mtk.api.bio.PBBiometryException;
import com.galnevan.android.mtk.api.bio.PBBiometryGUI;
import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryImage;
import com.talvivan.lib.R;

public class TactivoDialog extends Dialog implements PBBiometryGUI {

	private TextView instructionText, errorText;
	private Activity activity;
	private ImageView fingerprintView;
	/**
	 * Starts at -1, meaning no image has been chosen yet; the first chosen image moves it to 0 and
	 * the second to 1.
	 */
	private int thumbIndex = -1;
	private ImageView[] thumbViews;
	private PBBiometry biometry;

	public TactivoDialog(Activity activity, PBBiometry biometry) {
		super(activity);
		this.activity = activity;
		this.biometry = biometry;
		// Back and outside taps do not close the dialog, so the cancel button is the user's way
		// out.
		setCancelable(false);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.WHITE));
		// Must run before setContentView, because Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dialog_tactivo_enroll);
		
		instructionText = findViewById(R.id.instructionText);
		errorText = findViewById(R.id.errorText);
		fingerprintView = findViewById(R.id.fingerprint);
		thumbViews = new ImageView[2];
		thumbViews[0] = findViewById(R.id.thumb1);
		thumbViews[1] = findViewById(R.id.thumb2);
		
		Button cancelButton = findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A PBBiometryException from cancel is ignored, and the dialog shows nothing about
				// it.
				try {
					TactivoDialog.this.biometry.cancel();
				} catch (PBBiometryException e) {
				}
			}
		});
	}
	
	@Override
	public void displayChosenImage(final PBBiometryImage image) throws PBBiometryException {
		// The slot is taken on the calling thread before posting, so each call keeps its own index
		// even if the runnables run later.
		final int index = ++thumbIndex;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The same bitmap, rounded with a 20 px corner radius, goes to both the large view
				// and the thumbnail.
				Bitmap rounded = getRoundedCornerBitmap(image.getBitmap(), 20);
				fingerprintView.setImageBitmap(rounded);
				thumbViews[index].setImageBitmap(rounded);
				errorText.setText("");
			}
		});
	}

	@Override
	public void displayEvent(final PBEvent event, PBBiometryFinger finger) throws PBBiometryException {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Events not listed here leave all views unchanged.
				switch (event) {
				case PBEventAlertAreaTooSmall: 
					errorText.setText("small area"); 
					break;
				case PBEventAlertImageCaptured: 
					instructionText.setText(""); 
					break;
				case PBEventAlertQualityTooBad: 
					errorText.setText(getContext().getString(R.string.tactivo_low_quality)); 
					break;
				case PBEventAlertSwipeTooFast: 
					errorText.setText(getContext().getString(R.string.tactivo_too_fast)); 
					break;
				case PBEventPromptSwipeFinger: 
					// Before any chosen image, thumbIndex is -1, so the first swipe prompt shows;
					// after one image it is 0, so the repeat prompt shows.
					if (thumbIndex > -1) {
						instructionText.setText(getContext().getString(R.string.tactivo_repeat));
					} else {
						instructionText.setText(getContext().getString(R.string.tactivo_swipe));
					}
					break;
				}
			}
		});

	}

	@Override
	public void displayImage(final PBBiometryImage image) throws PBBiometryException {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shows the raw bitmap without rounding, and leaves the thumbnails and the error
				// text as they are.
				fingerprintView.setImageBitmap(image.getBitmap());
			} 
		});
	}

	@Override
	public void displayQuality(int value1, int value2, int value3, int value4) throws PBBiometryException {
		// display no quality values
	}
	
	/**
	 * Draws an opaque rounded rectangle on a transparent ARGB_8888 bitmap of the source's size,
	 * then draws the source with SRC_IN. Source pixels survive only where that rectangle is
	 * opaque, so the corners become transparent. pixels is the corner radius in both x and y.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xffffffff;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// With SRC_IN, only the alpha of the white shape matters; its colour does not reach the
		// output.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	public Bitmap getChosenPicture(){
		// After displayChosenImage this is the rounded copy, and after displayImage it is the raw
		// bitmap. setImageBitmap wraps bitmaps in a BitmapDrawable, which is what the cast relies
		// on.
		return ((BitmapDrawable)fingerprintView.getDrawable()).getBitmap();
	}

}
