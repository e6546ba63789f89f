/*
 * Connects Compress2Activity to its layout: the constructor finds each required view under the
 * source view, assigns it to the activity's field, and gives select, link, back and confirm
 * debouncing click listeners that all call target.onClick. The four clickable views are kept in
 * fields so unbind can remove their listeners. Unbind clears the activity's view fields and those
 * listeners, and a second call throws because target is already null.
 */
package com.dalteren.conversion.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dalteren.conversion.R;

public class Compress2Activity_ViewBinding implements Unbinder {
  /**
   * Becomes null in unbind, which is how a repeated unbind is detected.
   */
  private Compress2Activity target;

  /**
   * Kept only so unbind can remove this view's click listener; the same holds for the three fields
   * below.
   */
  private View view2131296367;

  private View view2131296357;

  private View view2131296352;

  private View view2131296354;

  @UiThread
  public Compress2Activity_ViewBinding(Compress2Activity target) {
    // Uses the window's decor view as the root to search for views.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Compress2Activity_ViewBinding(final Compress2Activity target, View source) {
    this.target = target;

    // Fails, with the quoted field description in its message, when the view is missing or of the
    // wrong type, so a layout change surfaces here.
    target.compress2Rootview = Utils.findRequiredViewAsType(source, R.id.compress2_rootview, "field 'compress2Rootview'", LinearLayout.class);
    View view;
    // The select view is both a field and a click source, hence the lookup followed by a separate
    // cast.
    view = Utils.findRequiredView(source, R.id.compress2_select, "field 'compress2Select' and method 'onClick'");
    target.compress2Select = Utils.castView(view, R.id.compress2_select, "field 'compress2Select'", TextView.class);
    view2131296367 = view;
    // The debouncing listener ignores rapid repeat clicks before passing them to onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.compress2Pic = Utils.findRequiredViewAsType(source, R.id.compress2_pic, "field 'compress2Pic'", ImageView.class);
    target.compress2PicShow = Utils.findRequiredViewAsType(source, R.id.compress2_pic_show, "field 'compress2PicShow'", RelativeLayout.class);
    target.compress2PicSize = Utils.findRequiredViewAsType(source, R.id.compress2_pic_size, "field 'compress2PicSize'", TextView.class);
    target.compress2PicWidth = Utils.findRequiredViewAsType(source, R.id.compress2_pic_width, "field 'compress2PicWidth'", TextView.class);
    target.compress2PicHeight = Utils.findRequiredViewAsType(source, R.id.compress2_pic_height, "field 'compress2PicHeight'", TextView.class);
    target.compress2Rg = Utils.findRequiredViewAsType(source, R.id.compress2_rg, "field 'compress2Rg'", RadioGroup.class);
    target.compress2Data = Utils.findRequiredViewAsType(source, R.id.compress2_data, "field 'compress2Data'", EditText.class);
    target.compress2NewWidth = Utils.findRequiredViewAsType(source, R.id.compress2_new_width, "field 'compress2NewWidth'", EditText.class);
    view = Utils.findRequiredView(source, R.id.compress2_link, "field 'compress2Link' and method 'onClick'");
    target.compress2Link = Utils.castView(view, R.id.compress2_link, "field 'compress2Link'", ImageView.class);
    view2131296357 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.compress2NewHeight = Utils.findRequiredViewAsType(source, R.id.compress2_new_height, "field 'compress2NewHeight'", EditText.class);
    target.compress2Input = Utils.findRequiredViewAsType(source, R.id.compress2_input, "field 'compress2Input'", RelativeLayout.class);
    target.compress2Bottom = Utils.findRequiredViewAsType(source, R.id.compress2_bottom, "field 'compress2Bottom'", RelativeLayout.class);
    // Back and confirm have no field in the activity; only their listeners are set.
    view = Utils.findRequiredView(source, R.id.compress2_back, "method 'onClick'");
    view2131296352 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.compress2_confirm, "method 'onClick'");
    view2131296354 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    Compress2Activity target = this.target;
    // Unbinding twice throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.compress2Rootview = null;
    target.compress2Select = null;
    target.compress2Pic = null;
    target.compress2PicShow = null;
    target.compress2PicSize = null;
    target.compress2PicWidth = null;
    target.compress2PicHeight = null;
    target.compress2Rg = null;
    target.compress2Data = null;
    target.compress2NewWidth = null;
    target.compress2Link = null;
    target.compress2NewHeight = null;
    target.compress2Input = null;
    target.compress2Bottom = null;

    // Removing the listeners keeps the views from holding the anonymous listeners that refer to
    // the activity.
    view2131296367.setOnClickListener(null);
    view2131296367 = null;
    view2131296357.setOnClickListener(null);
    view2131296357 = null;
    view2131296352.setOnClickListener(null);
    view2131296352 = null;
    view2131296354.setOnClickListener(null);
    view2131296354 = null;
  }
}
