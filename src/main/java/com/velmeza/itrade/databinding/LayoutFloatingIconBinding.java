/*
 * Gives typed access to the one child view of the layout_floating_icon layout. inflate builds the
 * tree and passes its root to bind, which finds that ImageView and builds the binding, or throws
 * naming its ID when it is absent.
 */
package com.velmeza.itrade.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velmeza.itrade.R;

public final class LayoutFloatingIconBinding implements ViewBinding {
  /**
   * bind casts its argument to FrameLayout, so a tree with another top view throws
   * ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView floatingMoneyIcon;

  private LayoutFloatingIconBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView floatingMoneyIcon) {
    this.rootView = rootView;
    this.floatingMoneyIcon = floatingMoneyIcon;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFloatingIconBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFloatingIconBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate returning this layout's root; it is added to parent only when
    // attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_floating_icon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFloatingIconBinding bind(@NonNull View rootView) {
    int id;
    // With only one lookup, a break from this block always means floating_money_icon was not
    // found.
    missingId: {
      id = R.id.floating_money_icon;
      ImageView floatingMoneyIcon = ViewBindings.findChildViewById(rootView, id);
      if (floatingMoneyIcon == null) {
        break missingId;
      }

      return new LayoutFloatingIconBinding((FrameLayout) rootView, floatingMoneyIcon);
    }
    // The resource name, in package:id/entry form, makes the message name the missing view instead
    // of its integer ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
