/*
 * Extends GenericActivity with view binding, intent-extra injection and thread dispatch. onCreate
 * copies the scheme and params extras into fields and then runs the base onCreate; it sets no
 * layout itself, so onViewChanged runs only once some setContentView overload is called.
 * onViewChanged attaches click handlers to the url_talvivan and view_document views and then calls
 * onPreInit. Toast, dialog, success and finish methods are re-posted to the main thread, while
 * file preparation, signing and authentication run on BackgroundExecutor worker threads.
 * IntentBuilder_ writes the two extras that injectExtras_ reads.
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

public final class GenericActivity_ extends GenericActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Keys shared by IntentBuilder_ and injectExtras_; both sides must use the same string for a
     * value to arrive.
     */
    public final static String SCHEME_EXTRA = "scheme";
    public final static String PARAMS_EXTRA = "params";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier current so that init_ registers the activity on it; the
        // previous notifier is restored after the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Extras are injected before super.onCreate, so scheme and params are already set while
        // the base onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast to the caller's target type; a missing id returns null and a wrong type
        // throws ClassCastException at the assignment.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every overload notifies after the base call, so each content change binds the click
        // handlers again and calls onPreInit again.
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
        // Neither view is kept in a field; each is looked up only to attach a click handler, and
        // one missing from the layout is skipped.
        View view_talvivan = hasViews.internalFindViewById(R.id.url_talvivan);
        View view_document = hasViews.internalFindViewById(R.id.view_document);
        if (view_talvivan!= null) {
            view_talvivan.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    openTalvivanUrl();
                }

            }
            );
        }
        if (view_document!= null) {
            view_document.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    clickOnViewDocumentButton();
                }

            }
            );
        }
        // Runs after both listeners are attached.
        onPreInit();
    }

    private void injectExtras_() {
        // With no extras bundle nothing changes; a key that is absent keeps the field's current
        // value instead of clearing it.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(SCHEME_EXTRA)) {
                scheme = ((Uri) extras_.getParcelable(SCHEME_EXTRA));
            }
            if (extras_.containsKey(PARAMS_EXTRA)) {
                params = ((TalvivanParams) extras_.getParcelable(PARAMS_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Reads the extras again so that scheme and params follow the replacement intent.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void showToast(final String msg) {
        // Hands the base call to the main thread with no delay, so worker-thread code can call it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GenericActivity_.super.showToast(msg);
            }

        }
        , 0);
    }

    @Override
    public void showProgressDialog(final String title, final String msg) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GenericActivity_.super.showProgressDialog(title, msg);
            }

        }
        , 0);
    }

    @Override
    public void hideProgressDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GenericActivity_.super.hideProgressDialog();
            }

        }
        , 0);
    }

    @Override
    public void showDialog(final DialogFragment f) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GenericActivity_.super.showDialog(f);
            }

        }
        , 0);
    }

    @Override
    protected void sendSuccess(final String uriCallBack) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GenericActivity_.super.sendSuccess(uriCallBack);
            }

        }
        , 0);
    }

    @Override
    protected void finishDelayed() {
        // The base finishDelayed runs on the main thread after a 100 ms delay.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GenericActivity_.super.finishDelayed();
            }

        }
        , 100);
    }

    @Override
    protected void initFileToSign(final TalvivanParams params, final CallbackWaitBackground callbackWaitBackground) {
        // Returns at once; the base method runs on a worker thread and reports back only through
        // callbackWaitBackground.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GenericActivity_.super.initFileToSign(params, callbackWaitBackground);
                } catch (Throwable e) {
                    // Any Throwable is passed to the default uncaught-exception handler together
                    // with the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void processSign(final CertificateEntity certificateEntity, final String clavePrivada) {
        // Signing and, below, authentication run off the main thread with the certificate and
        // clavePrivada captured by the task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GenericActivity_.super.processSign(certificateEntity, clavePrivada);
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
                    GenericActivity_.super.processAuth(certificateEntity, clavePrivada);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Fluent builder for the intent that opens this activity, with setters for the scheme and
     * params extras.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, GenericActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), GenericActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * A fragment receives the result in its own onActivityResult; an Activity context starts
         * through ActivityCompat with lastOptions; any other context starts with no result, so
         * requestCode is ignored.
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
            // Stores the value under the key injectExtras_ reads; the cast keeps the builder type
            // for chaining.
            return ((IntentBuilder_) super.extra(SCHEME_EXTRA, scheme));
        }

        public IntentBuilder_ params(TalvivanParams params) {
            return ((IntentBuilder_) super.extra(PARAMS_EXTRA, params));
        }

    }

}
