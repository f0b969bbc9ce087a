/*
 * Finds the OK button by id, casts it to AppCompatButton into the activity's field, and attaches a
 * click listener that calls onOkButtonClick. ButterKnife's debouncing listener drops a click that
 * arrives before the previous click has finished being handled. The button view is kept so unbind
 * can detach its listener.
 */
package com.prisanex.fourd.hd;

import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class IntroActivity_ViewBinding implements Unbinder {
    private IntroActivity target;
    private View view;

    public IntroActivity_ViewBinding(final IntroActivity target, View source) {

        this.target = target;
        // The description string names both the field and the method, so a missing id shows in the
        // thrown error.
        View view = Utils.findRequiredView(source, R.id.okButton, "field 'okButton' and method 'onOkButtonClick'");
        target.okButton = Utils.castView(view, R.id.okButton, "field 'okButton'", AppCompatButton.class);
        this.view = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onOkButtonClick();
            }
        });
    }

    /**
     * Removes the listener and nulls the field. Calling it again throws, because target is
     * already cleared.
     */
    @Override
    public void unbind() {
        IntroActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.okButton = null;
        view.setOnClickListener(null);
        view = null;
    }
}
