/*
 * Stores two app settings in the private "persistence" SharedPreferences file: a wizard-mode flag
 * that defaults to true, and a certificate folder path that defaults to null. Saves use apply(),
 * which writes to disk in the background while reads see the new value at once.
 */
package com.talvivan.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    private final Context context;
    private static AppPreferences instance;

    private AppPreferences(Context context) {
        this.context = context;
    }

    /**
     * Returns the single instance, which keeps the first caller's Context.
     */
    public static AppPreferences getInstance(Context context){
        if(instance == null){
            synchronized (Analytics.class){
                if(instance==null){
                    instance = new AppPreferences(context);
                }
            }
        }

        return instance;
    }


    /**
     * value must be non-null, since putBoolean takes a primitive and unboxing null throws.
     */
    public void saveWizardMode(Boolean value){
        SharedPreferences.Editor editor = context.getSharedPreferences("persistence", Context.MODE_PRIVATE).edit();
        editor.putBoolean("WizardMode", value);
        editor.apply();
    }


    public Boolean getWizardMode(){

        SharedPreferences preferences = context.getSharedPreferences("persistence", Context.MODE_PRIVATE);
        return preferences.getBoolean("WizardMode", true);
    }

    private static final String CERT_PATH_KEY = "certPath";

    public void saveCertFolder(String certFolderPath){
        SharedPreferences.Editor editor = context.getSharedPreferences("persistence", Context.MODE_PRIVATE).edit();
        editor.putString(CERT_PATH_KEY, certFolderPath);
        editor.apply();
    }

    public String getCertFolder(){
        SharedPreferences preferences = context.getSharedPreferences("persistence", Context.MODE_PRIVATE);
        // Returns null until saveCertFolder has been called.
        return preferences.getString(CERT_PATH_KEY, null);
    }
}
