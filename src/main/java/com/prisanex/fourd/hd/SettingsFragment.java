/*
 * Builds a settings screen from the settings2 XML resource and handles its clicks itself. onCreate
 * loads the preferences, keeps the default SharedPreferences, registers this fragment as click
 * listener for five keys and writes the app name and version into the version entry.
 * onPreferenceClick maps each key to an external page or leaves the click alone.
 * setUserVisibleHint hides the host's add button while this screen shows and restores it when it
 * leaves. It also syncs the autoMove switch from stored preferences.
 */
package com.prisanex.fourd.hd;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import app.feed.ApiClient;

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    /**
     * These keys are compared with String.equals in onPreferenceClick; the match works because
     * each constant is a String literal typed as CharSequence.
     */
    private static final CharSequence miuiKey = "key_miui";
    private static final CharSequence facebookKey = "key_facebook";
    private static final CharSequence versionKey = "key_version";
    private static final CharSequence privacyKey = "key_privacy";
    private static final CharSequence termsKey = "key_terms";
    private SharedPreferences prefs;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML is loaded here rather than in onCreatePreferences, which stays empty. Every
        // findPreference call below needs this step first, or it would return null.
        addPreferencesFromResource(R.xml.settings2);

        // Kept for setUserVisibleHint, which reads the stored autoMove flag.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        findPreference(miuiKey).setOnPreferenceClickListener(this);
        findPreference(facebookKey).setOnPreferenceClickListener(this);
        findPreference(privacyKey).setOnPreferenceClickListener(this);
        findPreference(termsKey).setOnPreferenceClickListener(this);
        findPreference("force_dark").setOnPreferenceClickListener(this);

        // Fallback shown if the package lookup throws NameNotFoundException.
        String version = "1.0";
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Produces a summary such as app name followed by " v.1.0" when the fallback is used.
        findPreference(versionKey).setSummary(getString(R.string.app_name) + " v." + version);

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view =  super.onCreateView(inflater, container, savedInstanceState);
        // Paints the list's root view with the welcome_box_transparent color from resources.
        view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.welcome_box_transparent));
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The host is cast to OpenActivity, so this fragment must live inside that activity for
        // the add-button toggle to work.
        if (isVisibleToUser) {
            // Do stuff that should happen when fragment becomes visible
            if( getActivity() != null ){
                ((OpenActivity)getActivity()).setAddButtonVisible(false);
            }

            // Only ever turns the switch on; a stored false or missing value leaves the switch as
            // it is.
            if(prefs.contains("autoMove") && prefs.getBoolean ("autoMove", false)){
                ((SwitchPreferenceCompat) findPreference("autoMove")).setChecked(true);
            }
        } else {
            // Do stuff that should happen when fragment is no longer visible.
            if( getActivity() != null ){
                ((OpenActivity)getActivity()).setAddButtonVisible(true);
            }
        }

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent myPage;
        // perform click event here

        if (preference.getKey().equals(privacyKey)) {
            myPage = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.depthpaper.example/terms/privacy_policy.html"));
            startActivity(myPage);
            return false;
        }
        if (preference.getKey().equals(termsKey)) {
            // The terms page is built from ApiClient.BASE_URL plus a fixed relative path, so it
            // follows whatever server that constant names.
            String url = ApiClient.BASE_URL + "4dwallpaper/terms/terms.html";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
            return false;
        }
        if (preference.getKey().equals(facebookKey)) {
            myPage = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/n/?ExampleStudio"));
            startActivity(myPage);
            return false;
        }

        // Nothing extra is done here; returning false lets the switch's normal toggle and
        // persistence proceed.
        if (preference.getKey().equals("force_dark")) {
            return false;
        }

        if (preference.getKey().equals(miuiKey)) {
            try {
                // Tries to open a vendor power-management screen by its action string. If no
                // activity handles it, startActivity throws and the catch block opens only the
                // help page. Otherwise both the screen and the page are started.
                startActivity(new Intent("miui.intent.action.POWER_HIDE_MODE_APP_LIST").addCategory(Intent.CATEGORY_DEFAULT));
                myPage = new Intent(Intent.ACTION_VIEW, Uri.parse("http://appstudio.example/3dhologram/xiaomi.html"));
                startActivity(myPage);
                return false;
            } catch (Exception e) {
                myPage = new Intent(Intent.ACTION_VIEW, Uri.parse("http://appstudio.example/3dhologram/xiaomi.html"));
                startActivity(myPage);
                return false;
            }
        }

        return false;
    }

}
