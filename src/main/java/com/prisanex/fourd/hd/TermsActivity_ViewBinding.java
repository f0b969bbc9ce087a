package com.prisanex.fourd.hd;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Wires the terms and continue buttons of TermsActivity to their handlers.
 */
public class TermsActivity_ViewBinding implements Unbinder {
    private TermsActivity target;
    private View termsButtonView;
    private View cntinueButtonView;

    public TermsActivity_ViewBinding(TermsActivity termsActivity, View view) {
        this.target = termsActivity;
        // Throws when the id is missing. The quoted text names the field and method in the error.
        View termsView = Utils.findRequiredView(view, R.id.terms_button, "field 'termsButton' and method 'launchTermsWebView'");
        termsActivity.termsButton = Utils.castView(termsView, R.id.terms_button, "field 'termsButton'", Button.class);
        this.termsButtonView = termsView;
        termsButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                termsActivity.launchTermsWebView();
            }
        });
        View continueView = Utils.findRequiredView(view, R.id.continue_button, "field 'cntinueButton' and method 'continueButtonClicked'");
        termsActivity.cntinueButton = Utils.castView(continueView, R.id.continue_button, "field 'cntinueButton'", Button.class);
        this.cntinueButtonView = continueView;
        // Debounced, so a double tap does not save the flag and start the Xiaomi screen twice.
        cntinueButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                termsActivity.continueButtonClicked();
            }
        });
    }

    /**
     * Removes listeners and nulls the fields. A second call throws, because target is already
     * null.
     */
    @Override
    public void unbind() {
        TermsActivity termsActivity = this.target;
        if (termsActivity != null) {
            this.target = null;
            termsActivity.termsButton = null;
            termsActivity.cntinueButton = null;
            this.termsButtonView.setOnClickListener(null);
            this.termsButtonView = null;
            this.cntinueButtonView.setOnClickListener(null);
            this.cntinueButtonView = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
