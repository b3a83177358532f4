/*
 * Extends DigitSignActivity with view binding, intent-extra injection and thread dispatch.
 * onCreate fills the fields scheme, params, immersive and fixedPosition from the launching intent
 * and runs the base onCreate. It then sets dig_sign_activity as content, which triggers
 * onViewChanged to look up the toolbar, confirm button, PDF viewer and document views, attach
 * click handlers and finally call onPreInit. The overridden UI methods are re-posted to the main
 * thread through UiThreadExecutor, while signing, authentication and file preparation run on
 * BackgroundExecutor worker threads. IntentBuilder_ writes the same extra keys that injectExtras_
 * reads back.
 */
package com.talvivan.app.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.talvivan.app.utils.CallbackWaitBackground;
import com.talvivan.digitalized_android.model.DigitalizedParams;
import com.talvivan.lib.bean.TalvivanParams;
import com.talvivan.lib.bean.cert.CertificateEntity;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import talvivan.mobile.R;

public final class DigitSignActivity_ extends DigitSignActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Extra keys shared by IntentBuilder_, which writes them, and injectExtras_, which reads them;
     * changing a key on one side only would leave the matching field at its default.
     */
    public final static String SCHEME_EXTRA = "scheme";
    public final static String PARAMS_EXTRA = "params";
    public final static String IMMERSIVE_EXTRA = "immersive";
    public final static String FIXED_POSITION_EXTRA = "fixedPosition";
    /**
     * Receives this activity as a listener during onCreate and calls it back from every
     * setContentView overload.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this instance's notifier as the current one so that the registration in init_
        // lands on it; the previous notifier is put back once the base onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the four extra fields are already set when the base
        // onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout after super.onCreate fires onViewChanged, so the view fields and
        // click handlers exist only from this point on, and onPreInit runs after the base onCreate
        // has finished.
        setContentView(R.layout.dig_sign_activity);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast to whatever type the caller assigns the result to; a mismatched type
        // fails with ClassCastException at that assignment, and an id absent from the layout
        // yields null.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each overload notifies after the base call, so views are bound again and onPreInit is
        // called again on every content change, not only the first.
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragmentSupport) {
        return new IntentBuilder_(fragmentSupport);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup returns null when the layout lacks that id; the stored fields keep that null,
        // while the click handlers below are attached only to views that were found.
        toolbarTop = hasViews.internalFindViewById(R.id.toolbar_top);
        confirmButton = hasViews.internalFindViewById(R.id.confirmButton);
        pdfViewer = hasViews.internalFindViewById(R.id.pdf_viewer);
        pdfViewerBackground = hasViews.internalFindViewById(R.id.pdf_viewer_background);
        viewDocument = hasViews.internalFindViewById(R.id.view_document);
        // url_talvivan and sign_digit are held only as locals, since they are needed just to
        // attach their click handlers.
        View view_talvivan = hasViews.internalFindViewById(R.id.url_talvivan);
        View sign_digit = hasViews.internalFindViewById(R.id.sign_digit);
        if (view_talvivan!= null) {
            view_talvivan.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    openTalvivanUrl();
                }

            }
            );
        }
        if (viewDocument!= null) {
            viewDocument.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    clickOnViewDocumentButton();
                }

            }
            );
        }
        if (confirmButton!= null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    confirmButtonClicked();
                }

            }
            );
        }
        if (sign_digit!= null) {
            sign_digit.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    clickOnSignDigit();
                }

            }
            );
        }
        // Called last so that onPreInit sees every view field already bound and every listener in
        // place.
        onPreInit();
    }

    private void injectExtras_() {
        // A missing extras bundle leaves all four fields untouched; each key is read only when
        // present, so an absent key keeps the field's previous value rather than resetting it.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(SCHEME_EXTRA)) {
                scheme = ((Uri) extras_.getParcelable(SCHEME_EXTRA));
            }
            if (extras_.containsKey(PARAMS_EXTRA)) {
                params = ((TalvivanParams) extras_.getParcelable(PARAMS_EXTRA));
            }
            if (extras_.containsKey(IMMERSIVE_EXTRA)) {
                immersive = extras_.getBoolean(IMMERSIVE_EXTRA);
            }
            if (extras_.containsKey(FIXED_POSITION_EXTRA)) {
                fixedPosition = extras_.getBoolean(FIXED_POSITION_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Reading the extras again after the intent is replaced keeps the fields in line with the
        // newest intent.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void showToast(final String msg) {
        // Posts the base implementation to the main thread with no delay, so code running on
        // worker threads, such as the background tasks below, can call it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DigitSignActivity_.super.showToast(msg);
            }

        }
        , 0);
    }

    @Override
    public void showProgressDialog(final String title, final String msg) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DigitSignActivity_.super.showProgressDialog(title, msg);
            }

        }
        , 0);
    }

    @Override
    public void hideProgressDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DigitSignActivity_.super.hideProgressDialog();
            }

        }
        , 0);
    }

    @Override
    public void showDialog(final DialogFragment f) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DigitSignActivity_.super.showDialog(f);
            }

        }
        , 0);
    }

    @Override
    protected void sendSuccess(final String uriCallBack) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DigitSignActivity_.super.sendSuccess(uriCallBack);
            }

        }
        , 0);
    }

    @Override
    protected void finishDelayed() {
        // Waits 100 ms before the base finishDelayed runs on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DigitSignActivity_.super.finishDelayed();
            }

        }
        , 100);
    }

    @Override
    protected void launchVisorPdf(final DigitalizedParams digitalizedParams, final Activity activity) {
        // Also deferred by 100 ms on the main thread; digitalizedParams and activity are captured
        // as passed and used when the task runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DigitSignActivity_.super.launchVisorPdf(digitalizedParams, activity);
            }

        }
        , 100);
    }

    @Override
    protected void initFileToSign(final TalvivanParams params, final CallbackWaitBackground callbackWaitBackground) {
        // Returns at once and runs the base method on a worker thread; the outcome reaches the
        // caller only through callbackWaitBackground, not through a return value.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    DigitSignActivity_.super.initFileToSign(params, callbackWaitBackground);
                } catch (Throwable e) {
                    // Any Throwable from the base method, checked or not, is handed to the default
                    // uncaught-exception handler with the worker thread, instead of staying inside
                    // the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void processSign(final CertificateEntity certificateEntity, final String clavePrivada) {
        // Signing runs off the main thread; the certificate and clavePrivada stay captured by the
        // task until it finishes.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    DigitSignActivity_.super.processSign(certificateEntity, clavePrivada);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void processAuth(final CertificateEntity certificateEntity, final String clavePrivada) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    DigitSignActivity_.super.processAuth(certificateEntity, clavePrivada);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void endBiometricSignature(final DigitalizedParams digitalizedParams) {
        // Same worker-thread pattern as processSign; this method returns before the base
        // endBiometricSignature has run.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    DigitSignActivity_.super.endBiometricSignature(digitalizedParams);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void initDigitalized() {
        // Returns immediately; the base initDigitalized runs later on a worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    DigitSignActivity_.super.initDigitalized();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Fluent builder for the intent that opens this activity, with one setter per extra.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        /**
         * Non-null only when built from a Fragment, in which case the fragment receives the
         * result.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, DigitSignActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity serves as the context, and the fragment itself is kept for
            // startForResult.
            super(fragment.getActivity(), DigitSignActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Three routes: a fragment gets the result in its own onActivityResult, an Activity
         * context starts through ActivityCompat with lastOptions, and any other context starts
         * with no result, so requestCode is dropped there.
         */
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    Activity activity = ((Activity) context);
                    ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

        public IntentBuilder_ scheme(Uri scheme) {
            // Each setter stores its value under the key injectExtras_ reads; the cast restores
            // the builder type so calls can be chained.
            return ((IntentBuilder_) super.extra(SCHEME_EXTRA, scheme));
        }

        public IntentBuilder_ params(TalvivanParams params) {
            return ((IntentBuilder_) super.extra(PARAMS_EXTRA, params));
        }

        public IntentBuilder_ immersive(boolean immersive) {
            return ((IntentBuilder_) super.extra(IMMERSIVE_EXTRA, immersive));
        }

        public IntentBuilder_ fixedPosition(boolean fixedPosition) {
            return ((IntentBuilder_) super.extra(FIXED_POSITION_EXTRA, fixedPosition));
        }

    }

}
