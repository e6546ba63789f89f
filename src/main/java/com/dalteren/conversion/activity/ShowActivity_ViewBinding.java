/*
 * Binds ShowActivity's title and web view fields to their views by id and routes clicks on the
 * back view to ShowActivity.onClick; unbind undoes each of these. The one-argument constructor
 * binds against the activity window's decor view, so it only works once the content view has been
 * set.
 */
package com.dalteren.conversion.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dalteren.conversion.R;
import com.dalteren.conversion.view.ProgressWebView;

public class ShowActivity_ViewBinding implements Unbinder {
  private ShowActivity target;

  private View showBackView;

  @UiThread
  public ShowActivity_ViewBinding(ShowActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ShowActivity_ViewBinding(final ShowActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing from the layout or the view has another
    // type, so a layout change that drops one of these ids fails at bind time.
    target.showTitle = Utils.findRequiredViewAsType(source, R.id.show_title, "field 'showTitle'", TextView.class);
    target.showWebview = Utils.findRequiredViewAsType(source, R.id.show_webview, "field 'showWebview'", ProgressWebView.class);
    view = Utils.findRequiredView(source, R.id.show_back, "method 'onClick'");
    showBackView = view;
    // DebouncingOnClickListener ignores clicks that arrive before the previous click has been
    // handled, so a quick double tap calls onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ShowActivity target = this.target;
    // A second call to unbind throws, because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.showTitle = null;
    target.showWebview = null;

    // Removing the listener stops the back view from holding a reference to the activity after
    // unbind.
    showBackView.setOnClickListener(null);
    showBackView = null;
  }
}
