/*
 * Adds layout inflation, view lookup, click wiring, launch-extra injection and thread switching on
 * top of WizardActivity. onCreate installs this instance's notifier, registers itself and reads
 * the scheme and params extras, runs super.onCreate, restores the old notifier and inflates
 * wizard_activity. That inflation triggers onViewChanged, which stores the ViewPager in wizard,
 * binds three buttons, then calls onPreInit followed by onInit. Dialog, toast, progress, success
 * and finish calls are reposted to the main thread, while file preparation, signing and auth run
 * on BackgroundExecutor. IntentBuilder_ writes the extras under the keys injectExtras_ reads.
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
import androidx.viewpager.widget.ViewPager;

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

public final class WizardActivity_
    extends com.talvivan.app.views.WizardActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * The builder setters and injectExtras_ both depend on these two names, so they must stay
     * identical on both sides.
     */
    public final static String SCHEME_EXTRA = "scheme";
    public final static String PARAMS_EXTRA = "params";
    /**
     * Listeners reach this notifier only through the registration made in init_ while it is
     * installed as the current one.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this instance's notifier routes the registration in init_ here; the old one
        // is put back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Because inflation happens last, wizard and the button listeners are not set during
        // super.onCreate; they exist only once this line has run.
        setContentView(R.layout.wizard_activity);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast to T is unchecked, so asking for the wrong view type fails with
        // ClassCastException at the caller's use site.
        return ((T) findViewById(id));
    }

    /**
     * This is called only while onViewChangedNotifier_ is installed; savedInstanceState is
     * ignored.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    /**
     * Every overload notifies after setting content, so each later call re-finds wizard, re-binds
     * the buttons and runs onPreInit and onInit once more.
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

    public static WizardActivity_.IntentBuilder_ intent(Context context) {
        return new WizardActivity_.IntentBuilder_(context);
    }

    /**
     * Building from a fragment makes startForResult hand the result to that fragment.
     */
    public static WizardActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new WizardActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing R.id.wizard leaves wizard null, since casting null succeeds, but a view of
        // another type there throws ClassCastException.
        wizard = ((ViewPager) hasViews.internalFindViewById(R.id.wizard));
        View urlTalvivan = hasViews.internalFindViewById(R.id.url_talvivan);
        View viewDocumentButton = hasViews.internalFindViewById(R.id.view_document);
        View confirmButton = hasViews.internalFindViewById(R.id.confirmButton);
        // Null checks let a layout omit any of these buttons; the missing ones just get no
        // listener.
        if (urlTalvivan!= null) {
            urlTalvivan.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    WizardActivity_.this.openTalvivanUrl();
                }

            });
        }
        if (viewDocumentButton!= null) {
            viewDocumentButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    WizardActivity_.this.clickOnViewDocumentButton();
                }

            });
        }
        if (confirmButton!= null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    WizardActivity_.this.confirmButtonClicked();
                }

            });
        }
        // onPreInit always runs before onInit, and both run after wizard is assigned and the
        // listeners are set.
        onPreInit();
        onInit();
    }

    /**
     * Fields change only for keys that are present; a missing key or a missing extras bundle keeps
     * whatever was there.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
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
        // Injecting again after super.setIntent keeps scheme and params matching the newest intent
        // given to the activity.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void showToast(final String messageResource) {
        // This and the UI methods after it return immediately, queueing the superclass call for
        // the main thread, so background code may call them.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardActivity_.super.showToast(messageResource);
            }

        }, 0L);
    }

    @Override
    public void showProgressDialog(final String title,final String textLabel) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardActivity_.super.showProgressDialog(title,textLabel);
            }

        }, 0L);
    }

    @Override
    public void hideProgressDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardActivity_.super.hideProgressDialog();
            }

        }, 0L);
    }

    @Override
    public void showDialog(final DialogFragment f) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardActivity_.super.showDialog(f);
            }

        }, 0L);
    }

    @Override
    protected void sendSuccess(final String returnURI) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardActivity_.super.sendSuccess(returnURI);
            }

        }, 0L);
    }

    @Override
    protected void finishDelayed() {
        // The superclass finishDelayed runs on the main thread roughly 100 ms after this call.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                WizardActivity_.super.finishDelayed();
            }

        }, 100L);
    }

    @Override
    protected void initFileToSign(final TalvivanParams params,final CallbackWaitBackground callbackWaitBackground) {
        // This and the following methods return at once; the superclass body runs later on a
        // BackgroundExecutor thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    WizardActivity_.super.initFileToSign(params,callbackWaitBackground);
                } catch (Throwable e) {
                    // A throwable is passed to the default uncaught exception handler for the
                    // worker thread instead of propagating to the caller.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void processSign(final CertificateEntity certificateToSign,final String pass) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    WizardActivity_.super.processSign(certificateToSign,pass);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void processAuth(final CertificateEntity certificateToSign,final String pass) {
        // certificateToSign and pass reach the superclass processAuth unchanged, but only on the
        // worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    WizardActivity_.super.processAuth(certificateToSign,pass);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Creates the intent that starts WizardActivity_, carrying scheme and params as extras.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<WizardActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, WizardActivity_.class);
        }

        /**
         * The context comes from the fragment's activity, and the fragment is remembered for
         * result delivery.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), WizardActivity_.class);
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
            return new PostActivityStarter(context);
        }

        /**
         * A null Uri is still stored, and injectExtras_ will then set scheme to null because the
         * key exists.
         */
        public WizardActivity_.IntentBuilder_ scheme(Uri scheme) {
            return super.extra(SCHEME_EXTRA, scheme);
        }

        public WizardActivity_.IntentBuilder_ params(TalvivanParams params) {
            return super.extra(PARAMS_EXTRA, params);
        }

    }

}
