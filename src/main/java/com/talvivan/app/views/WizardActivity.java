/*
 * Shows the first-run wizard as pages of a ViewPager and, when the user confirms, records in the
 * app preferences that wizard mode is off and closes the screen. onCreate binds the pager and the
 * optional confirm button after super.onCreate has run, then calls onInit with the inherited
 * params, which installs the pager adapter.
 */
package com.talvivan.app.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.talvivan.app.utils.AppPreferences;
import com.talvivan.app.views.wizard.WizardPagerAdapter;
import com.talvivan.lib.bean.TalvivanParams;

import talvivan.mobile.R;

public class WizardActivity extends GenericActivity {

    ViewPager wizard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wizard = findViewById(R.id.wizard);

        TextView confirmButton = findViewById(R.id.confirmButton);
        // The confirm button is optional in the layout; without it no listener is set and this
        // screen never clears the wizard preference.
        if (confirmButton != null) {
            confirmButton.setOnClickListener(view -> confirmButtonClicked());
        }

        // onInit must come after the pager is bound, because it sets the adapter on that field.
        onInit(params);
    }

    @Override
    public void onInit(TalvivanParams params) {
        wizard.setAdapter(new WizardPagerAdapter(this));
    }

    @Override
    public int getContentView() {
        return R.layout.wizard_activity;
    }

    public void confirmButtonClicked() {
        // The preference is saved before finishing, so the change is stored even though the
        // activity closes right after.
        AppPreferences.getInstance(getApplicationContext()).saveWizardMode(false);

        finish();
    }


    /**
     * Typical use is intent(this).flags(...).start(); flags replaces any flags set earlier rather
     * than adding to them, since Intent.setFlags overwrites.
     */
    public static IntentBuilder intent(Activity activity) {
        return new IntentBuilder(activity);
    }

    public static class IntentBuilder {

        private final Activity activity;
        private final Intent intent;

        public IntentBuilder(Activity activity) {
            this.activity = activity;
            this.intent = new Intent(activity, WizardActivity.class);
        }

        public IntentBuilder flags(int flags) {
            intent.setFlags(flags);
            return this;
        }

        public void start() {
            activity.startActivity(intent);
        }

        public void startForResult(int requestCode) {
            activity.startActivityForResult(intent, requestCode);
        }

        public Intent build() {
            return intent;
        }
    }

}
