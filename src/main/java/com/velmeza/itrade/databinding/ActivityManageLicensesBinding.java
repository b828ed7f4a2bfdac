/*
 * Binds the views of the activity_manage_licenses layout to final fields so callers reach them
 * without searching by id. The inflate methods build the tree and delegate to bind, which looks up
 * each required child in field order and either builds the binding or throws naming the first
 * absent view.
 */
package com.velmeza.itrade.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.velmeza.itrade.R;

/**
 * Created only by bind; the root must be a ConstraintLayout, and no field aliases the root, so the
 * cast happens once, at construction.
 */
public final class ActivityManageLicensesBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton addLicenseButton;

  @NonNull
  public final TextView emptyStateText;

  @NonNull
  public final TextView headerText;

  @NonNull
  public final TextInputEditText licenseKeyInput;

  /**
   * licenseKeyInput and licenseKeyInputLayout are looked up separately, so each id must resolve to
   * its own typed view: a TextInputEditText and a TextInputLayout respectively.
   */
  @NonNull
  public final TextInputLayout licenseKeyInputLayout;

  @NonNull
  public final TextView licensesHeader;

  @NonNull
  public final RecyclerView licensesRecyclerView;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Stores its arguments only; bind has already rejected nulls, so every field is non-null.
   */
  private ActivityManageLicensesBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton addLicenseButton, @NonNull TextView emptyStateText,
      @NonNull TextView headerText, @NonNull TextInputEditText licenseKeyInput,
      @NonNull TextInputLayout licenseKeyInputLayout, @NonNull TextView licensesHeader,
      @NonNull RecyclerView licensesRecyclerView, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.addLicenseButton = addLicenseButton;
    this.emptyStateText = emptyStateText;
    this.headerText = headerText;
    this.licenseKeyInput = licenseKeyInput;
    this.licenseKeyInputLayout = licenseKeyInputLayout;
    this.licensesHeader = licensesHeader;
    this.licensesRecyclerView = licensesRecyclerView;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityManageLicensesBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the tree detached; the caller must attach getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityManageLicensesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the returned view is the layout root, which bind needs;
    // parent only supplies layout params, and with attachToParent true it must be non-null or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_manage_licenses, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Every lookup searches below rootView only and returns null when rootView is not a ViewGroup,
   * so such a root fails at the first lookup with a missing add_license_button message.
   */
  @NonNull
  public static ActivityManageLicensesBinding bind(@NonNull View rootView) {
    int id;
    // Each break leaves id holding the id just tried, which the failure path turns into a name.
    missingId: {
      id = R.id.add_license_button;
      MaterialButton addLicenseButton = ViewBindings.findChildViewById(rootView, id);
      if (addLicenseButton == null) {
        break missingId;
      }

      id = R.id.empty_state_text;
      TextView emptyStateText = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateText == null) {
        break missingId;
      }

      id = R.id.header_text;
      TextView headerText = ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      id = R.id.license_key_input;
      TextInputEditText licenseKeyInput = ViewBindings.findChildViewById(rootView, id);
      if (licenseKeyInput == null) {
        break missingId;
      }

      id = R.id.license_key_input_layout;
      TextInputLayout licenseKeyInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (licenseKeyInputLayout == null) {
        break missingId;
      }

      id = R.id.licenses_header;
      TextView licensesHeader = ViewBindings.findChildViewById(rootView, id);
      if (licensesHeader == null) {
        break missingId;
      }

      id = R.id.licenses_recycler_view;
      RecyclerView licensesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (licensesRecyclerView == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The ConstraintLayout cast runs only after all lookups succeed, so a ViewGroup root of
      // another class with every child present fails here with ClassCastException.
      return new ActivityManageLicensesBinding((ConstraintLayout) rootView, addLicenseButton,
          emptyStateText, headerText, licenseKeyInput, licenseKeyInputLayout, licensesHeader,
          licensesRecyclerView, progressBar);
    }
    // Reached only after a break. The message carries the full resource name of the missing id,
    // for example "com.velmeza.itrade:id/add_license_button".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
