/*
 * Adds layout inflation, click wiring, launch-extra injection and thread switching on top of
 * StartActivity. onCreate installs this instance's view-change notifier, registers itself and
 * reads the scheme and params extras before super.onCreate, then inflates start_activity. That
 * inflation fires onViewChanged, which binds three views to superclass handlers and then calls
 * onPreInit. The UI methods are reposted to the main thread through UiThreadExecutor, and the
 * file-preparation, sign, auth and collect methods run their superclass bodies on
 * BackgroundExecutor. IntentBuilder_ builds the launching intent under the same keys that
 * injectExtras_ reads back.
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

public final class StartActivity_
    extends com.talvivan.app.views.StartActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * These keys are shared by IntentBuilder_.scheme/params and injectExtras_, so renaming one
     * side alone makes that extra be silently ignored on launch.
     */
    public final static String SCHEME_EXTRA = "scheme";
    public final static String PARAMS_EXTRA = "params";
    /**
     * This notifier is per instance and learns of this activity only because init_ registers while
     * it is the installed notifier. Each setContentView override fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this instance's notifier the current one and returns the old one.
        // That way the registration in init_ lands here, and the old one is restored right after
        // super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating after super.onCreate means onViewChanged, and therefore onPreInit, runs once
        // the superclass has finished onCreate and scheme and params are already injected.
        setContentView(R.layout.start_activity);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // A caller that asks for the wrong view type gets a ClassCastException where it uses the
        // result, not here.
        return findViewById(id);
    }

    /**
     * This must run between the two replaceNotifier calls in onCreate; savedInstanceState is not
     * read here.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    /**
     * All three overloads notify after the content is set, so any later setContentView call reruns
     * onViewChanged: the click listeners are replaced and onPreInit is called again.
     */
    @Override
    public void setContentView(int layoutResID) {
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

    public static StartActivity_.IntentBuilder_ intent(Context context) {
        return new StartActivity_.IntentBuilder_(context);
    }

    /**
     * A builder made from a fragment makes startForResult deliver the result to that fragment
     * instead of its activity.
     */
    public static StartActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new StartActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id that is absent from the current layout yields null, and that view just gets no
        // listener rather than failing.
        View urlTalvivan = hasViews.internalFindViewById(R.id.url_talvivan);
        View viewDocumentButton = hasViews.internalFindViewById(R.id.view_document);
        View settingsButton = hasViews.internalFindViewById(R.id.settingsButton);
        if (urlTalvivan!= null) {
            urlTalvivan.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    StartActivity_.this.openTalvivanUrl();
                }

            });
        }
        if (viewDocumentButton!= null) {
            viewDocumentButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    StartActivity_.this.clickOnViewDocumentButton();
                }

            });
        }
        if (settingsButton!= null) {
            settingsButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    StartActivity_.this.settingsButtonClicked();
                }

            });
        }
        // onPreInit is called after the listeners are bound, and again on every view change.
        onPreInit();
    }

    /**
     * An absent key leaves the field at its earlier value instead of clearing it; with no extras
     * at all, nothing changes.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(SCHEME_EXTRA)) {
                scheme = extras_.getParcelable(SCHEME_EXTRA);
            }
            if (extras_.containsKey(PARAMS_EXTRA)) {
                params = extras_.getParcelable(PARAMS_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reading the extras keeps scheme and params in step with any intent set later, not
        // only the launch intent.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void showToast(final String messageResource) {
        // This and the UI methods below return at once and queue the superclass call on the main
        // thread. They can therefore be called from background work, but the effect happens only
        // after the caller has moved on.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                StartActivity_.super.showToast(messageResource);
            }

        }, 0L);
    }

    @Override
    public void showProgressDialog(final String title,final String textLabel) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                StartActivity_.super.showProgressDialog(title,textLabel);
            }

        }, 0L);
    }

    @Override
    public void hideProgressDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                StartActivity_.super.hideProgressDialog();
            }

        }, 0L);
    }

    @Override
    public void showDialog(final DialogFragment f) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                StartActivity_.super.showDialog(f);
            }

        }, 0L);
    }

    @Override
    protected void sendSuccess(final String returnURI) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                StartActivity_.super.sendSuccess(returnURI);
            }

        }, 0L);
    }

    @Override
    protected void finishDelayed() {
        // This is the same main-thread hop, but the superclass finishDelayed starts about 100 ms
        // after the call.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                StartActivity_.super.finishDelayed();
            }

        }, 100L);
    }

    @Override
    protected void initFileToSign(final TalvivanParams params,final CallbackWaitBackground callbackWaitBackground) {
        // This and the methods below run the superclass body on BackgroundExecutor and return
        // before it has run.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    StartActivity_.super.initFileToSign(params,callbackWaitBackground);
                } catch (Throwable e) {
                    // Any throwable goes to the default uncaught exception handler with the worker
                    // thread, as if it had escaped that thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void processSign(final CertificateEntity certificateToSign,final String pass) {
        // The certificate and pass are captured by the task and handed unchanged to the superclass
        // on the worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    StartActivity_.super.processSign(certificateToSign,pass);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void processAuth(final CertificateEntity certificateToSign,final String pass) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    StartActivity_.super.processAuth(certificateToSign,pass);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void sendCollect() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    // collect is queued the same way, so nothing about its outcome is known when
                    // this method returns.
                    StartActivity_.super.sendCollect();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Builds an intent aimed at StartActivity_; the scheme and params setters store extras under
     * the keys injectExtras_ expects.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<StartActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, StartActivity_.class);
        }

        /**
         * The fragment's activity serves as the context, and the fragment is kept so that
         * startForResult can route the result to it.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), StartActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            // The returned starter wraps the same context, so a caller can chain follow-up calls
            // after the start.
            return new PostActivityStarter(context);
        }

        public StartActivity_.IntentBuilder_ scheme(Uri scheme) {
            return super.extra(SCHEME_EXTRA, scheme);
        }

        public StartActivity_.IntentBuilder_ params(TalvivanParams params) {
            return super.extra(PARAMS_EXTRA, params);
        }

    }

}
