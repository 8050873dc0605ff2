/*
 * Shows the screen that follows a successful digital key addition. It inflates a fixed layout,
 * colours the heading, the text and two buttons from the shared app config, and sends each button
 * to another digital-key screen through the host activity. The host is stored when the fragment
 * attaches. During view creation, findViews reads the host's main layout and wires the buttons,
 * and only after that are the screen settings applied to that layout. newInstance passes an empty
 * bundle, and no arguments are read back.
 */
package com.seltetor.fragments.digitalKey;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.ScreenConfig;
import com.seltetor.utils.Utils;

public class DigitalKeyAddSuccessFragment extends BaseFragment {
    /**
     * Returned by getScreenName, so this string is the name the base fragment gets for this
     * screen.
     */
    public final static String Tag = "Key Success";

    /**
     * Set in _onAttach and used by findViews and both click handlers, so the fragment must be
     * attached before its view is built.
     */
    protected MainActivity mActivity;

    private RelativeLayout mainLayout;
    private TextView addSuccessHeading;
    private TextView addSuccessInstructions;
    private LinearLayout backButton;
    private TextView backButtonIcon;
    private TextView backButtonLabel;

    private LinearLayout revokeButton;
    private TextView revokeButtonIcon;
    private TextView revokeButtonLabel;


    private ScreenConfig screenConfig;


    public DigitalKeyAddSuccessFragment() {
    }

    public static DigitalKeyAddSuccessFragment newInstance() {
        DigitalKeyAddSuccessFragment fragment = new DigitalKeyAddSuccessFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both attach overloads forward to _onAttach, so the host is stored whichever one runs; if
     * both run, the same object is simply stored twice.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _onAttach(context);
    }

    private void _onAttach(Context context) {
        // The cast throws ClassCastException when the hosting activity is not a MainActivity, so
        // this fragment can only live inside that activity.
        mActivity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.digital_key_add_success, null);
        findViews(view);

        // This has to come after findViews, because mainLayout is only assigned there; the
        // returned ScreenConfig is kept in a field.
        screenConfig = Utils.applyScreenSettings((MainActivity) this.getLifecycleActivity(), mainLayout, "DigitalKeyAddSuccessFragment");

        return view;
    }

    private void findViews(View view) {
        // Layout
        mainLayout = mActivity.getMainLayout();

        // Success
        addSuccessHeading = view.findViewById(R.id.digital_key_add_success_heading);
        addSuccessHeading.setText(R.string.digital_key_add_success_heading);
        addSuccessHeading.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

        addSuccessInstructions = view.findViewById(R.id.digital_key_add_success_instructions);
        addSuccessInstructions.setText(R.string.digital_key_add_success_text);
        addSuccessInstructions.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        backButton = view.findViewById(R.id.digital_key_add_success_back_button);
        backButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        // The back button, labelled as adding another key, starts a fresh DigitalKeyAddFragment
        // titled "Add Key" instead of popping the back stack.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.startFragment(DigitalKeyAddFragment.newInstance(), "Add Key", null, null, null);
            }
        });
        backButtonIcon = backButton.findViewById(R.id.digital_key_add_success_back_icon);
        backButtonIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        backButtonIcon.setText(Html.fromHtml("&#xFA4C;"));
        backButtonLabel = backButton.findViewById(R.id.digital_key_add_success_back_label);
        backButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        backButtonLabel.setText(R.string.digital_key_add_another);

        revokeButton = view.findViewById(R.id.digital_key_add_success_revoke_button);
        revokeButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        // The revoke button opens a new DigitalKeyRevokeFragment titled "Revoke Key" through the
        // host activity.
        revokeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.startFragment(DigitalKeyRevokeFragment.newInstance(), "Revoke Key", null, null, null);
            }
        });
        revokeButtonIcon = revokeButton.findViewById(R.id.digital_key_add_success_revoke_icon);
        revokeButtonIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        revokeButtonIcon.setText(Html.fromHtml("&#xFD6A;"));
        revokeButtonLabel = revokeButton.findViewById(R.id.digital_key_add_success_revoke_label);
        revokeButtonLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        revokeButtonLabel.setText(R.string.digital_key_revoke);
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
