/*
 * Gives typed access to the seven views of the item_license layout, whose top view is a CardView.
 * inflate builds that layout and passes its root to bind, which finds each child by ID, throws on
 * the first one missing, and otherwise builds the binding. Several bindings can exist at once,
 * each holding the views of its own inflated tree.
 */
package com.velmeza.itrade.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.velmeza.itrade.R;

public final class ItemLicenseBinding implements ViewBinding {
  /**
   * bind casts its argument to CardView, so a tree with another kind of top view fails with
   * ClassCastException.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MaterialButton activateButton;

  @NonNull
  public final MaterialButton deleteButton;

  @NonNull
  public final TextView expiryDate;

  @NonNull
  public final TextView expiryDateLabel;

  @NonNull
  public final TextView licenseKey;

  @NonNull
  public final TextView productName;

  @NonNull
  public final TextView status;

  private ItemLicenseBinding(@NonNull CardView rootView, @NonNull MaterialButton activateButton,
      @NonNull MaterialButton deleteButton, @NonNull TextView expiryDate,
      @NonNull TextView expiryDateLabel, @NonNull TextView licenseKey,
      @NonNull TextView productName, @NonNull TextView status) {
    this.rootView = rootView;
    this.activateButton = activateButton;
    this.deleteButton = deleteButton;
    this.expiryDate = expiryDate;
    this.expiryDateLabel = expiryDateLabel;
    this.licenseKey = licenseKey;
    this.productName = productName;
    this.status = status;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLicenseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLicenseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate returning this layout's root rather than parent; the root is added to
    // parent only when attachToParent is true, which then needs parent to be non-null.
    View root = inflater.inflate(R.layout.item_license, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLicenseBinding bind(@NonNull View rootView) {
    int id;
    // Leaving this block through a break means some lookup returned null, and id still holds that
    // lookup's ID.
    missingId: {
      id = R.id.activate_button;
      MaterialButton activateButton = ViewBindings.findChildViewById(rootView, id);
      if (activateButton == null) {
        break missingId;
      }

      id = R.id.delete_button;
      MaterialButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.expiry_date;
      TextView expiryDate = ViewBindings.findChildViewById(rootView, id);
      if (expiryDate == null) {
        break missingId;
      }

      id = R.id.expiry_date_label;
      TextView expiryDateLabel = ViewBindings.findChildViewById(rootView, id);
      if (expiryDateLabel == null) {
        break missingId;
      }

      id = R.id.license_key;
      TextView licenseKey = ViewBindings.findChildViewById(rootView, id);
      if (licenseKey == null) {
        break missingId;
      }

      // activity_symbols uses the same product_name ID, but each lookup searches only under the
      // rootView given, so here it finds this layout's TextView.
      id = R.id.product_name;
      TextView productName = ViewBindings.findChildViewById(rootView, id);
      if (productName == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      return new ItemLicenseBinding((CardView) rootView, activateButton, deleteButton, expiryDate,
          expiryDateLabel, licenseKey, productName, status);
    }
    // Builds a package:id/entry name for the message, so a missing expiry_date_label is reported
    // by that name and not by its integer value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
