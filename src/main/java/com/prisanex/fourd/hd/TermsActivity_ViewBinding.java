/*
 * Binds TermsActivity's two buttons from the inflated layout and forwards their clicks to
 * openTermsPage and continueButtonClicked. Each lookup is required and cast-checked, so a missing
 * id or a view that is not a Button throws during binding. unbind reverses this once; calling it
 * again throws IllegalStateException.
 */
package com.prisanex.fourd.hd;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class TermsActivity_ViewBinding implements Unbinder {
    private TermsActivity target;
    private View termsButtonView;
    private View continueButtonView;

    public TermsActivity_ViewBinding(TermsActivity termsActivity, View view) {
        this.target = termsActivity;
        View termsView = Utils.findRequiredView(view, R.id.terms_button, "field 'termsButton' and method 'openTermsPage'");
        termsActivity.termsButton = Utils.castView(termsView, R.id.terms_button, "field 'termsButton'", Button.class);
        this.termsButtonView = termsView;
        // Debouncing makes a burst of rapid taps open the terms page only once.
        termsButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                termsActivity.openTermsPage();
            }
        });
        View continueView = Utils.findRequiredView(view, R.id.continue_button, "field 'continueButton' and method 'continueButtonClicked'");
        termsActivity.continueButton = Utils.castView(continueView, R.id.continue_button, "field 'continueButton'", Button.class);
        this.continueButtonView = continueView;
        // Debouncing keeps a double tap from running continueButtonClicked twice, which would
        // start the follow-up screen twice on Xiaomi devices.
        continueButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                termsActivity.continueButtonClicked();
            }
        });
    }

    @Override
    public void unbind() {
        TermsActivity termsActivity = this.target;
        if (termsActivity != null) {
            this.target = null;
            termsActivity.termsButton = null;
            termsActivity.continueButton = null;
            // The listeners are cleared because they hold the activity through termsActivity.
            this.termsButtonView.setOnClickListener(null);
            this.termsButtonView = null;
            this.continueButtonView.setOnClickListener(null);
            this.continueButtonView = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
