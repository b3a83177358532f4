/*
 * Base screen for the signing and authentication flows: it reads its launch parameters from the
 * intent, either a URI scheme or a serialized TalvivanParams, and offers shared helpers for
 * toasts, progress spinners and modal dialogs. Long work such as preparing documents, signing and
 * authenticating runs on one single-thread executor, and UI changes from that work are posted to
 * the main looper through mainHandler. A finished sign or login goes through sendSuccess, which
 * opens the built return URI or a success screen and then finishes. A failure goes through
 * sendFail, which maps error codes to localized alerts and sets the activity result. Prepared
 * documents are cached in docPaths and handed to an external viewer.
 */
package com.talvivan.app.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Browser;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.chocodev.chocolib.list.CBaseAdapter;
import com.google.android.material.snackbar.Snackbar;
import com.talvivan.app.TalvivanAppToAppActivity;
import com.talvivan.app.utils.Analytics;
import com.talvivan.app.utils.CallbackWaitBackground;
import com.talvivan.app.utils.CrashReports;
import com.talvivan.app.utils.DocPath;
import com.talvivan.app.utils.TalvivanUtils;
import com.talvivan.app.views.dialogs.AcceptDialogFragment;
import com.talvivan.app.views.dialogs.DocumentsDialogFragment;
import com.talvivan.app.views.dialogs.builder.DialogBuilder;
import com.talvivan.lib.api.v3.TalvivanApi;
import com.talvivan.lib.bean.TalvivanParams;
import com.talvivan.lib.bean.cert.CertificateEntity;
import com.talvivan.lib.bean.sign.TypeFile;
import com.talvivan.lib.util.exceptions.ErrorCode;
import com.talvivan.lib.util.exceptions.GenericException;
import com.talvivan.lib.util.exceptions.PinAttemptsException;

import java.security.cert.CertPathValidatorException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLPeerUnverifiedException;

import talvivan.mobile.R;

public abstract class GenericActivity extends AppCompatActivity {

    public static final String IMMERSIVE_MODE= "ImmersiveMode";
    public static final String WIZARD_MODE = "WizardMode";

    /**
     * Intent extra keys shared by Builder, which writes them, and onCreate, which reads them back.
     */
    public static final String EXTRA_SCHEME = "extra_scheme";
    public static final String EXTRA_PARAMS = "extra_params";

    /**
     * Last dialog passed to showDialog, kept so that hideDialog can dismiss it later.
     */
    private DialogFragment dialogFragment;
    /**
     * Only read or replaced inside runnables posted to mainHandler, so showing and hiding happen
     * in posting order on the main thread.
     */
    private ProgressDialog progressDialog;

    protected TalvivanParams params;
    protected final String TAG = "TalvivanClient";

    protected Uri scheme;

    protected Toolbar toolbarTop;

    /**
     * Cache of prepared documents: filled by initFileToSign on the executor thread, then read by
     * clickOnViewDocumentButton and showDocument so files are prepared once per activity.
     */
    protected List<DocPath> docPaths;
    protected CBaseAdapter<DocPath, DocView> adapter =  new CBaseAdapter<>(DocPath.class, DocView.class, docPaths);

    /**
     * Lets code running on the executor thread post UI work to the main thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so document preparation, signing and authentication run one at a
     * time in the order they were submitted; it is shut down in onDestroy.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getContentView());

        toolbarTop = findViewById(R.id.toolbar_top);

        //Intent
        Intent intent = getIntent();
        // Both extras are optional; a missing intent or missing keys leave scheme and params null.
        if (intent != null) {
            if (intent.hasExtra(EXTRA_SCHEME)) {
                this.scheme = intent.getParcelableExtra(EXTRA_SCHEME);
            }

            if (intent.hasExtra(EXTRA_PARAMS)) {
                this.params = (TalvivanParams) intent.getSerializableExtra(EXTRA_PARAMS);
            }
        }

        // A scheme takes priority: when one is present, params is rebuilt from the URI and
        // replaces any params that came as an extra, with app-to-app mode switched on.
        if (  this.scheme != null ) {

            this.params = new TalvivanParams();
            this.params.setTalvivanNativeApiAppToAppEnabled(true);
            this.params.completeWithUri(this.scheme);

            Analytics.getInstance(getApplicationContext()).appOpenFromUrl(params);
        }

        // Requests storage permission when needed; the answer arrives in
        // onRequestPermissionsResult.
        TalvivanUtils.verifyStoragePermissions(this);

        //Set the activity's resources based on the actions
        View urlTalvivan = findViewById(R.id.url_talvivan);
        // Layouts may omit these views, so each listener is attached only when findViewById finds
        // the view.
        if (urlTalvivan != null) {
            urlTalvivan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GenericActivity.this.openTalvivanUrl();
                }
            });
        }

        View buttonViewDocument = findViewById(R.id.view_document);
        if (buttonViewDocument != null) {
            buttonViewDocument.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GenericActivity.this.clickOnViewDocumentButton();
                }
            });
        }

        //Toolbar
        if (toolbarTop != null) {
            setSupportActionBar(toolbarTop);
        }
    }

    /**
     * Empty by default; subclasses may override it.
     */
    public void onInit(TalvivanParams params) {
    }

    public void openTalvivanUrl() {
        // The string resource holds only host and path, so the scheme is prefixed here before
        // parsing.
        Uri uri = Uri.parse("http://" + getResources().getString(R.string.textUrl));
        launchURL(uri);
    }

    public abstract int getContentView();

    /**
     * Safe to call from any thread because the toast is posted to the main looper; it is skipped
     * once the activity is finishing, and any exception from showing it is only printed.
     */
    public void showToast(final  String  message){
        mainHandler.post(() -> {
                if (isFinishing()) return;

                try {
                    Toast.makeText(GenericActivity.this, message, Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
        });
    }

    /**
     * This method shows a {@link ProgressDialog}.
     */
    public void showLoading() {
        showProgressDialog(getString(R.string.loading), getString(R.string.loading_message));
    }

    public void hideLoading(){
        hideProgressDialog();
    }


    public void showAlertMessage(String title, String message)
    {
        showDialog(AcceptDialogFragment.builder().title(title).message(message));
    }

    public void showAlertSnackbar(String action, String message)
    {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setActionTextColor(getResources().getColor(R.color.nred))
                .setAction(action, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i(TAG,"Pulsada acción snackbar!");
                    }
                }).show();
    }

    /**
     * Posted to the main thread; a new indeterminate dialog is created only when none is showing,
     * so repeated showLoading calls do not stack spinners.
     */
    public void showProgressDialog(String title, String message) {

        mainHandler.post(() -> {
                if (getApplicationContext() != null && !isFinishing()) {
                    if (progressDialog == null || !progressDialog.isShowing()) {
                        progressDialog = ProgressDialog.show(GenericActivity.this, title, message, true);
                    }
                }
        });
    }

    public void hideProgressDialog() {
        mainHandler.post(() -> {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
        });
    }

    /**
     * Hides any spinner before showing the dialog, so an alert replaces the loading state. Dialogs
     * are made non-cancelable and tagged with their class name; an IllegalStateException from
     * show, which FragmentManager raises, for example, after state has been saved, is logged and
     * not rethrown.
     */
    public void showDialog(DialogFragment dialogFragment) {
        if(null != dialogFragment) {
            try {
                hideProgressDialog();
                dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                dialogFragment.setCancelable(false);

                this.dialogFragment = dialogFragment;
                FragmentManager fragmentManager = getSupportFragmentManager();
                this.dialogFragment.show(fragmentManager, dialogFragment.getClass() + "");
            } catch (IllegalStateException e) {
                Log.e(getClass().getSimpleName(), e.getLocalizedMessage(),e);
            }
        }
    }

    /**
     * Builds and shows the dialog on the main thread, so showAlertMessage can be called from the
     * executor thread.
     */
    public <F extends DialogFragment> void showDialog(DialogBuilder<F> builder) {
        mainHandler.post(() -> showDialog(builder.build()));
    }

    public void hideDialog() {
        if (dialogFragment != null && dialogFragment.isVisible()
                ) {
            dialogFragment.dismiss();
        }
    }

    @Override
    protected  void onDestroy(){
        // Hides the spinner and stops the executor before teardown; after shutdown the executor
        // rejects new tasks.
        hideLoading();
        executor.shutdown();
        super.onDestroy();
    }

    protected void launchURL(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // EXTRA_APPLICATION_ID tells a browser which app is calling so it can reuse the same
        // window for it.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getApplicationContext().getPackageName());

        startActivity(intent);
    }

    /**
     * Turns a library exception into an alert message: a cause of SSLPeerUnverifiedException or
     * CertPathValidatorException swaps the message for a localized one. That message only appears
     * when the code maps to no dedicated case in the overload below; a null exception shows
     * nothing.
     */
    public void sendFail(GenericException e)  {

        if (e != null) {
            String msg =  e.getMessage();

            if (e.getCause() != null) {
                if (  e.getCause() instanceof SSLPeerUnverifiedException ) {
                    msg = getString(R.string.ssl_peer_unverified);
                }
                else if (  e.getCause() instanceof CertPathValidatorException ) {
                    msg = getString(R.string.cert_path_validator_exception);
                }
            }

            sendFail(e.getCode(), msg);
        }
    }

    /**
     * Resolves the numeric code through ErrorCode by its string form and shows the matching
     * localized alert; unmapped known codes fall to default and show msg. A code with no ErrorCode
     * shows globalError1 when it is 1, otherwise msg. The result code is then set to the error
     * code itself.
     */
    public void sendFail(int code, String msg)  {

        hideLoading();

        ErrorCode errorCode = ErrorCode.valueOfByCode(code+"");

        if (errorCode != null) {

            switch (errorCode) {
                case ERROR_WITH_CERTIFICATE:
                    showAlertMessage(getString(R.string.globalError),
                            getString(R.string.errorCertificate));
                    break;

                case ERROR_EXPIRED_CERTIFICATE:
                    showAlertMessage(getString(R.string.globalError),
                            getString(R.string.certificateExpired));
                    break;
                case ERROR_REVOKED_CERTIFICATE:
                    showAlertMessage(getString(R.string.globalError),
                            getString(R.string.certificateRevoked));
                    break;
                case ERROR_KEYCHAIN_CANCELED:
                    showAlertMessage(getString(R.string.globalError),
                            getString(R.string.keychain_cancel));
                    break;


                case ERROR_TALVIVAN_CONNECTION:
                    showAlertMessage(getString(R.string.globalError),
                            getString(R.string.globalconnectError));
                    break;

                case ERROR_REQUEST_TIMEOUT:
                    showAlertMessage(getString(R.string.globalError),
                            getString(R.string.globalTimeoutError));
                    break;


                case ERROR_CA_NOT_SUPPORTED:
                    showAlertMessage(getString(R.string.globalError),
                            getString(R.string.certificateCANotSupported));
                    break;

                case ERROR_SMARTCARD_CONNECT:
                    showAlertMessage(getString(R.string.globalError),
                            getString(R.string.errorSmartcardConnection));
                    break;

                case ERROR_SMARTCARD_READER_CONNECT:
                    showAlertMessage(getString(R.string.globalError),
                            getString(R.string.errorSmartcardReaderConnection));
                    break;

                // The trailing hyphen stands in for the remaining attempt count, which this
                // overload does not receive; processCertificate appends the real count for
                // PinAttemptsException.
                case ERROR_SMARTCARD_WRONG_PIN:
                    showAlertMessage(getString(R.string.globalError),
                            getString(R.string.errorSmartcardWrongPin) + "-");
                    break;

                case ERROR_WITH_CERTIFICATE_PASSWORD:
                    showAlertMessage(getString(R.string.globalError),
                            getString(R.string.errorCertificatePassword));
                    break;

                default:
                    showAlertMessage(getString(R.string.globalError),
                            msg);

            }


        }
        else{
            if ( code == 1) {
                showAlertMessage(getString(R.string.globalError),
                                getString(R.string.globalError1));
            }
            else {

                showAlertMessage(getString(R.string.globalError), msg);
            }
        }

        setResult(code);
    }

    /**
     * Posted to the main thread. With the message finish mode a success screen replaces the task;
     * otherwise the caller gets RESULT_OK with the scheme in the RESULT extra, and the scheme is
     * also opened as a URI in a new task. In both cases the activity finishes shortly after.
     */
    protected void sendSuccess(String scheme)  {

        mainHandler.post(() -> {

            hideLoading();

            if(TalvivanAppToAppActivity.FINISH_WITH_MESSAGE.equals(params.getFinishWith())){
                SuccessActivity.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
            }else{

                Intent intent = new Intent();

                intent.putExtra("RESULT", scheme);

                setResult(Activity.RESULT_OK, intent);

                Uri uri = Uri.parse(scheme);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The browser application id is attached only when params has no return scheme.
                if (params.getReturnScheme() == null) {
                    viewIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getApplicationContext().getPackageName());
                }

                // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is
                // added above.
                getApplicationContext().startActivity(viewIntent);
            }

            finishDelayed();
        });
    }

    protected void finishDelayed(){
        // Waits 100 ms before finish so that the intents started just before can be dispatched
        // first.
        mainHandler.postDelayed(()-> finish(), 100);
    }

    /**
     * Shows the spinner, logs the view event, then either prepares the documents or reuses the
     * cached list.
     */
    public void clickOnViewDocumentButton() {
        showLoading();

        Analytics.getInstance(getApplicationContext()).documentViewOpen(this.params, getImmersive());

        if (this.docPaths == null || this.docPaths.isEmpty()) {
            initFileToSign(this.params, new CallbackWaitBackground() {
                @Override
                public void onResult(Object response) {
                    // Runs on the executor thread; showDocument moves the multi-document picker
                    // onto the UI thread itself.
                    docPaths = (List<DocPath>) response;
                    showDocument();
                    hideLoading();
                }

                // A failed preparation is reported by initFileToSign with a toast and never
                // reaches this callback.
                public void onFail(Object error) {
                }
            });
        } else {
            showDocument();
            hideLoading();
        }
    }

    /**
     * One document opens straight away; several open a picker dialog, and the chosen DocPath is
     * passed to showFile. A null or empty list logs a crash report and shows a toast.
     */
    protected void showDocument() {

        if (this.docPaths != null && !this.docPaths.isEmpty() )
        {

            if (this.docPaths.size() == 1) {
                showFile(this.docPaths.get(0));
            }
            else{

                runOnUiThread(()->{
                    DocumentsDialogFragment dialog = DocumentsDialogFragment.builder().build();
                    dialog.setDocs(this.docPaths);
                    dialog.setCallbackWaitBackground(new CallbackWaitBackground() {
                        @Override
                        public void onResult(Object response) {
                            DocPath docPath = (DocPath) response;
                            showFile(docPath);
                        }
                    });
                    showDialog(dialog);
                });
            }
        }
        else
        {
            CrashReports.log(new Exception("Unable to download the document"));
            showToast(getString(R.string.unable_download));
        }
    }

    /**
     * View the file on an external viewer or show message if non installed
     *
     * @param doc
     */
    public void showFile(DocPath doc) {


        // Two filename markers from TalvivanUtils are checked first: BATCH shows a batch notice
        // and FAIL a download error; only other names are opened.
        if ( TalvivanUtils.BATCH.equals(doc.getFilename())) {
            showToast(getString(R.string.open_documents_batch));
        }
        else if ( TalvivanUtils.FAIL.equals(doc.getFilename())) {
            CrashReports.log(new Exception("Unable to download the document"));
            showToast(getString(R.string.unable_download));
        }
        else {

            // PDF is the fallback MIME type when the document has no TypeFile.
            String mimetype = "application/pdf";

            if (  doc  != null && doc.getTypeFile() != null ) {
                mimetype =  doc.getTypeFile().getMimetype();
            }

            // The content URI and FLAG_GRANT_READ_URI_PERMISSION together let the external viewer
            // read the file.
            Uri path = Uri.parse(TalvivanUtils.getContentDocPath(this, doc));

            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            pdfIntent.setDataAndType(path, mimetype);

            try {
                startActivity(pdfIntent);
            } catch (ActivityNotFoundException e) {
                // For the generic OTHER type the MIME string says little, so the filename is shown
                // instead, e.g. "no viewer report.xyz" rather than the MIME type.
                if(TypeFile.OTHER.getMimetype().equals(mimetype)){
                    showAlertSnackbar(getString(R.string.globalError),
                            getString(R.string.no_viewer) + " " + doc.getFilename());
                }
                else{
                    showAlertSnackbar(getString(R.string.globalError),
                            getString(R.string.no_viewer) + " " + mimetype );
                }

            }
        }
    }

// THREADS

    // Prepares the documents to sign on the background executor
    protected void initFileToSign(TalvivanParams params, CallbackWaitBackground callbackWaitBackground) {

        // Runs on the executor; docPaths is checked again there because a cached list may have
        // been filled since the caller checked. On success it stores the list, turns on app-to-app
        // mode and calls onResult; on failure it logs and toasts. The spinner is hidden either
        // way.
        executor.execute(() -> {

            if (docPaths == null || docPaths.isEmpty()) {
               List<DocPath> docs = TalvivanUtils.prepareFileToSign(GenericActivity.this, params);
               if ( isOKDocs(docs)) {


                   GenericActivity.this.docPaths = docs;
                   params.setTalvivanNativeApiAppToAppEnabled(true);

                   // It all went well and notify Object
                   callbackWaitBackground.onResult(GenericActivity.this.docPaths);


               }
               else {

                   CrashReports.log(new Exception("Unable to download the document"));
                   showToast(getString(R.string.unable_download));
               }

            }
            else
            {
                callbackWaitBackground.onResult(GenericActivity.this.docPaths);
            }

            hideLoading();
        });
    }


    /**
     * Rejects the batch when any entry has FAIL as its path or filename; an empty list passes as
     * valid.
     */
    private boolean isOKDocs(List<DocPath> docs) {

        boolean result = true;

        for(DocPath docPath: docs ){
            if ( !result || TalvivanUtils.FAIL.equals(docPath.getPath() ) ||  TalvivanUtils.FAIL.equals(docPath.getFilename() ) ) {
                result = false;
                break;
            }
        }

        return result;
    }


    /**
     * Collects launch extras for a GenericActivity subclass, e.g. new
     * Builder().scheme(uri).build(context, SomeActivity.class), whose result onCreate then reads.
     */
    public static class Builder {

        private final Intent intent =  new Intent();

        public Builder scheme(Uri scheme) {
            intent.putExtra(EXTRA_SCHEME, scheme);

            return this;
        }

        public Builder params(TalvivanParams params) {
            intent.putExtra(EXTRA_PARAMS, params);

            return this;
        }

        public Intent build(Context context, Class<? extends GenericActivity> activity){
            intent.setClass(context, activity);
            return  intent;
        }
    }

    /**
     * Both entry points only queue the work on the executor; signing and authentication share
     * processCertificate and differ by the signing flag.
     */
    public void processSign(final CertificateEntity certificate, final String password) {

        executor.execute(() -> processCertificate(certificate, password,true));
    }

    public void processAuth(final CertificateEntity certificate, final String password) {

        executor.execute(() -> processCertificate(certificate, password,false));
    }

    /**
     * Runs on the executor thread; UI calls inside it post to the main looper. idDocuments and the
     * session id are read before the API call and passed with the returned scheme to
     * getReturnScheme to build the URI opened by sendSuccess.
     */
    private void processCertificate(final CertificateEntity certificate, final String password, boolean signing) {
        final String scheme ;

        showLoading();

        try {

            String idDocuments = params.getIdDocuments();
            String externalReference = params.getSessionID();

            if ( signing) {
                scheme = TalvivanApi.sign(this, params,certificate, password);
                Log.i(TAG, "Successful Sign: " + certificate.getCertificateFullName());
            }
            else {
                scheme = TalvivanApi.authentication(this, params, certificate, password);
                Log.i(TAG, "Successful Login: " + certificate.getCertificateFullName());
            }

            sendSuccessEvent(certificate, signing);

            sendSuccess(TalvivanUtils.getReturnScheme(params, scheme,idDocuments,externalReference));

        } catch (PinAttemptsException e) {

            sendErrorEvent(certificate, signing, e);

            Log.e(TAG, e.getMessage(), e);

            showAlertMessage(getString(R.string.globalError),
                    getString(R.string.errorSmartcardWrongPin) + e.getRemainingAttempts());

        } catch (GenericException e) {

            CrashReports.log(e);

            sendErrorEvent(certificate, signing, e);

            Log.e(TAG, e.getMessage(), e);

            // Shows the mapped alert and sets the error code as the activity result.
            sendFail(e);

        }

    }

    private void sendErrorEvent(CertificateEntity certificate, boolean signing, GenericException e) {

        if ( signing ) {
            Analytics.getInstance(getApplicationContext()).failSignature(this.params, certificate.getCategory(), getImmersive(), e.getCode(), e.getMessage());
        }
        else {
            Analytics.getInstance(getApplicationContext()).failAuthentication(this.params, certificate.getCategory(), getImmersive(), e.getCode(), e.getMessage());
        }

    }

    private void sendSuccessEvent(CertificateEntity certificate, boolean signing) {

        if ( signing ) {
            Analytics.getInstance(getApplicationContext()).successSignature(this.params, certificate.getCategory(), getImmersive());
        }
        else {
            Analytics.getInstance(getApplicationContext()).successAuthentication(this.params, certificate.getCategory(), getImmersive());
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Passes a launched activity's result and data on as this activity's own result.
        setResult(resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case TalvivanUtils.REQUEST_STORAGE:

                // Only the first grant result is checked; a denial shows a toast, and an empty
                // array, as on a cancelled request, shows nothing.
                if (grantResults != null && grantResults.length != 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showToast(getString(R.string.permission_required));
                }
                return;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // This reads the platform fragment manager's back stack: entries there are popped one by
        // one, and default back handling runs only when it is empty.
        int count = getFragmentManager().getBackStackEntryCount();

        if (count == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }


    /**
     * True for ImmersiveActivity subclasses; analytics events use it to tell the two screen types
     * apart.
     */
    private boolean getImmersive(){
        return (this instanceof ImmersiveActivity);
    }

}
