/*
 * Keeps direct references to the views of the activity_main layout so callers can reach them
 * without searching by id. Both inflate methods build the layout and hand its root to bind, which
 * can also be called on a tree inflated elsewhere. bind looks up each required child by id, stops
 * at the first one that is absent and throws, and otherwise passes every view to the private
 * constructor. The result is immutable: all fields are final and point into the one tree whose
 * root getRoot returns.
 */
package com.velmeza.itrade.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.velmeza.itrade.R;

/**
 * Instances exist only through bind, since the constructor is private; implementing ViewBinding
 * lets generic code ask any binding for its root.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Top of the inflated tree; bind casts the root it receives to ConstraintLayout, so a root of
   * any other class fails with ClassCastException instead of being stored.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every public field below is non-null on any instance, because bind throws before construction
   * when a lookup returns null.
   */
  @NonNull
  public final TextView accountInfo;

  @NonNull
  public final ImageView appLogo;

  @NonNull
  public final ShapeableImageView appLogoOverlay;

  @NonNull
  public final TextView appTitle;

  @NonNull
  public final MaterialButton configureButton;

  /**
   * The view found under this id must be a FloatingActionButton or a subclass, or the assignment
   * in bind throws ClassCastException; the same holds for every typed field here.
   */
  @NonNull
  public final FloatingActionButton floatingStatusIcon;

  @NonNull
  public final FrameLayout headerBanner;

  @NonNull
  public final MaterialCardView headerContainer;

  /**
   * Same object as rootView: bind assigns it from the root by cast rather than by a child lookup,
   * so getRoot() == main holds for every instance.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final NestedScrollView mainScrollView;

  @NonNull
  public final FloatingActionButton manageLicensesButton;

  @NonNull
  public final MaterialCardView manageLicensesCard;

  @NonNull
  public final TextView performancePercentage;

  @NonNull
  public final ProgressBar performanceProgress;

  @NonNull
  public final TextView popupLastSignal;

  @NonNull
  public final ImageView popupRobotIcon;

  @NonNull
  public final TextView popupRobotName;

  @NonNull
  public final TextView popupStatus;

  @NonNull
  public final MaterialButton popupStopButton;

  @NonNull
  public final MaterialButton popupViewButton;

  @NonNull
  public final TextView poweredBy;

  @NonNull
  public final ShapeableImageView profileImage;

  @NonNull
  public final MaterialCardView robotCard;

  @NonNull
  public final MaterialButton robotConfigureButton;

  @NonNull
  public final ImageView robotIcon;

  @NonNull
  public final TextView robotName;

  @NonNull
  public final TextView robotPerformancePercentage;

  @NonNull
  public final ProgressBar robotPerformanceProgress;

  @NonNull
  public final TextView robotStatus;

  @NonNull
  public final MaterialCardView signalListenerCard;

  @NonNull
  public final MaterialButton startButton;

  @NonNull
  public final MaterialCardView statusPopupCard;

  @NonNull
  public final MaterialButton stopButton;

  @NonNull
  public final TextView strategyBadge;

  /**
   * Only stores its arguments; all null checks happen in bind, its sole caller, so no field can be
   * null.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull TextView accountInfo,
      @NonNull ImageView appLogo, @NonNull ShapeableImageView appLogoOverlay,
      @NonNull TextView appTitle, @NonNull MaterialButton configureButton,
      @NonNull FloatingActionButton floatingStatusIcon, @NonNull FrameLayout headerBanner,
      @NonNull MaterialCardView headerContainer, @NonNull ConstraintLayout main,
      @NonNull NestedScrollView mainScrollView,
      @NonNull FloatingActionButton manageLicensesButton,
      @NonNull MaterialCardView manageLicensesCard, @NonNull TextView performancePercentage,
      @NonNull ProgressBar performanceProgress, @NonNull TextView popupLastSignal,
      @NonNull ImageView popupRobotIcon, @NonNull TextView popupRobotName,
      @NonNull TextView popupStatus, @NonNull MaterialButton popupStopButton,
      @NonNull MaterialButton popupViewButton, @NonNull TextView poweredBy,
      @NonNull ShapeableImageView profileImage, @NonNull MaterialCardView robotCard,
      @NonNull MaterialButton robotConfigureButton, @NonNull ImageView robotIcon,
      @NonNull TextView robotName, @NonNull TextView robotPerformancePercentage,
      @NonNull ProgressBar robotPerformanceProgress, @NonNull TextView robotStatus,
      @NonNull MaterialCardView signalListenerCard, @NonNull MaterialButton startButton,
      @NonNull MaterialCardView statusPopupCard, @NonNull MaterialButton stopButton,
      @NonNull TextView strategyBadge) {
    // Assignments follow the parameter order, which must match the argument list in bind; swapping
    // two parameters of one type, such as two TextViews, would still compile but cross the fields.
    this.rootView = rootView;
    this.accountInfo = accountInfo;
    this.appLogo = appLogo;
    this.appLogoOverlay = appLogoOverlay;
    this.appTitle = appTitle;
    this.configureButton = configureButton;
    this.floatingStatusIcon = floatingStatusIcon;
    this.headerBanner = headerBanner;
    this.headerContainer = headerContainer;
    this.main = main;
    this.mainScrollView = mainScrollView;
    this.manageLicensesButton = manageLicensesButton;
    this.manageLicensesCard = manageLicensesCard;
    this.performancePercentage = performancePercentage;
    this.performanceProgress = performanceProgress;
    this.popupLastSignal = popupLastSignal;
    this.popupRobotIcon = popupRobotIcon;
    this.popupRobotName = popupRobotName;
    this.popupStatus = popupStatus;
    this.popupStopButton = popupStopButton;
    this.popupViewButton = popupViewButton;
    this.poweredBy = poweredBy;
    this.profileImage = profileImage;
    this.robotCard = robotCard;
    this.robotConfigureButton = robotConfigureButton;
    this.robotIcon = robotIcon;
    this.robotName = robotName;
    this.robotPerformancePercentage = robotPerformancePercentage;
    this.robotPerformanceProgress = robotPerformanceProgress;
    this.robotStatus = robotStatus;
    this.signalListenerCard = signalListenerCard;
    this.startButton = startButton;
    this.statusPopupCard = statusPopupCard;
    this.stopButton = stopButton;
    this.strategyBadge = strategyBadge;
  }

  /**
   * Narrows the return type of ViewBinding.getRoot to ConstraintLayout, so callers can use layout
   * methods on the root without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): the tree is left detached, and the caller must add
   * getRoot() to a window or parent, for example with setContentView.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; with true and a null parent the attach
   * branch throws NullPointerException.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, because with true the inflater returns the parent rather
    // than the layout root, and bind needs the layout root; parent is still given so the inflater
    // can build layout params suited to it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a required view is missing the root is already in parent
    // when the exception is thrown.
    return bind(root);
  }

  /**
   * Finds each required child of rootView and either returns a complete binding or throws; nothing
   * is cached, so each call repeats all lookups on the given tree.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so its last value survives a break and names the lookup
    // that failed.
    int id;
    // A labeled block, not a loop: each break jumps past the return to the failure path, so the
    // constructor call is the only normal exit.
    missingId: {
      id = R.id.account_info;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when rootView is not a ViewGroup, so such a root fails here with a missing
      // account_info message.
      TextView accountInfo = ViewBindings.findChildViewById(rootView, id);
      if (accountInfo == null) {
        break missingId;
      }

      // Lookups run in alphabetical order of field name, so when several views are absent the
      // message names the earliest, for example app_logo rather than robot_icon.
      id = R.id.app_logo;
      ImageView appLogo = ViewBindings.findChildViewById(rootView, id);
      if (appLogo == null) {
        break missingId;
      }

      id = R.id.app_logo_overlay;
      ShapeableImageView appLogoOverlay = ViewBindings.findChildViewById(rootView, id);
      if (appLogoOverlay == null) {
        break missingId;
      }

      id = R.id.app_title;
      TextView appTitle = ViewBindings.findChildViewById(rootView, id);
      if (appTitle == null) {
        break missingId;
      }

      id = R.id.configure_button;
      MaterialButton configureButton = ViewBindings.findChildViewById(rootView, id);
      if (configureButton == null) {
        break missingId;
      }

      id = R.id.floating_status_icon;
      FloatingActionButton floatingStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (floatingStatusIcon == null) {
        break missingId;
      }

      id = R.id.header_banner;
      FrameLayout headerBanner = ViewBindings.findChildViewById(rootView, id);
      if (headerBanner == null) {
        break missingId;
      }

      id = R.id.header_container;
      MaterialCardView headerContainer = ViewBindings.findChildViewById(rootView, id);
      if (headerContainer == null) {
        break missingId;
      }

      // No lookup and no break here: the root itself becomes main, and the cast throws
      // ClassCastException when the first eight lookups succeed under a ViewGroup root that is not
      // a ConstraintLayout.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.main_scroll_view;
      NestedScrollView mainScrollView = ViewBindings.findChildViewById(rootView, id);
      if (mainScrollView == null) {
        break missingId;
      }

      id = R.id.manage_licenses_button;
      FloatingActionButton manageLicensesButton = ViewBindings.findChildViewById(rootView, id);
      if (manageLicensesButton == null) {
        break missingId;
      }

      id = R.id.manage_licenses_card;
      MaterialCardView manageLicensesCard = ViewBindings.findChildViewById(rootView, id);
      if (manageLicensesCard == null) {
        break missingId;
      }

      id = R.id.performance_percentage;
      TextView performancePercentage = ViewBindings.findChildViewById(rootView, id);
      if (performancePercentage == null) {
        break missingId;
      }

      id = R.id.performance_progress;
      ProgressBar performanceProgress = ViewBindings.findChildViewById(rootView, id);
      if (performanceProgress == null) {
        break missingId;
      }

      id = R.id.popup_last_signal;
      TextView popupLastSignal = ViewBindings.findChildViewById(rootView, id);
      if (popupLastSignal == null) {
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

      id = R.id.popup_stop_button;
      MaterialButton popupStopButton = ViewBindings.findChildViewById(rootView, id);
      if (popupStopButton == null) {
        break missingId;
      }

      id = R.id.popup_view_button;
      MaterialButton popupViewButton = ViewBindings.findChildViewById(rootView, id);
      if (popupViewButton == null) {
        break missingId;
      }

      id = R.id.powered_by;
      TextView poweredBy = ViewBindings.findChildViewById(rootView, id);
      if (poweredBy == null) {
        break missingId;
      }

      id = R.id.profile_image;
      ShapeableImageView profileImage = ViewBindings.findChildViewById(rootView, id);
      if (profileImage == null) {
        break missingId;
      }

      id = R.id.robot_card;
      MaterialCardView robotCard = ViewBindings.findChildViewById(rootView, id);
      if (robotCard == null) {
        break missingId;
      }

      id = R.id.robot_configure_button;
      MaterialButton robotConfigureButton = ViewBindings.findChildViewById(rootView, id);
      if (robotConfigureButton == null) {
        break missingId;
      }

      id = R.id.robot_icon;
      ImageView robotIcon = ViewBindings.findChildViewById(rootView, id);
      if (robotIcon == null) {
        break missingId;
      }

      id = R.id.robot_name;
      TextView robotName = ViewBindings.findChildViewById(rootView, id);
      if (robotName == null) {
        break missingId;
      }

      id = R.id.robot_performance_percentage;
      TextView robotPerformancePercentage = ViewBindings.findChildViewById(rootView, id);
      if (robotPerformancePercentage == null) {
        break missingId;
      }

      id = R.id.robot_performance_progress;
      ProgressBar robotPerformanceProgress = ViewBindings.findChildViewById(rootView, id);
      if (robotPerformanceProgress == null) {
        break missingId;
      }

      id = R.id.robot_status;
      TextView robotStatus = ViewBindings.findChildViewById(rootView, id);
      if (robotStatus == null) {
        break missingId;
      }

      id = R.id.signal_listener_card;
      MaterialCardView signalListenerCard = ViewBindings.findChildViewById(rootView, id);
      if (signalListenerCard == null) {
        break missingId;
      }

      id = R.id.start_button;
      MaterialButton startButton = ViewBindings.findChildViewById(rootView, id);
      if (startButton == null) {
        break missingId;
      }

      id = R.id.status_popup_card;
      MaterialCardView statusPopupCard = ViewBindings.findChildViewById(rootView, id);
      if (statusPopupCard == null) {
        break missingId;
      }

      id = R.id.stop_button;
      MaterialButton stopButton = ViewBindings.findChildViewById(rootView, id);
      if (stopButton == null) {
        break missingId;
      }

      // Last lookup; getting past it means every required view exists and each type matched.
      id = R.id.strategy_badge;
      TextView strategyBadge = ViewBindings.findChildViewById(rootView, id);
      if (strategyBadge == null) {
        break missingId;
      }

      // rootView is cast once more for the rootView field, so both that field and main hold the
      // same object.
      return new ActivityMainBinding((ConstraintLayout) rootView, accountInfo, appLogo,
          appLogoOverlay, appTitle, configureButton, floatingStatusIcon, headerBanner,
          headerContainer, main, mainScrollView, manageLicensesButton, manageLicensesCard,
          performancePercentage, performanceProgress, popupLastSignal, popupRobotIcon,
          popupRobotName, popupStatus, popupStopButton, popupViewButton, poweredBy, profileImage,
          robotCard, robotConfigureButton, robotIcon, robotName, robotPerformancePercentage,
          robotPerformanceProgress, robotStatus, signalListenerCard, startButton, statusPopupCard,
          stopButton, strategyBadge);
    }
    // Reached only through a break. getResourceName gives the full name, for example
    // "com.velmeza.itrade:id/account_info" when the first lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout change that drops or renames any listed id therefore fails here at bind time, not
    // later as a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
