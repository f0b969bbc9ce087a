/*
 * Asks the user to accept the terms. Continuing stores a preference flag saying the terms were
 * read and, on Xiaomi devices, opens a follow-up screen before closing. The terms button opens the
 * terms page in a browser.
 */
package com.prisanex.fourd.hd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import app.feed.ApiClient;

public class TermsActivity extends Activity {
    @BindView(R.id.continue_button)
    Button continueButton;
    @BindView(R.id.terms_button)
    Button termsButton;

    public static boolean isXiaomiDevice() {
        // The match on the reported manufacturer ignores case, so "xiaomi" and "XIAOMI" both
        // count.
        return Build.MANUFACTURER.equalsIgnoreCase("Xiaomi");
    }

    @OnClick(R.id.continue_button)
    public void continueButtonClicked() {
        // The flag is written before any navigation, so it is stored even if the follow-up screen
        // fails to start.
        PreferenceManager.getDefaultSharedPreferences(TermsActivity.this).edit().putBoolean("key_terms_read", true).apply();
        if (isXiaomiDevice()) {
            Context context = getApplicationContext();
            Intent intent = new Intent(context, XiaomiActivity.class);
            startActivity(intent);
        }

        // This screen closes in both cases; on Xiaomi devices the follow-up screen takes its
        // place.
        finish();
    }

    @OnClick(R.id.terms_button)
    public void openTermsPage() {
        try {
            String termsUrl = ApiClient.BASE_URL + "/terms/terms.html";
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(termsUrl));
            startActivity(intent);
        } catch (Exception e) {

            Toast.makeText(this, "No browser found. Please visit " + ApiClient.BASE_URL + "/terms/terms.html", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the window do not close this screen.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_terms);
        ButterKnife.bind(this);
        getIntent().getExtras();
    }
}
