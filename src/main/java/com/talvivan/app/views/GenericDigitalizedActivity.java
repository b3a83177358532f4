package com.talvivan.app.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.infomaniak.lib.pdfview.model.PdfBitmap;
import com.talvivan.app.utils.Analytics;
import com.talvivan.app.utils.CallbackSignDialog;
import com.talvivan.app.utils.CallbackWaitBackground;
import com.talvivan.app.utils.CrashReports;
import com.talvivan.app.utils.DocPath;
import com.talvivan.app.utils.TalvivanUtils;
import com.talvivan.app.views.dialogs.DigitalizedSignFragment;
import com.talvivan.digitalized_android.model.DigitalizedParams;
import com.talvivan.lib.api.v3.TalvivanApi;
import com.talvivan.lib.bean.sign.PolicyParams;
import com.talvivan.lib.util.exceptions.GenericException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import talvivan.mobile.R;

/**
 * Base de las pantallas de firma digitalizada: abre el dialogo de firma manuscrita, deja colocar la
 * firma sobre las paginas del documento y envia la firma.
 */
public abstract class GenericDigitalizedActivity extends GenericActivity {

    protected boolean immersive;

    protected View confirmButton;
    protected ViewGroup pdfViewer;
    protected View pdfViewerBackground;

    /**
     * True while the document viewer is shown.
     */
    protected boolean flagVisor;

    /**
     * The signature taken by the dialog, waiting to be placed on the document.
     */
    protected DigitalizedParams digitalizedParams;

    /**
     * One placement per page, keyed by page index.
     */
    private final Map<Integer, PdfBitmap> placements = new TreeMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        confirmButton = findViewById(R.id.confirmButton);
        pdfViewer = findViewById(R.id.pdf_viewer);
        pdfViewerBackground = findViewById(R.id.pdf_viewer_background);

        confirmButton.setOnClickListener(view -> confirmButtonClicked());

        onPreInit();
    }

    protected void onPreInit() {
        setVisorVisibility(View.GONE);
    }

    /**
     * Asks for the location permission first; the signature dialog opens once it is answered,
     * granted or not, since the location is only informative.
     */
    public void checkPermissionAndOpen() {
        if (TalvivanUtils.verifyLocationPermissions(this)) {
            initDigitalized();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == TalvivanUtils.REQUEST_LOCATION) {
            initDigitalized();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // Opens the handwritten signature dialog
    protected void initDigitalized() {
        String helpText = params.getPolicyParameters() != null
                ? params.getPolicyParameters().get(PolicyParams.DIGITALIZED_SIGN_HELP_TEXT.getKey()) : null;

        runOnUiThread(() -> {
            DigitalizedSignFragment dialog = DigitalizedSignFragment.builder()
                    .helpText(helpText)
                    .immersive(immersive)
                    .build();
            dialog.setCallback(new CallbackSignDialog() {
                @Override
                public void onResult(DigitalizedParams result, Activity activity) {
                    // Without positioning the server uses the fixed position.
                    if (params.getSignPositionEnable()) {
                        launchVisorPdf(result, activity);
                    } else {
                        endBiometricSignature(result);
                    }
                }

                @Override
                public void onDismiss() {
                }
            });
            showDialog(dialog);
        });
    }

    /**
     * Shows the pages of the first document so that the person places the signature on them.
     */
    protected void launchVisorPdf(DigitalizedParams digitalizedParams, Activity activity) {
        this.digitalizedParams = digitalizedParams;
        placements.clear();

        Analytics.getInstance(getApplicationContext()).documentDigitalizedOpen(params, immersive);

        showLoading();
        initFileToSign(params, new CallbackWaitBackground() {
            @Override
            public void onResult(Object result) {
                DocPath doc = ((List<DocPath>) result).get(0);
                runOnUiThread(() -> showPages(doc, activity));
            }
        });
    }

    private void showPages(DocPath doc, Activity activity) {
        LinearLayout pages = new LinearLayout(activity);
        pages.setOrientation(LinearLayout.VERTICAL);

        int width = pdfViewer.getWidth() > 0 ? pdfViewer.getWidth() : getResources().getDisplayMetrics().widthPixels;

        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(TalvivanUtils.getFileDocPath(this, doc), ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {

            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                Bitmap pageImage = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                pageImage.eraseColor(Color.WHITE);
                page.render(pageImage, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                ImageView pageView = new ImageView(activity);
                pageView.setAdjustViewBounds(true);
                pageView.setImageBitmap(pageImage);
                pageView.setOnTouchListener(new PagePlacer(i, pageImage, page.getWidth(), page.getHeight()));
                pages.addView(pageView, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
                page.close();
            }
        } catch (IOException | RuntimeException e) {
            // The document cannot be shown: the signature goes with the fixed position.
            Log.e(TAG, "Unable to show the document: " + e.getMessage(), e);
            endBiometricSignature(digitalizedParams);
            return;
        }

        pdfViewer.removeAllViews();
        pdfViewer.addView(pages);
        setVisorVisibility(View.VISIBLE);
    }

    /**
     * A tap on a page puts the signature there, its lower left corner on the point tapped, and
     * replaces the earlier placement on that page. The point is kept in the page's PDF coordinates
     * (points, origin at the lower left corner).
     */
    private class PagePlacer implements View.OnTouchListener {

        private final int pageIndex;
        private final Bitmap pageImage;
        private final int pageWidth;
        private final int pageHeight;

        PagePlacer(int pageIndex, Bitmap pageImage, int pageWidth, int pageHeight) {
            this.pageIndex = pageIndex;
            this.pageImage = pageImage;
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_UP || view.getWidth() == 0 || view.getHeight() == 0) {
                return true;
            }
            float x = event.getX() * pageImage.getWidth() / view.getWidth();
            float y = event.getY() * pageImage.getHeight() / view.getHeight();

            int pdfX = Math.round(x * pageWidth / pageImage.getWidth());
            int pdfY = Math.round(pageHeight - y * pageHeight / pageImage.getHeight());
            placements.put(pageIndex, new PdfBitmap(pageIndex, pdfX, pdfY));

            Bitmap stamped = pageImage.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap signImage = digitalizedParams.getSignImage();
            if (signImage != null) {
                // The signature is drawn a quarter of the page wide.
                int stampWidth = stamped.getWidth() / 4;
                int stampHeight = stampWidth * signImage.getHeight() / signImage.getWidth();
                Bitmap stamp = Bitmap.createScaledBitmap(signImage, stampWidth, stampHeight, true);
                new Canvas(stamped).drawBitmap(stamp, x, y - stampHeight, null);
            }
            ((ImageView) view).setImageBitmap(stamped);
            return true;
        }
    }

    /**
     * Sends the signature with the placements made; none made leaves the fixed position.
     */
    public void confirmButtonClicked() {
        setVisorVisibility(View.GONE);
        digitalizedParams = TalvivanApi.completeWithBitmaps(this, digitalizedParams, placements.values());
        endBiometricSignature(digitalizedParams);
    }

    public void setVisorVisibility(int visibility) {
        flagVisor = visibility == View.VISIBLE;
        pdfViewer.setVisibility(visibility);
        pdfViewerBackground.setVisibility(visibility);
        confirmButton.setVisibility(visibility);
    }

    protected void endBiometricSignature(DigitalizedParams digitalizedParams) {

        executor.execute(() -> {
            showLoading();

            String stylus = digitalizedParams.getPressureStylusInfo();
            boolean posEnabled = params.getSignPositionEnable();

            try {
                String idDocuments = params.getIdDocuments();
                String externalReference = params.getSessionID();

                if (params.getBiometricSignatureTitle() != null)
                    digitalizedParams.setBiometricSignatureTitle(params.getBiometricSignatureTitle());
                String idSign = TalvivanApi.biometricSign(this, params, digitalizedParams);
                Log.i(TAG, "Successful digitalized sign");

                Analytics.getInstance(getApplicationContext()).successDigitalized(params, stylus, posEnabled, immersive);

                sendSuccess(TalvivanUtils.getReturnScheme(params, idSign, idDocuments, externalReference));

            } catch (GenericException e) {

                CrashReports.log(e);

                Analytics.getInstance(getApplicationContext()).failDigitalized(params, stylus, posEnabled, immersive, e.getCode(), e.getMessage());

                Log.e(TAG, e.getMessage(), e);

                sendFail(e);
            }
        });
    }
}
