/*
 * Shows the screen for a digitalized signature, with one sign button and an optional button for
 * viewing the document. The sign button logs an analytics request and hands off to
 * checkPermissionAndOpen. While the viewer is open (flagVisor), Back and Up close the viewer
 * instead of the activity. The launch intent may carry a fixed-position boolean, which is read
 * once in onCreate.
 */
package com.talvivan.app.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.talvivan.app.utils.Analytics;
import com.talvivan.lib.bean.TalvivanParams;

import talvivan.mobile.R;

/**
 * Pantalla de firma digitalizada.
 */
public class DigitSignActivity extends GenericDigitalizedActivity {

    protected View viewDocument;

    /**
     * Stays false unless the launch intent carries EXTRA_FIXED_POSITION.
     */
    boolean fixedPosition;

    static final String EXTRA_FIXED_POSITION = "extra_fixed_position";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewDocument = findViewById(R.id.view_document);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(EXTRA_FIXED_POSITION)) {
            fixedPosition = intent.getBooleanExtra(EXTRA_FIXED_POSITION, false);
        }

        findViewById(R.id.sign_digit).setOnClickListener(view -> clickOnSignDigit());

        // Called after viewDocument is bound, because onInit may hide it.
        onInit(params);
    }

    @Override
    public void onInit(TalvivanParams params) {
        super.onInit(params);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (params != null) {
            String hideOption = params.getHideMobileButtons();
            // This check is a substring match on the raw hide string, not the split-and-compare
            // used on the certificate screens. Any value containing "VIEW_DOCUMENT", such as
            // "P12_FILE;VIEW_DOCUMENT", hides the button.
            if (hideOption != null && hideOption.contains("VIEW_DOCUMENT"))
                viewDocument.setVisibility(View.GONE);
        }
    }

    public void clickOnSignDigit() {
        Analytics.getInstance(getApplicationContext()).requestDigitalized(params, immersive);
        checkPermissionAndOpen();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // With the viewer open, Up only hides the viewer; otherwise it finishes the activity.
            // In both cases the event still falls through to super.
            if (flagVisor)
                DigitSignActivity.this.setVisorVisibility(View.GONE);
            else
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open viewer first; only a second Back, with the viewer closed, reaches
        // the default handling.
        if (flagVisor)
            DigitSignActivity.this.setVisorVisibility(View.GONE);
        else
            super.onBackPressed();
    }

    public static IntentBuilder intent(Activity context) {
        return new IntentBuilder(context);
    }

    public static class IntentBuilder {
        private final Intent intent;
        private final Activity context;

        public IntentBuilder(Activity context) {
            this.context = context;
            this.intent = new Intent(context, DigitSignActivity.class);
        }

        public IntentBuilder scheme(Uri uri) {
            intent.putExtra(EXTRA_SCHEME, uri);
            return this;
        }

        public IntentBuilder flags(int intentFlags) {
            // setFlags overwrites any flags already on the intent.
            intent.setFlags(intentFlags);
            return this;
        }

        public void start() {
            this.context.startActivity(this.intent);
        }

        public void startForResult(int requestCode) {
            this.context.startActivityForResult(this.intent, requestCode);
        }

        public Intent build() {
            return intent;
        }
    }

    @Override
    public int getContentView() {
        return R.layout.dig_sign_activity;
    }
}
