/*
 * Finds the guide and OK text views in a source view and stores them in the target activity's
 * fields. It also gives each view a debounced click listener that calls the matching handler on
 * the activity. The constructor does all the binding; unbind undoes it once, clearing the
 * listeners so the views no longer reach the activity.
 */
package com.prisanex.fourd.hd;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds the guide and OK buttons of activity_xaomi and routes their clicks to XiaomiActivity.
 */
public class XiaomiActivity_ViewBinding implements Unbinder {
    private XiaomiActivity target;
    /**
     * Kept apart from the target's fields so unbind can still reach the views after it has nulled
     * those fields.
     */
    private View guideButtonView;
    private View okButtonView;

    public XiaomiActivity_ViewBinding(final XiaomiActivity target, View source) {
        this.target = target;
        // findRequiredView throws when the id is not in the source view; the text names the field
        // and method for that error message.
        View view = Utils.findRequiredView(source, R.id.guide_button, "field 'guideButton' and method 'onGuideButtonClick'");
        target.guideButton = Utils.castView(view, R.id.guide_button, "field 'guideButton'", TextView.class);
        guideButtonView = view;
        // DebouncingOnClickListener drops a click that arrives too soon after a previous one, so a
        // quick double tap runs the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onGuideButtonClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.okButton, "field 'okButton' and method 'onOkButtonClick'");
        target.okButton = Utils.castView(view, R.id.okButton, "field 'okButton'", TextView.class);
        okButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onOkButtonClick();
            }
        });
    }

    /**
     * Removes the listeners and nulls the fields. Calling it again throws, because target is
     * already cleared.
     */
    @Override
    public void unbind() {
        XiaomiActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared first, so a second unbind fails at the check above rather than on
        // already-null views.
        this.target = null;

        target.guideButton = null;
        target.okButton = null;

        guideButtonView.setOnClickListener(null);
        guideButtonView = null;
        okButtonView.setOnClickListener(null);
        okButtonView = null;
    }
}
