/*
 * Wraps GenericDigitalizedActivity to wire its views, read its intent extras and move chosen base
 * methods onto the right thread. During onCreate it installs its own view notifier, registers
 * itself with it and copies the scheme, params and immersive extras into inherited fields before
 * the base onCreate runs. After that, each setContentView override fires onViewChanged, which
 * looks up views, attaches click handlers and calls onPreInit. UI overrides queue the base call on
 * the main thread, two of them after 100 ms, while setup, signing and auth overrides run the base
 * call on a background executor; IntentBuilder_ fills the same extra keys that injectExtras_
 * reads.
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

public final class GenericDigitalizedActivity_ extends GenericDigitalizedActivity implements HasViews, OnViewChangedListener {
    /**
     * These keys are shared by IntentBuilder_ and injectExtras_, so a key changed on one side only
     * leaves the matching field unset on launch.
     */
    public static final String IMMERSIVE_EXTRA = "immersive";
    public static final String PARAMS_EXTRA = "params";
    public static final String SCHEME_EXTRA = "scheme";
    /**
     * Holds this activity as its listener once init_ registers it, and is notified from each
     * setContentView override.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current, so it can be put back afterwards;
        // registration in init_ goes to whichever notifier is current, which is why init_ must run
        // between the two replaceNotifier calls.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // Runs after extras are injected, so the base onCreate already sees scheme, params and
        // immersive filled; a setContentView made inside it triggers onViewChanged right away.
        super.onCreate(savedInstanceState);
        // Puts back the earlier notifier so listeners registered later are not attached to this
        // activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookup hook that onViewChanged uses; it yields null for an id absent from the current
        // layout.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies only after the base call, so the layout is inflated when onViewChanged searches
        // it.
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

    public static IntentBuilder_ intent(Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are looked up again on every notification, so a second setContentView rebinds
        // these fields to the new layout.
        toolbarTop = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar_top));
        confirmButton = hasViews.internalFindViewById(R.id.confirmButton);
        pdfViewer = hasViews.internalFindViewById(R.id.pdf_viewer);
        pdfViewerBackground = hasViews.internalFindViewById(R.id.pdf_viewer_background);
        // These two views are not kept in fields; they are only needed to attach click listeners.
        View internalView_url_talvivan = hasViews.internalFindViewById(R.id.url_talvivan);
        View internalView_view_document = hasViews.internalFindViewById(R.id.view_document);
        // Each listener is attached only when its view exists, so a layout without one of these
        // ids still loads; confirmButton is assigned even when null.
        if (internalView_url_talvivan!= null) {
            internalView_url_talvivan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GenericDigitalizedActivity_.this.openTalvivanUrl();
                }
            });
        }
        if (internalView_view_document!= null) {
            internalView_view_document.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GenericDigitalizedActivity_.this.clickOnViewDocumentButton();
                }
            });
        }
        if (confirmButton!= null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GenericDigitalizedActivity_.this.confirmButtonClicked();
                }
            });
        }
        // Runs after all lookups and listeners are in place, once per notification, so two
        // setContentView calls run onPreInit twice.
        onPreInit();
    }

    private void injectExtras_() {
        // Extras are null when the intent was started without any, and then every field keeps its
        // current value.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // Each field is overwritten only when its key is present; a missing key leaves the
            // earlier value in place.
            if (extras_.containsKey(SCHEME_EXTRA)) {
                scheme = extras_.getParcelable(SCHEME_EXTRA);
            }
            if (extras_.containsKey(PARAMS_EXTRA)) {
                params = ((TalvivanParams) extras_.getParcelable(PARAMS_EXTRA));
            }
            if (extras_.containsKey(IMMERSIVE_EXTRA)) {
                immersive = extras_.getBoolean(IMMERSIVE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads extras so the fields follow the replacement intent; keys absent from it keep
        // their old values.
        injectExtras_();
    }

    @Override
    public void showToast(final String message) {
        // Queues the base call on the main thread with no delay, so it can be called from
        // background tasks; the method returns before the toast is shown.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GenericDigitalizedActivity_.super.showToast(message);
            }
        }, 0L);
    }

    @Override
    public void showProgressDialog(final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GenericDigitalizedActivity_.super.showProgressDialog(title, message);
            }
        }, 0L);
    }

    @Override
    public void hideProgressDialog() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GenericDigitalizedActivity_.super.hideProgressDialog();
            }
        }, 0L);
    }

    @Override
    public void showDialog(final DialogFragment f) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GenericDigitalizedActivity_.super.showDialog(f);
            }
        }, 0L);
    }

    @Override
    protected void sendSuccess(final String returnURI) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GenericDigitalizedActivity_.super.sendSuccess(returnURI);
            }
        }, 0L);
    }

    @Override
    protected void finishDelayed() {
        // The base finishDelayed runs on the main thread no sooner than 100 ms after this call.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GenericDigitalizedActivity_.super.finishDelayed();
            }
        }, 100L);
    }

    @Override
    protected void launchVisorPdf(final DigitalizedParams digitalizedParams, final Activity activity) {
        // Like finishDelayed, the base call is queued on the main thread with a 100 ms delay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GenericDigitalizedActivity_.super.launchVisorPdf(digitalizedParams, activity);
            }
        }, 100L);
    }

    @Override
    protected void initFileToSign(final TalvivanParams params, final CallbackWaitBackground callbackWaitBackground) {
        // The base work runs off the main thread, so this method returns at once and any result
        // must come back through the callback.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    GenericDigitalizedActivity_.super.initFileToSign(params, callbackWaitBackground);
                } catch (Throwable e) {
                    // Any throwable from the base call is handed to the process-wide default
                    // handler, so a failure there is reported like an uncaught exception on that
                    // thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void processSign(final CertificateEntity certificate, final String pass) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // certificate and pass are captured as final parameters and used later on the
                    // background thread.
                    GenericDigitalizedActivity_.super.processSign(certificate, pass);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void processAuth(final CertificateEntity certificate, final String pass) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    GenericDigitalizedActivity_.super.processAuth(certificate, pass);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void endBiometricSignature(final DigitalizedParams digitalizedParams) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    GenericDigitalizedActivity_.super.endBiometricSignature(digitalizedParams);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void initDigitalized() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    GenericDigitalizedActivity_.super.initDigitalized();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<IntentBuilder_> {
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, GenericDigitalizedActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity serves as context, and the fragment is kept so that
            // startForResult routes the result to it.
            super(fragment.getActivity(), GenericDigitalizedActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch order: a fragment if given, else an Activity context with the request code
            // and options, else a plain startActivity where requestCode is dropped and no result
            // returns.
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
            // Wraps the context used to launch, so calls chained after start act on it.
            return new PostActivityStarter(context);
        }

        /**
         * Each setter stores its value under the key that injectExtras_ reads into the matching
         * field.
         */
        public IntentBuilder_ scheme(Uri scheme) {
            return super.extra(SCHEME_EXTRA, scheme);
        }

        public IntentBuilder_ params(TalvivanParams params) {
            return super.extra(PARAMS_EXTRA, params);
        }

        public IntentBuilder_ immersive(boolean immersive) {
            return super.extra(IMMERSIVE_EXTRA, immersive);
        }
    }
}
