/*
 * Gives typed access to the seven views of the activity_trading layout. inflate creates the tree
 * from that resource and passes its root to bind, which finds each view by ID and builds the
 * binding only when none is missing. Otherwise bind throws naming the first ID it could not find.
 */
package com.velmeza.itrade.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.velmeza.itrade.R;

public final class ActivityTradingBinding implements ViewBinding {
  /**
   * bind casts its argument to ConstraintLayout, so binding a tree with a different top view
   * throws ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton closeButton;

  @NonNull
  public final LinearProgressIndicator loadingProgress;

  @NonNull
  public final MaterialCardView statusCard;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final MaterialCardView trademarkCard;

  @NonNull
  public final TextView trademarkText;

  @NonNull
  public final WebView tradingWebview;

  private ActivityTradingBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton closeButton, @NonNull LinearProgressIndicator loadingProgress,
      @NonNull MaterialCardView statusCard, @NonNull TextView statusText,
      @NonNull MaterialCardView trademarkCard, @NonNull TextView trademarkText,
      @NonNull WebView tradingWebview) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.loadingProgress = loadingProgress;
    this.statusCard = statusCard;
    this.statusText = statusText;
    this.trademarkCard = trademarkCard;
    this.trademarkText = trademarkText;
    this.tradingWebview = tradingWebview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTradingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTradingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate gets false for attachToRoot so it returns the layout's root and not parent;
    // attaching is done by hand in the next step, and only if asked.
    View root = inflater.inflate(R.layout.activity_trading, parent, false);
    // With attachToParent true the parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTradingBinding bind(@NonNull View rootView) {
    int id;
    // Every failed lookup jumps past the return at the end of this block, so control reaches the
    // throw below only with id set to the view that was not found.
    missingId: {
      id = R.id.close_button;
      MaterialButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.loading_progress;
      LinearProgressIndicator loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.status_card;
      MaterialCardView statusCard = ViewBindings.findChildViewById(rootView, id);
      if (statusCard == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.trademark_card;
      MaterialCardView trademarkCard = ViewBindings.findChildViewById(rootView, id);
      if (trademarkCard == null) {
        break missingId;
      }

      id = R.id.trademark_text;
      TextView trademarkText = ViewBindings.findChildViewById(rootView, id);
      if (trademarkText == null) {
        break missingId;
      }

      // The WebView is looked up last; if any earlier ID is missing, this lookup is never made.
      id = R.id.trading_webview;
      WebView tradingWebview = ViewBindings.findChildViewById(rootView, id);
      if (tradingWebview == null) {
        break missingId;
      }

      return new ActivityTradingBinding((ConstraintLayout) rootView, closeButton, loadingProgress,
          statusCard, statusText, trademarkCard, trademarkText, tradingWebview);
    }
    // getResourceName gives a readable package:id/entry string, for example ending in
    // id/status_card when that card is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view is named, since the block is left at the first null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
