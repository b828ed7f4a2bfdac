/*
 * Binds the license screen layout to typed references for its seven child views. inflate builds
 * the tree from the activity_license layout, adds it to a parent when asked, and passes the root
 * to bind. bind looks up each view by ID and throws a NullPointerException naming the first one it
 * does not find. The root must be a LinearLayout, because bind casts it to that type.
 */
package com.velmeza.itrade.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velmeza.itrade.R;

public final class ActivityLicenseBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final Button activateButton;
    public final ImageView appLogo;
    public final Button continueButton;
    public final TextView infoText;
    public final EditText licenseKeyInput;
    public final ProgressBar progressBar;
    public final TextView statusText;

    private ActivityLicenseBinding(LinearLayout rootView, Button activateButton, ImageView appLogo,
                                   Button continueButton, TextView infoText, EditText licenseKeyInput,
                                   ProgressBar progressBar, TextView statusText) {
        this.rootView = rootView;
        this.activateButton = activateButton;
        this.appLogo = appLogo;
        this.continueButton = continueButton;
        this.infoText = infoText;
        this.licenseKeyInput = licenseKeyInput;
        this.progressBar = progressBar;
        this.statusText = statusText;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root is neither attached nor given layout parameters by a
     * container.
     */
    public static ActivityLicenseBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent must not be null when attachToParent is true, and the root is attached before bind
     * checks its children, so a failed lookup leaves it already added.
     */
    public static ActivityLicenseBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_license, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityLicenseBinding bind(View rootView) {
        // Set before each lookup, so after a failed lookup it still names the view that was not
        // found; the first assignment always runs, so id has a value by the time the throw reads
        // it.
        int id;
        id = R.id.activate_button;
        Button activateButton = ViewBindings.findChildViewById(rootView, id);
        // Each check guards the rest of the chain: if appLogo is null, for instance,
        // continue_button and every later view are never looked up.
        if (activateButton != null) {
            id = R.id.app_logo;
            ImageView appLogo = ViewBindings.findChildViewById(rootView, id);
            if (appLogo != null) {
                id = R.id.continue_button;
                Button continueButton = ViewBindings.findChildViewById(rootView, id);
                if (continueButton != null) {
                    id = R.id.info_text;
                    TextView infoText = ViewBindings.findChildViewById(rootView, id);
                    if (infoText != null) {
                        id = R.id.license_key_input;
                        EditText licenseKeyInput = ViewBindings.findChildViewById(rootView, id);
                        if (licenseKeyInput != null) {
                            id = R.id.progress_bar;
                            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
                            if (progressBar != null) {
                                id = R.id.status_text;
                                TextView statusText = ViewBindings.findChildViewById(rootView, id);
                                if (statusText != null) {
                                    // Reached only after all seven lookups return a view; the cast
                                    // fails with a ClassCastException if the root of the layout is
                                    // not a LinearLayout.
                                    return new ActivityLicenseBinding((LinearLayout) rootView,
                                            activateButton, appLogo, continueButton, infoText,
                                            licenseKeyInput, progressBar, statusText);
                                }
                            }
                        }
                    }
                }
            }
        }
        // With only the status text absent, the message reads "Missing required view with ID:
        // com.velmeza.itrade:id/status_text".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
