/*
 * Connects the views of an inflated fragment layout to the fields of a CreateThemeFragment and
 * sends their clicks to the fragment's handler methods. The constructor must run after the layout
 * exists: it looks up each view in `source` by resource id, casts it to the field's type and
 * assigns it to `target`. For the eight clickable views it also keeps the raw View in a field of
 * its own and attaches a debouncing listener that calls back into `target`. `unbind()` reverses
 * all of this and may be called only once.
 */
package com.prisanex.fourd.hd;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jackandphantom.circularprogressbar.CircleProgressbar;

public class CreateThemeFragment_ViewBinding implements Unbinder {
  /**
   * Serves as the bound/unbound marker: non-null from construction until `unbind()`, which nulls
   * it and then rejects any later call.
   */
  private CreateThemeFragment target;

  /**
   * References to the views that carry click listeners, held here so `unbind()` can detach the
   * listeners after the fragment's own fields have already been nulled.
   */
  private View addLayerButton1View;

  private View addLayerButton2View;

  private View addLayerButton3View;

  private View deleteLayerButton1View;

  private View deleteLayerButton2View;

  private View deleteLayerButton3View;

  private View saveButtonView;

  private View submitButtonView;

  /**
   * Every id looked up here must exist in `source`. The "required" lookups throw an exception
   * whose message uses the quoted field description, so a missing or renamed layout view fails at
   * bind time rather than later as a null field.
   */
  public CreateThemeFragment_ViewBinding(final CreateThemeFragment target, View source) {
    this.target = target;

    target.creativityQuote = Utils.findRequiredViewAsType(source, R.id.creativityQuote, "field 'creativityQuote'", ImageView.class);
    View view;
    // The lookup and the cast are separate steps so that the uncast View can be kept for the
    // listener, while the fragment field gets the typed ImageView.
    view = Utils.findRequiredView(source, R.id.addLayerButton1, "field 'addLayerButton1' and method 'onAddLayer1ButtonClicked'");
    target.addLayerButton1 = Utils.castView(view, R.id.addLayerButton1, "field 'addLayerButton1'", ImageView.class);
    addLayerButton1View = view;
    // ButterKnife's debouncing listener ignores clicks that arrive before it has re-enabled
    // itself, so a fast double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddLayer1ButtonClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.addLayerButton2, "field 'addLayerButton2' and method 'onAddLayer2ButtonClicked'");
    target.addLayerButton2 = Utils.castView(view, R.id.addLayerButton2, "field 'addLayerButton2'", ImageView.class);
    addLayerButton2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddLayer2ButtonClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.addLayerButton3, "field 'addLayerButton3' and method 'onAddLayer3ButtonClicked'");
    target.addLayerButton3 = Utils.castView(view, R.id.addLayerButton3, "field 'addLayerButton3'", ImageView.class);
    addLayerButton3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddLayer3ButtonClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.deleteLayerButton1, "field 'deleteLayerButton1' and method 'onDeleteLayer1ButtonClicked'");
    target.deleteLayerButton1 = Utils.castView(view, R.id.deleteLayerButton1, "field 'deleteLayerButton1'", ImageView.class);
    deleteLayerButton1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDeleteLayer1ButtonClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.deleteLayerButton2, "field 'deleteLayerButton2' and method 'onDeleteLayer2ButtonClicked'");
    target.deleteLayerButton2 = Utils.castView(view, R.id.deleteLayerButton2, "field 'deleteLayerButton2'", ImageView.class);
    deleteLayerButton2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDeleteLayer2ButtonClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.deleteLayerButton3, "field 'deleteLayerButton3' and method 'onDeleteLayer3ButtonClicked'");
    target.deleteLayerButton3 = Utils.castView(view, R.id.deleteLayerButton3, "field 'deleteLayerButton3'", ImageView.class);
    deleteLayerButton3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDeleteLayer3ButtonClicked(v);
      }
    });
    // The two masks are bound as plain fields with no click handling; layer 1 has no mask field
    // here.
    target.addLayerButton2Mask = Utils.findRequiredViewAsType(source, R.id.addLayerButton2mask, "field 'addLayerButton2Mask'", ImageView.class);
    target.addLayerButton3Mask = Utils.findRequiredViewAsType(source, R.id.addLayerButton3mask, "field 'addLayerButton3Mask'", ImageView.class);
    // These casts need the layout to declare the exact custom classes; if it declares any other
    // view class, construction fails.
    target.previewSurfaceView = Utils.findRequiredViewAsType(source, R.id.visualizer, "field 'previewSurfaceView'", FullPreviewSurfaceView.class);
    target.s9TemplateImage = Utils.findRequiredViewAsType(source, R.id.s9_template, "field 's9TemplateImage'", ImageView.class);
    target.previewImage = Utils.findRequiredViewAsType(source, R.id.preview_image, "field 'previewImage'", CustomPreviewView.class);
    target.previewButton = Utils.findRequiredViewAsType(source, R.id.previewButton, "field 'previewButton'", FloatingActionButton.class);
    // The field is named `saveButton`, but it is bound to the id `set_wallpaper_button_vip`, and
    // clicks go to `onSaveButtonClicked`.
    view = Utils.findRequiredView(source, R.id.set_wallpaper_button_vip, "field 'saveButton' and method 'onSaveButtonClicked'");
    target.saveButton = Utils.castView(view, R.id.set_wallpaper_button_vip, "field 'saveButton'", AppCompatButton.class);
    saveButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSaveButtonClicked(v);
      }
    });
    // The id is spelled `spefcialFx` and must match the layout resource exactly as written.
    target.specialFxSpinner = Utils.findRequiredViewAsType(source, R.id.spefcialFx, "field 'specialFxSpinner'", AppCompatSpinner.class);
    target.spinnerLayout = Utils.findRequiredViewAsType(source, R.id.spinnerLayout, "field 'spinnerLayout'", RelativeLayout.class);
    target.progressLayer1 = Utils.findRequiredViewAsType(source, R.id.progressLayer1, "field 'progressLayer1'", CircleProgressbar.class);
    target.progressLayer2 = Utils.findRequiredViewAsType(source, R.id.progressLayer2, "field 'progressLayer2'", CircleProgressbar.class);
    target.progressLayer3 = Utils.findRequiredViewAsType(source, R.id.progressLayer3, "field 'progressLayer3'", CircleProgressbar.class);
    view = Utils.findRequiredView(source, R.id.submitThemeButton, "field 'submitButton' and method 'onUploadButtonClick'");
    target.submitButton = Utils.castView(view, R.id.submitThemeButton, "field 'submitButton'", FloatingActionButton.class);
    submitButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Unlike the other handlers, this one takes no argument, so the clicked view is not passed
        // on.
        target.onUploadButtonClick();
      }
    });
    target.submitProgressbar = Utils.findRequiredViewAsType(source, R.id.submitProgressbar, "field 'submitProgressbar'", ProgressBar.class);
    target.parentLayout = Utils.findRequiredViewAsType(source, R.id.coordinatorLayout, "field 'parentLayout'", CoordinatorLayout.class);
  }

  /**
   * Throws IllegalStateException on a second call, because the first call sets `this.target` to
   * null before doing anything else.
   */
  @Override
  public void unbind() {
    CreateThemeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every bound field means the fragment keeps no references to views from a layout that
    // is being torn down.
    target.creativityQuote = null;
    target.addLayerButton1 = null;
    target.addLayerButton2 = null;
    target.addLayerButton3 = null;
    target.deleteLayerButton1 = null;
    target.deleteLayerButton2 = null;
    target.deleteLayerButton3 = null;
    target.addLayerButton2Mask = null;
    target.addLayerButton3Mask = null;
    target.previewSurfaceView = null;
    target.s9TemplateImage = null;
    target.previewImage = null;
    target.previewButton = null;
    target.saveButton = null;
    target.specialFxSpinner = null;
    target.spinnerLayout = null;
    target.progressLayer1 = null;
    target.progressLayer2 = null;
    target.progressLayer3 = null;
    target.submitButton = null;
    target.submitProgressbar = null;
    target.parentLayout = null;

    // The listeners must be removed: each anonymous listener captures `target`, so any view that
    // outlives the binding would otherwise keep the fragment reachable and could still invoke its
    // handlers.
    addLayerButton1View.setOnClickListener(null);
    addLayerButton1View = null;
    addLayerButton2View.setOnClickListener(null);
    addLayerButton2View = null;
    addLayerButton3View.setOnClickListener(null);
    addLayerButton3View = null;
    deleteLayerButton1View.setOnClickListener(null);
    deleteLayerButton1View = null;
    deleteLayerButton2View.setOnClickListener(null);
    deleteLayerButton2View = null;
    deleteLayerButton3View.setOnClickListener(null);
    deleteLayerButton3View = null;
    saveButtonView.setOnClickListener(null);
    saveButtonView = null;
    submitButtonView.setOnClickListener(null);
    submitButtonView = null;
  }
}
