/*
 * Extends the certificate signing screen with view binding, intent handling and thread routing
 * built on AndroidAnnotations helpers. During onCreate it fills the scheme URI and parameters from
 * intent extras, sets the signing layout, binds the document and signing-option views to parent
 * fields, wires their clicks to the parent's handlers and finally calls onPreInit. UI-facing
 * methods are reposted to the main thread, while preparing the file, signing, authenticating and
 * opening NFC certificates run the parent's code on a background executor. The nested builder
 * creates start intents carrying the same extras.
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

public final class CertSignActivity_
    extends CertSignActivity
    implements HasViews, OnViewChangedListener {

  /**
   * Keys shared with the builder below, which writes the same literals; renaming one side alone
   * breaks extra injection.
   */
  public final static String SCHEME_EXTRA = "scheme";
  public final static String PARAMS_EXTRA = "params";
  /**
   * Per-instance notifier that each setContentView override fires, so view binding reruns whenever
   * content changes.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Makes this activity's notifier current so that init_'s registration attaches here; the old
    // one is remembered for restoring.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // Extras are injected before the parent's onCreate so scheme and params are ready when it
    // runs.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    // Puts the previous notifier back after the parent is created, so no later registration is
    // tied to this activity.
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // This call fires onViewChanged, which binds views and calls onPreInit after the parent's
    // onCreate has finished.
    setContentView(R.layout.cert_sign_activity);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Unchecked cast; a mismatch between the expected type and the layout's view shows up as a
    // ClassCastException at the assignment.
    return ((T) findViewById(id));
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    injectExtras_();
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Fires the notifier after the content is in place so fields point at the new views; the other
    // two overloads behave the same way.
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
   * Entry point for building a start intent from any Context.
   */
  public static IntentBuilder_ intent(Context context) {
    return new IntentBuilder_(context);
  }

  /**
   * Fragment entry point; startForResult then returns the result to the fragment.
   */
  public static IntentBuilder_ intent(Fragment supportFragment) {
    return new IntentBuilder_(supportFragment);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // All five are parent fields and may be null when the layout lacks the id, hence the null
    // check before each listener.
    viewDocument = hasViews.internalFindViewById(R.id.view_document);
    signP12 = hasViews.internalFindViewById(R.id.sign_p12);
    signCard = hasViews.internalFindViewById(R.id.sign_card);
    signKey = hasViews.internalFindViewById(R.id.sign_key);
    signNfc = hasViews.internalFindViewById(R.id.sign_nfc);
    // Only needed to attach its click handler, so it is not stored.
    View urlTalvivan = hasViews.internalFindViewById(R.id.url_talvivan);
    if (urlTalvivan!= null) {
      urlTalvivan.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          CertSignActivity_.this.openTalvivanUrl();
        }
      });
    }
    if (viewDocument!= null) {
      viewDocument.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          CertSignActivity_.this.clickOnViewDocumentButton();
        }
      });
    }
    if (signP12!= null) {
      signP12.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          CertSignActivity_.this.clickOnSignP12();
        }
      });
    }
    if (signCard!= null) {
      signCard.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          CertSignActivity_.this.clickOnSignCard();
        }
      });
    }
    if (signKey!= null) {
      signKey.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          CertSignActivity_.this.clickOnSignKey();
        }
      });
    }
    if (signNfc!= null) {
      signNfc.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          CertSignActivity_.this.clickOnSignNfc();
        }
      });
    }
    // Runs after all views are bound and listeners attached.
    onPreInit();
  }

  private void injectExtras_() {
    // A null extras bundle skips injection entirely; otherwise only keys that are present
    // overwrite the fields.
    Bundle extras_ = this.getIntent().getExtras();
    if (extras_!= null) {
      if (extras_.containsKey(SCHEME_EXTRA)) {
        this.scheme = ((Uri) extras_.getParcelable(SCHEME_EXTRA));
      }
      if (extras_.containsKey(PARAMS_EXTRA)) {
        this.params = ((TalvivanParams) extras_.getParcelable(PARAMS_EXTRA));
      }
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    // Refreshes scheme and params from the replacing intent; values for keys it lacks are kept
    // from before.
    injectExtras_();
  }

  @Override
  public void showToast(final String message) {
    // Queues the parent's method on the main thread with no delay, letting worker threads call it;
    // the following UI methods follow the same pattern.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CertSignActivity_.super.showToast(message);
      }
    }, 0 * 1000);
  }

  @Override
  public void showProgressDialog(final String title, final String message) {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CertSignActivity_.super.showProgressDialog(title, message);
      }
    }, 0 * 1000);
  }

  @Override
  public void hideProgressDialog() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CertSignActivity_.super.hideProgressDialog();
      }
    }, 0 * 1000);
  }

  @Override
  public void showDialog(final DialogFragment f) {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CertSignActivity_.super.showDialog(f);
      }
    }, 0 * 1000);
  }

  @Override
  protected void sendSuccess(final String returnURI) {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CertSignActivity_.super.sendSuccess(returnURI);
      }
    }, 0 * 1000);
  }

  @Override
  protected void finishDelayed() {
    // Posted to the main thread like the others, but runs the parent's finishDelayed after 100 ms.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CertSignActivity_.super.finishDelayed();
      }
    }, 100);
  }

  @Override
  protected void showNfcCanDialog() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CertSignActivity_.super.showNfcCanDialog();
      }
    }, 0 * 1000);
  }

  @Override
  protected void initFileToSign(final TalvivanParams params, final CallbackWaitBackground callbackWaitBackground) {
    // Parent's code runs on a background worker while this call returns immediately; results must
    // come back through the callback argument.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0 * 1000, "") {


      @Override
      public void execute() {
        try {
          CertSignActivity_.super.initFileToSign(params, callbackWaitBackground);
        } catch (Throwable e) {
          // Failures, Errors included, go to the default uncaught-exception handler so they
          // surface as crashes instead of vanishing in the executor.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void processSign(final CertificateEntity certificate, final String pass) {
    // The task captures certificate and password; UI calls the parent makes from this worker
    // dispatch to the overrides above and are reposted to the main thread.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0 * 1000, "") {


      @Override
      public void execute() {
        try {
          CertSignActivity_.super.processSign(certificate, pass);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void processAuth(final CertificateEntity certificate, final String pass) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0 * 1000, "") {


      @Override
      public void execute() {
        try {
          CertSignActivity_.super.processAuth(certificate, pass);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void openNfcCertificates(final String canNumber) {
    // NFC certificate access with the given CAN also runs on the background executor.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0 * 1000, "") {


      @Override
      public void execute() {
        try {
          CertSignActivity_.super.openNfcCertificates(canNumber);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * Intent builder for this screen; its extras are the ones injectExtras_ reads back.
   */
  public static class IntentBuilder_
      extends ActivityIntentBuilder<IntentBuilder_> {

    /**
     * Only the fragment constructor sets this; when non-null, results go to that fragment.
     */
    private Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, CertSignActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      // Requires an attached fragment, because its activity is used as the builder's context.
      super(fragment.getActivity(), CertSignActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // A fragment, if present, starts the screen in place of the context.
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (context instanceof Activity) {
          // With an Activity context the result returns to that activity, using any options set on
          // the builder.
          ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
        } else {
          // Other contexts cannot take results, so the request code is ignored and a plain start
          // is used.
          context.startActivity(intent);
        }
      }
      return new PostActivityStarter(context);
    }

    public IntentBuilder_ scheme(Uri scheme) {
      // Writes the URI under "scheme", the same key as SCHEME_EXTRA; the cast keeps chaining on
      // this builder type.
      return ((IntentBuilder_) super.extra("scheme", scheme));
    }

    public IntentBuilder_ params(TalvivanParams params) {
      // Writes the parameters under "params", the same key as PARAMS_EXTRA, for injectExtras_ to
      // read back.
      return ((IntentBuilder_) super.extra("params", params));
    }

  }

}
