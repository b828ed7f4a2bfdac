/*
 * Gives typed access to the nine views of the item_symbol layout, whose top view is a
 * MaterialCardView. inflate creates the tree from that resource and passes its root to bind; bind
 * looks each view up by ID in alphabetical order and builds the binding only when all nine are
 * present. A missing view ends binding at once with an exception naming it, so callers get either
 * every field set or no object at all.
 */
package com.velmeza.itrade.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.velmeza.itrade.R;

public final class ItemSymbolBinding implements ViewBinding {
  /**
   * bind casts its argument to MaterialCardView, so binding a tree with another top view throws
   * ClassCastException.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final LinearLayout lotSizeContainer;

  @NonNull
  public final TextView lotSizeRange;

  @NonNull
  public final TextView signalIndicator;

  @NonNull
  public final EditText symbolLotSize;

  @NonNull
  public final TextView symbolName;

  @NonNull
  public final SwitchMaterial symbolSwitch;

  @NonNull
  public final EditText symbolTrades;

  @NonNull
  public final LinearLayout tradesContainer;

  @NonNull
  public final TextView tradesRange;

  private ItemSymbolBinding(@NonNull MaterialCardView rootView,
      @NonNull LinearLayout lotSizeContainer, @NonNull TextView lotSizeRange,
      @NonNull TextView signalIndicator, @NonNull EditText symbolLotSize,
      @NonNull TextView symbolName, @NonNull SwitchMaterial symbolSwitch,
      @NonNull EditText symbolTrades, @NonNull LinearLayout tradesContainer,
      @NonNull TextView tradesRange) {
    this.rootView = rootView;
    this.lotSizeContainer = lotSizeContainer;
    this.lotSizeRange = lotSizeRange;
    this.signalIndicator = signalIndicator;
    this.symbolLotSize = symbolLotSize;
    this.symbolName = symbolName;
    this.symbolSwitch = symbolSwitch;
    this.symbolTrades = symbolTrades;
    this.tradesContainer = tradesContainer;
    this.tradesRange = tradesRange;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSymbolBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSymbolBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is this layout's root, not parent; parent is
    // still used to create layout params for the root.
    View root = inflater.inflate(R.layout.item_symbol, parent, false);
    // parent must be non-null when attachToParent is true, as addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSymbolBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup breaks out of this block to the throw after it, with id left as the ID that
    // failed.
    missingId: {
      id = R.id.lot_size_container;
      LinearLayout lotSizeContainer = ViewBindings.findChildViewById(rootView, id);
      if (lotSizeContainer == null) {
        break missingId;
      }

      id = R.id.lot_size_range;
      TextView lotSizeRange = ViewBindings.findChildViewById(rootView, id);
      if (lotSizeRange == null) {
        break missingId;
      }

      id = R.id.signal_indicator;
      TextView signalIndicator = ViewBindings.findChildViewById(rootView, id);
      if (signalIndicator == null) {
        break missingId;
      }

      id = R.id.symbol_lot_size;
      // findChildViewById is generic, so the cast to EditText happens at this assignment; a view
      // with this ID of another type throws ClassCastException here instead of returning null.
      EditText symbolLotSize = ViewBindings.findChildViewById(rootView, id);
      if (symbolLotSize == null) {
        break missingId;
      }

      id = R.id.symbol_name;
      TextView symbolName = ViewBindings.findChildViewById(rootView, id);
      if (symbolName == null) {
        break missingId;
      }

      id = R.id.symbol_switch;
      SwitchMaterial symbolSwitch = ViewBindings.findChildViewById(rootView, id);
      if (symbolSwitch == null) {
        break missingId;
      }

      id = R.id.symbol_trades;
      EditText symbolTrades = ViewBindings.findChildViewById(rootView, id);
      if (symbolTrades == null) {
        break missingId;
      }

      id = R.id.trades_container;
      LinearLayout tradesContainer = ViewBindings.findChildViewById(rootView, id);
      if (tradesContainer == null) {
        break missingId;
      }

      id = R.id.trades_range;
      TextView tradesRange = ViewBindings.findChildViewById(rootView, id);
      if (tradesRange == null) {
        break missingId;
      }

      // Reached only after all nine lookups succeed, so every field of the new object is non-null.
      return new ItemSymbolBinding((MaterialCardView) rootView, lotSizeContainer, lotSizeRange,
          signalIndicator, symbolLotSize, symbolName, symbolSwitch, symbolTrades, tradesContainer,
          tradesRange);
    }
    // getResourceName gives a package:id/entry string, so a missing trades_range is reported by
    // that name.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing ID is reported: with both symbol_trades and trades_range missing, the
    // message names symbol_trades, the one checked first.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
