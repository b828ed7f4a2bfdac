/*
 * Gives typed access to the eleven views of the layout_floating_popup layout, whose top view is a
 * FrameLayout. inflate creates the tree from that resource and passes its root to bind. bind looks
 * the views up by ID in alphabetical order and calls the private constructor only when all eleven
 * are present; otherwise it throws naming the first ID that was missing. The fields are final, so
 * each binding keeps the same view objects for its whole life.
 */
package com.velmeza.itrade.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velmeza.itrade.R;

public final class LayoutFloatingPopupBinding implements ViewBinding {
  /**
   * bind casts its argument to FrameLayout, so a tree with another top view fails with
   * ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView eaPlatformBadge;

  /**
   * A CardView found under the root by ID; it is a different view from rootView, which getRoot
   * returns.
   */
  @NonNull
  public final CardView popupCard;

  @NonNull
  public final LinearLayout popupHeader;

  @NonNull
  public final TextView popupLastSignal;

  @NonNull
  public final ImageView popupProductImage;

  @NonNull
  public final ImageView popupRobotIcon;

  @NonNull
  public final TextView popupRobotName;

  @NonNull
  public final TextView popupStatus;

  @NonNull
  public final Button popupStopButton;

  @NonNull
  public final Button popupViewButton;

  /**
   * Also a FrameLayout, but a child found by ID and not the root itself.
   */
  @NonNull
  public final FrameLayout productImageContainer;

  private LayoutFloatingPopupBinding(@NonNull FrameLayout rootView,
      @NonNull TextView eaPlatformBadge, @NonNull CardView popupCard,
      @NonNull LinearLayout popupHeader, @NonNull TextView popupLastSignal,
      @NonNull ImageView popupProductImage, @NonNull ImageView popupRobotIcon,
      @NonNull TextView popupRobotName, @NonNull TextView popupStatus,
      @NonNull Button popupStopButton, @NonNull Button popupViewButton,
      @NonNull FrameLayout productImageContainer) {
    this.rootView = rootView;
    this.eaPlatformBadge = eaPlatformBadge;
    this.popupCard = popupCard;
    this.popupHeader = popupHeader;
    this.popupLastSignal = popupLastSignal;
    this.popupProductImage = popupProductImage;
    this.popupRobotIcon = popupRobotIcon;
    this.popupRobotName = popupRobotName;
    this.popupStatus = popupStatus;
    this.popupStopButton = popupStopButton;
    this.popupViewButton = popupViewButton;
    this.productImageContainer = productImageContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFloatingPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFloatingPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns this layout's root rather than parent, which bind
    // needs to cast; parent still supplies the root's layout params.
    View root = inflater.inflate(R.layout.layout_floating_popup, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFloatingPopupBinding bind(@NonNull View rootView) {
    int id;
    // A null from any of the eleven lookups breaks out to the throw below with id still set to
    // that lookup's ID; the return at the end runs only when none was null.
    missingId: {
      id = R.id.ea_platform_badge;
      TextView eaPlatformBadge = ViewBindings.findChildViewById(rootView, id);
      if (eaPlatformBadge == null) {
        break missingId;
      }

      id = R.id.popup_card;
      CardView popupCard = ViewBindings.findChildViewById(rootView, id);
      if (popupCard == null) {
        break missingId;
      }

      id = R.id.popup_header;
      LinearLayout popupHeader = ViewBindings.findChildViewById(rootView, id);
      if (popupHeader == null) {
        break missingId;
      }

      id = R.id.popup_last_signal;
      TextView popupLastSignal = ViewBindings.findChildViewById(rootView, id);
      if (popupLastSignal == null) {
        break missingId;
      }

      id = R.id.popup_product_image;
      ImageView popupProductImage = ViewBindings.findChildViewById(rootView, id);
      if (popupProductImage == null) {
        break missingId;
      }

      id = R.id.popup_robot_icon;
      ImageView popupRobotIcon = ViewBindings.findChildViewById(rootView, id);
      if (popupRobotIcon == null) {
        break missingId;
      }

      id = R.id.popup_robot_name;
      TextView popupRobotName = ViewBindings.findChildViewById(rootView, id);
      if (popupRobotName == null) {
        break missingId;
      }

      id = R.id.popup_status;
      TextView popupStatus = ViewBindings.findChildViewById(rootView, id);
      if (popupStatus == null) {
        break missingId;
      }

      // Both buttons are typed as plain Button, so any view with this ID that is a Button subclass
      // also binds here.
      id = R.id.popup_stop_button;
      Button popupStopButton = ViewBindings.findChildViewById(rootView, id);
      if (popupStopButton == null) {
        break missingId;
      }

      id = R.id.popup_view_button;
      Button popupViewButton = ViewBindings.findChildViewById(rootView, id);
      if (popupViewButton == null) {
        break missingId;
      }

      id = R.id.product_image_container;
      FrameLayout productImageContainer = ViewBindings.findChildViewById(rootView, id);
      if (productImageContainer == null) {
        break missingId;
      }

      // Every argument here has already been checked for null, so the new object's fields are
      // never null.
      return new LayoutFloatingPopupBinding((FrameLayout) rootView, eaPlatformBadge, popupCard,
          popupHeader, popupLastSignal, popupProductImage, popupRobotIcon, popupRobotName,
          popupStatus, popupStopButton, popupViewButton, productImageContainer);
    }
    // getResourceName turns the ID into package:id/entry form, so a missing popup_status shows by
    // that name.
    String missingId = rootView.getResources().getResourceName(id);
    // Lookups stop at the first null, so if popup_card and popup_status are both missing only
    // popup_card, checked first, is named.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
