/*
 * Binds the credentials screen layout to typed view references, so callers need no repeated
 * findViewById searches or casts. inflate builds the view tree from the activity_credentials
 * layout and hands its root to bind. bind looks up twenty-three child views by ID in a fixed order
 * and builds a binding only when every one of them is found. The first lookup that fails ends the
 * search and raises a NullPointerException naming that ID. The resulting object is read-only: the
 * constructor sets the root and every view field once, and they are read through getRoot and the
 * public final fields.
 */
package com.velmeza.itrade.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velmeza.itrade.R;

/**
 * Instances come only from bind, which calls the private constructor after every lookup has
 * returned a view, so none of the public view fields is ever null.
 */
public final class ActivityCredentialsBinding implements ViewBinding {
    /**
     * Holds the top of the inflated tree; bind casts the view it receives to ScrollView, so a
     * layout with a root of another type fails with a ClassCastException.
     */
    private final ScrollView rootView;
    /**
     * Each view field is final and set once by the constructor, so callers can read it directly
     * instead of searching the tree again.
     */
    public final EditText accountIdInput;
    public final TextView accountIdLabel;
    public final TextView brokerLabel;
    public final Spinner brokerSpinner;
    public final TextView infoText;
    public final EditText passwordInput;
    public final TextView passwordLabel;
    public final TextView platformTypeLabel;
    public final RadioGroup platformTypeRadioGroup;
    public final ProgressBar progressBar;
    public final RadioButton radioMt4;
    public final RadioButton radioMt5;
    public final Button saveButton;
    public final EditText serverInput;
    public final TextView serverLabel;
    public final EditText serverNameInput;
    public final TextView serverNameLabel;
    public final Spinner serverSpinner;
    public final TextView serverSpinnerLabel;
    public final Button testConnectionButton;
    public final TextView titleText;
    public final EditText usernameInput;
    public final TextView usernameLabel;

    /**
     * The parameter order must match the argument list in bind exactly; swapping two arguments of
     * the same type, such as two TextViews or two EditTexts, still compiles but wires the wrong
     * view to a field.
     */
    private ActivityCredentialsBinding(ScrollView rootView, EditText accountIdInput,
            TextView accountIdLabel, TextView brokerLabel, Spinner brokerSpinner, TextView infoText,
            EditText passwordInput, TextView passwordLabel, TextView platformTypeLabel,
            RadioGroup platformTypeRadioGroup, ProgressBar progressBar, RadioButton radioMt4,
            RadioButton radioMt5, Button saveButton, EditText serverInput, TextView serverLabel,
            EditText serverNameInput, TextView serverNameLabel, Spinner serverSpinner,
            TextView serverSpinnerLabel, Button testConnectionButton, TextView titleText,
            EditText usernameInput, TextView usernameLabel) {
        this.rootView = rootView;
        this.accountIdInput = accountIdInput;
        this.accountIdLabel = accountIdLabel;
        this.brokerLabel = brokerLabel;
        this.brokerSpinner = brokerSpinner;
        this.infoText = infoText;
        this.passwordInput = passwordInput;
        this.passwordLabel = passwordLabel;
        this.platformTypeLabel = platformTypeLabel;
        this.platformTypeRadioGroup = platformTypeRadioGroup;
        this.progressBar = progressBar;
        this.radioMt4 = radioMt4;
        this.radioMt5 = radioMt5;
        this.saveButton = saveButton;
        this.serverInput = serverInput;
        this.serverLabel = serverLabel;
        this.serverNameInput = serverNameInput;
        this.serverNameLabel = serverNameLabel;
        this.serverSpinner = serverSpinner;
        this.serverSpinnerLabel = serverSpinnerLabel;
        this.testConnectionButton = testConnectionButton;
        this.titleText = titleText;
        this.usernameInput = usernameInput;
        this.usernameLabel = usernameLabel;
    }

    /**
     * Returns the same ScrollView that bind received, with the narrower ScrollView type rather
     * than the plain View that ViewBinding declares.
     */
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * With a null parent, the inflated root gets no layout parameters from a container and is not
     * attached to anything, so the caller must place it, for example with setContentView.
     */
    public static ActivityCredentialsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must not be null, because the root is added with
     * parent.addView; a null parent with true throws a NullPointerException there.
     */
    public static ActivityCredentialsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing false here while still giving parent lets the parent supply layout parameters
        // from the XML without attaching. The call then returns the layout's own root rather than
        // the parent, which is the view bind must receive and cast to ScrollView.
        View root = inflater.inflate(R.layout.activity_credentials, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The root is already added to the parent when bind runs, so if a child view is absent the
        // exception is thrown after the attachment has happened.
        return bind(root);
    }

    /**
     * Also works on a tree inflated elsewhere, such as one set with setContentView. Each lookup
     * searches below view for the ID, and the chain of checks stops at the first null.
     */
    public static ActivityCredentialsBinding bind(View view) {
        // id is reassigned before every lookup, so when the chain breaks it still holds the ID of
        // the first lookup that failed, and the throw at the end reads it to name that view.
        int id = R.id.account_id_input;
        EditText accountIdInput = ViewBindings.findChildViewById(view, id);
        // The checks nest rather than return early, which keeps every found view in scope for the
        // constructor call; each deeper level runs only when the lookup above it succeeded. If
        // broker_spinner is absent, for example, the lookups from info_text onward never run, and
        // only broker_spinner is reported even if later views are absent as well.
        if (accountIdInput != null) {
            id = R.id.account_id_label;
            TextView accountIdLabel = ViewBindings.findChildViewById(view, id);
            if (accountIdLabel != null) {
                id = R.id.broker_label;
                TextView brokerLabel = ViewBindings.findChildViewById(view, id);
                if (brokerLabel != null) {
                    id = R.id.broker_spinner;
                    Spinner brokerSpinner = ViewBindings.findChildViewById(view, id);
                    if (brokerSpinner != null) {
                        id = R.id.info_text;
                        TextView infoText = ViewBindings.findChildViewById(view, id);
                        if (infoText != null) {
                            id = R.id.password_input;
                            EditText passwordInput = ViewBindings.findChildViewById(view, id);
                            if (passwordInput != null) {
                                id = R.id.password_label;
                                TextView passwordLabel = ViewBindings.findChildViewById(view, id);
                                if (passwordLabel != null) {
                                    id = R.id.platform_type_label;
                                    TextView platformTypeLabel = ViewBindings.findChildViewById(view, id);
                                    if (platformTypeLabel != null) {
                                        id = R.id.platform_type_radio_group;
                                        RadioGroup platformTypeRadioGroup = ViewBindings.findChildViewById(view, id);
                                        if (platformTypeRadioGroup != null) {
                                            id = R.id.progress_bar;
                                            ProgressBar progressBar = ViewBindings.findChildViewById(view, id);
                                            if (progressBar != null) {
                                                id = R.id.radio_mt4;
                                                // The radio buttons are looked up by their own IDs,
                                                // separately from platformTypeRadioGroup, so finding
                                                // the group does not vouch for its buttons; each
                                                // must carry its ID in the layout.
                                                RadioButton radioMt4 = ViewBindings.findChildViewById(view, id);
                                                if (radioMt4 != null) {
                                                    id = R.id.radio_mt5;
                                                    RadioButton radioMt5 = ViewBindings.findChildViewById(view, id);
                                                    if (radioMt5 != null) {
                                                        id = R.id.save_button;
                                                        Button saveButton = ViewBindings.findChildViewById(view, id);
                                                        if (saveButton != null) {
                                                            id = R.id.server_input;
                                                            EditText serverInput = ViewBindings.findChildViewById(view, id);
                                                            if (serverInput != null) {
                                                                id = R.id.server_label;
                                                                TextView serverLabel = ViewBindings.findChildViewById(view, id);
                                                                if (serverLabel != null) {
                                                                    id = R.id.server_name_input;
                                                                    EditText serverNameInput = ViewBindings.findChildViewById(view, id);
                                                                    if (serverNameInput != null) {
                                                                        id = R.id.server_name_label;
                                                                        TextView serverNameLabel = ViewBindings.findChildViewById(view, id);
                                                                        if (serverNameLabel != null) {
                                                                            id = R.id.server_spinner;
                                                                            Spinner serverSpinner = ViewBindings.findChildViewById(view, id);
                                                                            if (serverSpinner != null) {
                                                                                id = R.id.server_spinner_label;
                                                                                TextView serverSpinnerLabel = ViewBindings.findChildViewById(view, id);
                                                                                if (serverSpinnerLabel != null) {
                                                                                    id = R.id.test_connection_button;
                                                                                    Button testConnectionButton = ViewBindings.findChildViewById(view, id);
                                                                                    if (testConnectionButton != null) {
                                                                                        id = R.id.title_text;
                                                                                        TextView titleText = ViewBindings.findChildViewById(view, id);
                                                                                        if (titleText != null) {
                                                                                            id = R.id.username_input;
                                                                                            EditText usernameInput = ViewBindings.findChildViewById(view, id);
                                                                                            if (usernameInput != null) {
                                                                                                id = R.id.username_label;
                                                                                                TextView usernameLabel = ViewBindings.findChildViewById(view, id);
                                                                                                if (usernameLabel != null) {
                                                                                                    // Reached only when all twenty-three lookups
                                                                                                    // returned a view; the arguments follow the
                                                                                                    // constructor's parameter order, and the cast of the
                                                                                                    // root happens only at this point.
                                                                                                    return new ActivityCredentialsBinding((ScrollView) view,
                                                                                                            accountIdInput, accountIdLabel, brokerLabel,
                                                                                                            brokerSpinner, infoText, passwordInput,
                                                                                                            passwordLabel, platformTypeLabel,
                                                                                                            platformTypeRadioGroup, progressBar,
                                                                                                            radioMt4, radioMt5, saveButton,
                                                                                                            serverInput, serverLabel,
                                                                                                            serverNameInput, serverNameLabel,
                                                                                                            serverSpinner, serverSpinnerLabel,
                                                                                                            testConnectionButton, titleText,
                                                                                                            usernameInput, usernameLabel);
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. getResourceName gives the package:type/entry
        // form, for example "com.velmeza.itrade:id/username_label" when only the last view is
        // missing.
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
    }
}
