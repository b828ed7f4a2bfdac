/*
 * Gives typed access to the views of the activity_symbols layout. Either inflate overload builds
 * the tree from that layout resource and hands its root to bind, and bind can also be called on a
 * tree inflated elsewhere. bind looks up ten child views by ID and calls the private constructor
 * only once all of them are found, so an instance never exists with a view missing.
 */
package com.velmeza.itrade.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.velmeza.itrade.R;

public final class ActivitySymbolsBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot; bind casts the given view to ConstraintLayout,
   * so a tree whose top view is another type fails there with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView allSymbolsCard;

  @NonNull
  public final SwitchMaterial allSymbolsSwitch;

  @NonNull
  public final MaterialCardView headerCard;

  @NonNull
  public final ImageView productIcon;

  @NonNull
  public final TextView productName;

  @NonNull
  public final FrameLayout progressOverlay;

  @NonNull
  public final MaterialButton refreshSymbolsButton;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final LinearLayout symbolsFilteringSection;

  @NonNull
  public final RecyclerView symbolsRecyclerView;

  /**
   * Private, so bind is the only way in, and bind reaches it only after every lookup has returned
   * a view.
   */
  private ActivitySymbolsBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView allSymbolsCard, @NonNull SwitchMaterial allSymbolsSwitch,
      @NonNull MaterialCardView headerCard, @NonNull ImageView productIcon,
      @NonNull TextView productName, @NonNull FrameLayout progressOverlay,
      @NonNull MaterialButton refreshSymbolsButton, @NonNull MaterialButton saveButton,
      @NonNull LinearLayout symbolsFilteringSection, @NonNull RecyclerView symbolsRecyclerView) {
    this.rootView = rootView;
    this.allSymbolsCard = allSymbolsCard;
    this.allSymbolsSwitch = allSymbolsSwitch;
    this.headerCard = headerCard;
    this.productIcon = productIcon;
    this.productName = productName;
    this.progressOverlay = progressOverlay;
    this.refreshSymbolsButton = refreshSymbolsButton;
    this.saveButton = saveButton;
    this.symbolsFilteringSection = symbolsFilteringSection;
    this.symbolsRecyclerView = symbolsRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySymbolsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root's layout_ attributes get no container to apply to and the
    // root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySymbolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false so inflate returns the layout's own root rather than parent,
    // which bind needs; parent is still passed so the root gets layout params suited to it.
    View root = inflater.inflate(R.layout.activity_symbols, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySymbolsBinding bind(@NonNull View rootView) {
    // Set just before each lookup, so after a failed lookup it still holds that view's ID for the
    // message below.
    int id;
    // A null from any lookup breaks out of this labelled block to the error path after it; the
    // return at its end runs only when all ten views were found.
    missingId: {
      id = R.id.all_symbols_card;
      MaterialCardView allSymbolsCard = ViewBindings.findChildViewById(rootView, id);
      if (allSymbolsCard == null) {
        break missingId;
      }

      id = R.id.all_symbols_switch;
      SwitchMaterial allSymbolsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (allSymbolsSwitch == null) {
        break missingId;
      }

      id = R.id.header_card;
      MaterialCardView headerCard = ViewBindings.findChildViewById(rootView, id);
      if (headerCard == null) {
        break missingId;
      }

      id = R.id.product_icon;
      ImageView productIcon = ViewBindings.findChildViewById(rootView, id);
      if (productIcon == null) {
        break missingId;
      }

      id = R.id.product_name;
      TextView productName = ViewBindings.findChildViewById(rootView, id);
      if (productName == null) {
        break missingId;
      }

      id = R.id.progress_overlay;
      FrameLayout progressOverlay = ViewBindings.findChildViewById(rootView, id);
      if (progressOverlay == null) {
        break missingId;
      }

      id = R.id.refresh_symbols_button;
      MaterialButton refreshSymbolsButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshSymbolsButton == null) {
        break missingId;
      }

      id = R.id.save_button;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.symbols_filtering_section;
      LinearLayout symbolsFilteringSection = ViewBindings.findChildViewById(rootView, id);
      if (symbolsFilteringSection == null) {
        break missingId;
      }

      id = R.id.symbols_recycler_view;
      RecyclerView symbolsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (symbolsRecyclerView == null) {
        break missingId;
      }

      return new ActivitySymbolsBinding((ConstraintLayout) rootView, allSymbolsCard,
          allSymbolsSwitch, headerCard, productIcon, productName, progressOverlay,
          refreshSymbolsButton, saveButton, symbolsFilteringSection, symbolsRecyclerView);
    }
    // Turns the numeric ID into its resource name, of the form package:id/entry, so the message
    // names the view instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Lookups stop at the first null and run in alphabetical order of ID, so a layout lacking both
    // header_card and save_button is reported as missing header_card only.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
