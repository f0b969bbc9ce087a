/*
 * Binds SubscriptionActivity's button, two text views and cancel image from its inflated layout,
 * and routes the confirm and cancel clicks to the activity's handlers. The lookups are required,
 * so a layout that lacks any of these ids, or holds the wrong view type, throws during
 * ButterKnife.bind in onCreate. unbind detaches the listeners and nulls every reference; a second
 * call throws.
 */
package com.prisanex.fourd.hd;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prisanex.fourd.hd.utils.MyCustomTextView;

public class SubscriptionActivity_ViewBinding implements Unbinder {
    private SubscriptionActivity target;
    private View okButtonView;
    private View cancelImageView;

    public SubscriptionActivity_ViewBinding(SubscriptionActivity subscriptionActivity, View view) {
        this.target = subscriptionActivity;
        View okView = Utils.findRequiredView(view, R.id.okButton, "field 'okButton' and method 'onOkButtonClick'");
        subscriptionActivity.okButton = Utils.castView(okView, R.id.okButton, "field 'okButton'", AppCompatButton.class);
        this.okButtonView = okView;
        // The debouncing listener drops repeated taps until it re-enables itself on the main
        // thread, so a double tap calls onOkButtonClick only once.
        this.okButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                subscriptionActivity.onOkButtonClick();
            }
        });
        // Views without click handlers are looked up and cast in one step.
        subscriptionActivity.priceText = Utils.findRequiredViewAsType(view, R.id.hint2Text, "field 'priceText'", MyCustomTextView.class);
        subscriptionActivity.disclaimerText = Utils.findRequiredViewAsType(view, R.id.hint3Text, "field 'disclaimerText'", MyCustomTextView.class);
        View cancelView = Utils.findRequiredView(view, R.id.sub_cancel, "field 'cancelImage' and method 'onCancelButtonClick'");
        subscriptionActivity.cancelImage = Utils.castView(cancelView, R.id.sub_cancel, "field 'cancelImage'", ImageView.class);
        this.cancelImageView = cancelView;
        this.cancelImageView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                subscriptionActivity.onCancelButtonClick();
            }
        });
    }

    @Override
    public void unbind() {
        SubscriptionActivity subscriptionActivity = this.target;
        if (subscriptionActivity != null) {
            this.target = null;
            subscriptionActivity.okButton = null;
            subscriptionActivity.priceText = null;
            subscriptionActivity.disclaimerText = null;
            subscriptionActivity.cancelImage = null;
            // Each listener is removed before its view reference is dropped, since the listener
            // captures the activity.
            this.okButtonView.setOnClickListener(null);
            this.okButtonView = null;
            this.cancelImageView.setOnClickListener(null);
            this.cancelImageView = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
