/*
 * Shows a subscription offer whose text depends on a price and an optional trial string passed in
 * the Intent, and on whether a trial was already used. With a price, it shows either a trial hint
 * or a priced subscribe button with a no-trial disclaimer. Without a price, it still shows the
 * trial hint and logs the device country as a price failure. Confirming returns a success result;
 * cancelling just finishes.
 */
package com.prisanex.fourd.hd;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.prisanex.fourd.hd.utils.MyCustomTextView;

public class SubscriptionActivity extends AppCompatActivity {
    @BindView(R.id.sub_cancel)
    ImageView cancelImage;
    @BindView(R.id.hint3Text)
    MyCustomTextView disclaimerText;
    @BindView(R.id.okButton)
    AppCompatButton okButton;
    @BindView(R.id.hint2Text)
    MyCustomTextView priceText;
    private FirebaseAnalytics analytics;
    private String country;
    /**
     * Html.fromHtml(String) is deprecated from API 24 (N); on those versions the legacy mode flag
     * gives the same parsing.
     */
    public static Spanned fromHtml(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(text);
        }
    }


    @OnClick(R.id.sub_cancel)
    public void onCancelButtonClick() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_subscription);
        ButterKnife.bind(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SubscriptionActivity.this);
        // isTrial is true when the stored flag says a trial was already used, and that blocks the
        // trial message.
        boolean isTrial = sharedPreferences.getBoolean("wasTrialUsed", false);
        analytics = FirebaseAnalytics.getInstance(this);
        Intent extras = getIntent();
        if (extras != null) {
            String trial = extras.getStringExtra("trial");
            boolean hasTrial = trial != null && trial.length() > 0;
            String price = extras.getStringExtra("price");
            Resources res = getResources();

            if (res != null && price != null && price.length() > 0) {
                Spanned priceHintMessage = null;
                // With a non-empty trial extra and wasTrialUsed false, the price goes into the
                // trial hint. With wasTrialUsed true, the button shows the price instead and the
                // hint is hidden.
                if (hasTrial && !isTrial) {
                    priceHintMessage = fromHtml(String.format(res.getString(R.string.subscription_hint_trial), price));
                } else {
                    okButton.setText(String.format(res.getString(R.string.subscribe_with_price_button), price));
                    disclaimerText.setText(R.string.subscription_disclaimer_no_trial);
                    priceText.setVisibility(View.GONE);
                }

                // In the no-trial branch priceHintMessage is still null, so this clears the
                // already hidden price text.
                priceText.setText(priceHintMessage);
            } else {
                priceText.setText(fromHtml(String.format(res.getString(R.string.subscription_hint_trial), price)));
                try {
                    // The locale lookup and the analytics call are wrapped so that any exception
                    // there leaves the screen open with its text already set.
                    country = getResources().getConfiguration().locale.getCountry();
                    Bundle bundle = new Bundle();
                    bundle.putString("location", country);
                    analytics.logEvent("subscription_show_price_fail", bundle);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        }

    }

    @OnClick(R.id.okButton)
    public void onOkButtonClick() {
        // -1 is the value of RESULT_OK, so the caller receives a success result.
        setResult(-1, new Intent());
        finish();
    }
}
