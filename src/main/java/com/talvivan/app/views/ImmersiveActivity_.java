/*
 * Wraps ImmersiveActivity to wire its views, read its intent extras and move chosen base methods
 * onto the right thread. onCreate installs its own view notifier, registers itself and injects
 * scheme, params, immersive and type_op before the base onCreate, then restores the earlier
 * notifier and sets the immersive_activity layout. Every setContentView override fires
 * onViewChanged, which binds view fields, attaches click handlers and calls onPreInit. UI
 * overrides queue the base call on the main thread, two after 100 ms, while setup, signing, auth
 * and NFC certificate overrides run the base call on a background executor; IntentBuilder_ writes
 * the four extras under the keys injectExtras_ reads.
 */
package com.talvivan.app.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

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

public final class ImmersiveActivity_ extends ImmersiveActivity implements HasViews, OnViewChangedListener {
    public static final String IMMERSIVE_EXTRA = "immersive";
    public static final String PARAMS_EXTRA = "params";
    public static final String SCHEME_EXTRA = "scheme";
    /**
     * Read into type_op by injectExtras_ and written by the builder's type_op setter; the other
     * three keys match the ones the other activity uses.
     */
    public static final String TYPE_OP_EXTRA = "type_op";
    /**
     * Belongs to this instance, so it still reaches this activity after the static notifier has
     * been swapped back in onCreate.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is returned so it can be restored; init_ must run before that
        // restore for its registration to land on this activity's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // Extras are in place before the base onCreate runs, so the base code can read scheme,
        // params, immersive and type_op.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the restore, yet still triggers onViewChanged through the instance
        // notifier; if the base onCreate also sets a layout, views are rebound and onPreInit runs
        // a second time.
        setContentView(R.layout.immersive_activity);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null for an id that is not in the current layout, which the null checks in
        // onViewChanged rely on.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The notification follows the base call so the new layout exists when views are looked
        // up.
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

    /**
     * Both intent factories return a builder bound to this activity class.
     */
    public static ImmersiveActivity_.IntentBuilder_ intent(Context context) {
        return new ImmersiveActivity_.IntentBuilder_(context);
    }

    public static ImmersiveActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new ImmersiveActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // No cast is written here; the generic return type of internalFindViewById is inferred
        // from the field's type.
        toolbarTop = hasViews.internalFindViewById(R.id.toolbar_top);
        confirmButton = hasViews.internalFindViewById(R.id.confirmButton);
        pdfViewer = hasViews.internalFindViewById(R.id.pdf_viewer);
        pdfViewerBackground = hasViews.internalFindViewById(R.id.pdf_viewer_background);
        // Kept as locals since they are used only to attach listeners.
        View urlTalvivan = hasViews.internalFindViewById(R.id.url_talvivan);
        View viewDocumentButton = hasViews.internalFindViewById(R.id.view_document);
        // Missing views are skipped, so a layout lacking any of these ids loads without error;
        // confirmButton stays null in that case.
        if (urlTalvivan!= null) {
            urlTalvivan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImmersiveActivity_.this.openTalvivanUrl();
                }
            });
        }
        if (viewDocumentButton!= null) {
            viewDocumentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImmersiveActivity_.this.clickOnViewDocumentButton();
                }
            });
        }
        if (confirmButton!= null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImmersiveActivity_.this.confirmButtonClicked();
                }
            });
        }
        // Invoked after every view lookup and listener is set, once per layout change.
        onPreInit();
    }

    private void injectExtras_() {
        // With no extras every field keeps its earlier value; with extras, only keys that are
        // present overwrite their field.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(SCHEME_EXTRA)) {
                scheme = extras_.getParcelable(SCHEME_EXTRA);
            }
            if (extras_.containsKey(PARAMS_EXTRA)) {
                params = extras_.getParcelable(PARAMS_EXTRA);
            }
            if (extras_.containsKey(IMMERSIVE_EXTRA)) {
                immersive = extras_.getBoolean(IMMERSIVE_EXTRA);
            }
            if (extras_.containsKey(TYPE_OP_EXTRA)) {
                // type_op is read with getString, so it must be stored as a String, as the
                // builder's type_op setter does.
                type_op = extras_.getString(TYPE_OP_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-injects from the new intent; fields whose keys are missing there keep the old
        // intent's values.
        injectExtras_();
    }

    @Override
    public void showToast(final String message) {
        // The base call is queued on the main thread with no delay, so background tasks can call
        // it and this method returns before the toast appears.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ImmersiveActivity_.super.showToast(message);
            }
        }, 0L);
    }

    @Override
    public void showProgressDialog(final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ImmersiveActivity_.super.showProgressDialog(title, message);
            }
        }, 0L);
    }

    @Override
    public void hideProgressDialog() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ImmersiveActivity_.super.hideProgressDialog();
            }
        }, 0L);
    }

    @Override
    public void showDialog(final DialogFragment f) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ImmersiveActivity_.super.showDialog(f);
            }
        }, 0L);
    }

    @Override
    protected void sendSuccess(final String returnURI) {
        // Queued on the main thread like the dialog methods, so a background task can report
        // success safely through the base call.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ImmersiveActivity_.super.sendSuccess(returnURI);
            }
        }, 0L);
    }

    @Override
    protected void finishDelayed() {
        // The base finishDelayed runs on the main thread at least 100 ms after this call.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ImmersiveActivity_.super.finishDelayed();
            }
        }, 100L);
    }

    @Override
    protected void launchVisorPdf(final DigitalizedParams digitalizedParams, final Activity activity) {
        // Also queued with a 100 ms delay before the base call runs on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ImmersiveActivity_.super.launchVisorPdf(digitalizedParams, activity);
            }
        }, 100L);
    }

    @Override
    protected void initFileToSign(final TalvivanParams params, final CallbackWaitBackground callbackWaitBackground) {
        // The base call runs on a background thread, so this returns immediately and completion
        // must be signalled through the callback.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ImmersiveActivity_.super.initFileToSign(params, callbackWaitBackground);
                } catch (Throwable e) {
                    // A throwable from the base call goes to the default uncaught-exception
                    // handler rather than being lost in the executor.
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
                    // certificate and pass are captured at call time and used later on the
                    // background thread.
                    ImmersiveActivity_.super.processSign(certificate, pass);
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
                    ImmersiveActivity_.super.processAuth(certificate, pass);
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
                    ImmersiveActivity_.super.endBiometricSignature(digitalizedParams);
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
                    ImmersiveActivity_.super.initDigitalized();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void openNfcCertificates(final String canNumber) {
        // The base NFC certificate read runs in the background with the given canNumber captured
        // as a final parameter.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ImmersiveActivity_.super.openNfcCertificates(canNumber);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<ImmersiveActivity_.IntentBuilder_> {
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ImmersiveActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's activity as context and keeps the fragment so the result is
            // delivered to it.
            super(fragment.getActivity(), ImmersiveActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Tries the fragment first, then an Activity context with requestCode and options, and
            // otherwise falls back to startActivity with no result.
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
            // Wraps the launching context for calls chained after start.
            return new PostActivityStarter(context);
        }

        public ImmersiveActivity_.IntentBuilder_ scheme(Uri scheme) {
            return super.extra(SCHEME_EXTRA, scheme);
        }

        public ImmersiveActivity_.IntentBuilder_ params(TalvivanParams params) {
            return super.extra(PARAMS_EXTRA, params);
        }

        public ImmersiveActivity_.IntentBuilder_ immersive(boolean immersive) {
            return super.extra(IMMERSIVE_EXTRA, immersive);
        }

        /**
         * Stores the value as a String extra, matching the getString read in injectExtras_.
         */
        public ImmersiveActivity_.IntentBuilder_ type_op(String type_op) {
            return super.extra(TYPE_OP_EXTRA, type_op);
        }
    }
}
