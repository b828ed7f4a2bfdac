/*
 * Binds the views of the activity_subscription layout, rooted at a ConstraintLayout, to final
 * fields; inflate builds the tree and calls bind, which resolves each required child in field
 * order and throws naming the first absent one.
 */
package com.velmeza.itrade.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.velmeza.itrade.R;

/**
 * Created only through bind, so each public field is non-null once an instance exists.
 */
public final class ActivitySubscriptionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final WebView paymentWebview;

  /**
   * progressBar and webviewLoadingProgress are both ProgressBars under different ids; the
   * constructor and the call in bind must keep them in the same order, since a swap would still
   * compile.
   */
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final MaterialButton subscribeButton;

  @NonNull
  public final MaterialCardView subscriptionCard;

  @NonNull
  public final TextView subscriptionStatusText;

  @NonNull
  public final ProgressBar webviewLoadingProgress;

  private ActivitySubscriptionBinding(@NonNull ConstraintLayout rootView,
      @NonNull WebView paymentWebview, @NonNull ProgressBar progressBar,
      @NonNull MaterialButton subscribeButton, @NonNull MaterialCardView subscriptionCard,
      @NonNull TextView subscriptionStatusText, @NonNull ProgressBar webviewLoadingProgress) {
    this.rootView = rootView;
    this.paymentWebview = paymentWebview;
    this.progressBar = progressBar;
    this.subscribeButton = subscribeButton;
    this.subscriptionCard = subscriptionCard;
    this.subscriptionStatusText = subscriptionStatusText;
    this.webviewLoadingProgress = webviewLoadingProgress;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so bind receives the layout root rather than parent; with
    // attachToParent true, a null parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.activity_subscription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A root that is not a ViewGroup yields null from the first lookup and fails with a missing
   * payment_webview message.
   */
  @NonNull
  public static ActivitySubscriptionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.payment_webview;
      WebView paymentWebview = ViewBindings.findChildViewById(rootView, id);
      if (paymentWebview == null) {
        break missingId;
      }

      // R.id.progress_bar is reused by other bindings, but this lookup only searches below the
      // given rootView, so it cannot pick up a bar from another tree.
      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.subscribe_button;
      MaterialButton subscribeButton = ViewBindings.findChildViewById(rootView, id);
      if (subscribeButton == null) {
        break missingId;
      }

      id = R.id.subscription_card;
      MaterialCardView subscriptionCard = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionCard == null) {
        break missingId;
      }

      id = R.id.subscription_status_text;
      TextView subscriptionStatusText = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionStatusText == null) {
        break missingId;
      }

      id = R.id.webview_loading_progress;
      ProgressBar webviewLoadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (webviewLoadingProgress == null) {
        break missingId;
      }

      // The cast runs only after all six lookups succeed, so a ViewGroup root that is not a
      // ConstraintLayout but holds every child throws ClassCastException here.
      return new ActivitySubscriptionBinding((ConstraintLayout) rootView, paymentWebview,
          progressBar, subscribeButton, subscriptionCard, subscriptionStatusText,
          webviewLoadingProgress);
    }
    // Reached only through a break. The message gives the full resource name, for example
    // "com.velmeza.itrade:id/payment_webview" when the first lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
