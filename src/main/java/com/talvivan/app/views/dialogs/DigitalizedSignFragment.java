/*
 * Captures a handwritten signature on a biometric canvas inside a dialog and returns it, with
 * location data, through a CallbackSignDialog. onViewCreated binds the views and buttons and calls
 * onInit, which sizes the dialog, starts the location lookup, shows the optional help text and
 * starts the canvas after a short delay. Confirm turns the recorded points into JSON, completes
 * the params through TalvivanApi and hands them to the callback. In immersive mode any other
 * dismissal also leaves the host activity, and setCallback must be called before the user
 * confirms.
 */
package com.talvivan.app.views.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.talvivan.app.ExitActivity;
import com.talvivan.app.utils.CallbackSignDialog;
import com.talvivan.app.views.dialogs.builder.DialogBuilder;
import com.talvivan.digitalized_android.CanvasListener;
import com.talvivan.digitalized_android.CanvasManager;
import com.talvivan.digitalized_android.DigitalizedUtil;
import com.talvivan.digitalized_android.model.DigitalizedParams;
import com.talvivan.digitalized_android.utilities.CallbackLocation;
import com.talvivan.lib.api.v3.TalvivanApi;

import talvivan.mobile.R;

public class DigitalizedSignFragment extends DialogFragment {

    static final String ARG_HELP_TEXT = "help_text";
    static final String ARG_IMMERSIVE = "immersive";

    String TAG = "DigitalizedSignFragment";

    boolean immersive;

    FrameLayout signFrameLayout;

    /**
     * Collects location and biometric data; on confirm it is replaced by the completed object that
     * TalvivanApi returns.
     */
    DigitalizedParams digitalizedParams = new DigitalizedParams();

    Handler mainHandler = new Handler(Looper.getMainLooper());

    String helpText;

    boolean isSigning; // Esto se usa para poder saber si vamos firmando  en modo inmersivo

    TextView labelLocation;
    TextView signHint;

    /**
     * Not kept in the arguments, so a fragment recreated by the system has no callback until
     * setCallback is called again.
     */
    CallbackSignDialog callback;

    public DigitalizedSignFragment() { }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments != null){
            helpText = arguments.getString(ARG_HELP_TEXT);
            immersive = arguments.getBoolean(ARG_IMMERSIVE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.digitalized_dialog_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        signFrameLayout = view.findViewById(R.id.digitalizedFrameLayout);
        labelLocation = view.findViewById(R.id.label_location);
        signHint = view.findViewById(R.id.signHelpText);

        view.findViewById(R.id.confirmSignButton).setOnClickListener(v -> confirmSignButton());
        view.findViewById(R.id.clearSignButton).setOnClickListener(v -> clearSignButton());
        view.findViewById(R.id.cancelSignButton).setOnClickListener(v -> cancelSignButton());

        onInit();
    }

    /**
     * initDialog only posts its work, so the sizing runs after this method returns, and before the
     * canvas, which is posted with a delay.
     */
    public void onInit() {

        initDialog();

        // inicializamos el estado a no firmando y le ponemos la localización inicial
        isSigning = false;

        getDialog().getWindow().getDecorView().getBackground().setAlpha(0);
        try {
            // The stored location history is loaded first so the label set below shows a value at
            // once; a later success replaces it with the fresh location. A failure is ignored, and
            // a thrown exception is only logged.
            digitalizedParams.updateLocationDataHistory(getContext());
            digitalizedParams.updateLocationData(getContext(), new CallbackLocation() {
                @Override
                public void success(String newLocation) {
                    if (labelLocation != null) {
                        labelLocation.setText(newLocation);
                    }
                }

                @Override
                public void failure(Object error) { }
            });
        } catch(Exception e) {
            Log.e(TAG, "Error updating location data: " + e.getMessage());
        }
        labelLocation.setText(digitalizedParams.getLocationData());


        // si nos han creado con un texto que mostrar (helpText) lo mostramos
        if (signHint != null && helpText != null) {
            signHint.setText(helpText);
        }

        // una vez que ya tenemos lo principal inicializamos la captura
        startBiometricCanvas();
    }

    /**
     * The canvas starts 100 ms later on the main thread, after the width change queued by
     * initDialog. Both listener methods are empty, so touches trigger no extra action here.
     */
    public void startBiometricCanvas() {
        mainHandler.postDelayed(() -> {
            // Lanzamos la captura de la biometria
            TalvivanApi.initBiometricCanvas(signFrameLayout,
                    getActivity(), null);

            // Registramos un listener de eventos del lienzo
            TalvivanApi.getCanvasManager().setCanvasListener(new CanvasListener() {
                @Override
                public void onFirstTouch(View view, MotionEvent event) {
                }

                @Override
                public void onTouchOutOfCanvas(View view, MotionEvent event) {
                }
            });
        }, 100);
    }


    protected void confirmSignButton(){
        // A null point register means nothing was drawn, so the toast asks the user to sign
        // instead.
        if (TalvivanApi.getCanvasManager().getPointRegister() != null ){

            // Set before dismiss so that onDismiss treats this as a confirmed signature and does
            // not exit the activity.
            isSigning = true;

            dismiss();

            String biometricData = DigitalizedUtil.pointsToJson(getContext(),
                    CanvasManager.getInstance().getPointRegister(),
                    CanvasManager.getInstance().getSignatureParams());
            digitalizedParams.setBiometricData(biometricData);
            digitalizedParams.updateLocationDataHistory(getActivity());

            digitalizedParams = TalvivanApi.completeWithBiometricCanvas(getContext(), digitalizedParams);

            // Passes the completed params along with the activity; callback must not be null here.
            callback.onResult(digitalizedParams, getActivity());
        } else {
            Toast.makeText(getActivity(), R.string.digitalized_dev_help, Toast.LENGTH_LONG).show();
        }
    }

    protected void clearSignButton(){
        // Wipes the strokes on the canvas while the dialog stays open.
        TalvivanApi.clearCanvas();
    }

    void cancelSignButton(){
        // Marked as unsigned, so in immersive mode the dismissal also exits the activity.
        isSigning = false;
        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The canvas is released whenever the fragment is destroyed, confirmed or not, and a
        // location fix still awaited is no longer waited for.
        TalvivanApi.getCanvasManager().release();
        digitalizedParams.stopLocationUpdates(getContext());
    }

    /**
     * The width is the shorter screen side minus 10 pixels, the same in either orientation; for a
     * 1080x2340 display that is 1070. If anything fails, for example the dialog or window is gone,
     * the dialog is dismissed as unsigned.
     */
    public void initDialog() {
        mainHandler.post(() -> {
            try {
                // Forzamos el ancho
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int width = Math.min(metrics.heightPixels, metrics.widthPixels);
                WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
                params.width = width - 10;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getDialog().getWindow().setAttributes(params);
            } catch (Exception e) {
                isSigning = false;
                dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // In immersive mode, any dismissal without a confirmed signature also leaves the activity;
        // a teardown after the state was saved (rotation, recreation) does not.
        if (immersive && !isSigning && !isStateSaved()) {
            ExitActivity.exitActivity(getActivity());
            getActivity().finish();
        }
    }

    /**
     * Has to be called before confirmation, since confirmSignButton calls onResult on this field.
     */
    public void setCallback(CallbackSignDialog callback) {
        this.callback = callback;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder implements DialogBuilder<DigitalizedSignFragment> {

        Bundle args = new Bundle();

        public Builder helpText(String helpText) {
            args.putString(ARG_HELP_TEXT, helpText);
            return this;
        }

        public Builder immersive(boolean immersive) {
            args.putBoolean(ARG_IMMERSIVE, immersive);
            return this;
        }

        @Override
        public DigitalizedSignFragment build() {
            DigitalizedSignFragment fragment = new DigitalizedSignFragment();
            fragment.setArguments(this.args);
            return fragment;
        }
    }
}
