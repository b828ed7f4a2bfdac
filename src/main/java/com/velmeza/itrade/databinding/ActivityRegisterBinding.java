/*
 * Binds the views of the activity_register layout, rooted at a LinearLayout, to final fields;
 * inflate delegates to bind, which resolves each required child by id in field order and throws
 * naming the first one absent.
 */
package com.velmeza.itrade.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.velmeza.itrade.R;

/**
 * Instances come only from bind, so every public field is non-null.
 */
public final class ActivityRegisterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText emailInput;

  @NonNull
  public final TextInputEditText mentorIdInput;

  @NonNull
  public final TextInputEditText nameInput;

  @NonNull
  public final TextInputEditText passwordInput;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final MaterialButton registerButton;

  /**
   * Four parameters share the TextInputEditText type, so the order here must match the argument
   * list in bind; a swap would compile and cross the email, mentor id, name and password fields.
   */
  private ActivityRegisterBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText emailInput, @NonNull TextInputEditText mentorIdInput,
      @NonNull TextInputEditText nameInput, @NonNull TextInputEditText passwordInput,
      @NonNull ProgressBar progressBar, @NonNull MaterialButton registerButton) {
    this.rootView = rootView;
    this.emailInput = emailInput;
    this.mentorIdInput = mentorIdInput;
    this.nameInput = nameInput;
    this.passwordInput = passwordInput;
    this.progressBar = progressBar;
    this.registerButton = registerButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the layout root; with attachToParent true,
    // parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_register, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Returns a binding only if every lookup succeeds; a root that is not a ViewGroup makes the
   * first lookup return null and fails with a missing email_input message.
   */
  @NonNull
  public static ActivityRegisterBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.email_input;
      TextInputEditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.mentor_id_input;
      TextInputEditText mentorIdInput = ViewBindings.findChildViewById(rootView, id);
      if (mentorIdInput == null) {
        break missingId;
      }

      id = R.id.name_input;
      TextInputEditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.password_input;
      TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      // R.id.progress_bar is also looked up by other bindings; this lookup only searches below the
      // given rootView, so it finds only a bar inside this tree.
      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.register_button;
      MaterialButton registerButton = ViewBindings.findChildViewById(rootView, id);
      if (registerButton == null) {
        break missingId;
      }

      // The LinearLayout cast runs after all six lookups succeed, so a ViewGroup root of another
      // class with every child present fails here with ClassCastException.
      return new ActivityRegisterBinding((LinearLayout) rootView, emailInput, mentorIdInput,
          nameInput, passwordInput, progressBar, registerButton);
    }
    // Only reached through a break. The message names the first missing view, for example
    // "com.velmeza.itrade:id/email_input" if the first lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
