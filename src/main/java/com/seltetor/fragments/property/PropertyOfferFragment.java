/*
 * Lists hotel offers between a header that holds an email sign-up form and a footer with the logo.
 * getData fetches the offers and updateUi passes them to the adapter. The sign-up button checks
 * the address before signup posts it. Both requests open a progress dialog that their success
 * callbacks close.
 */
package com.seltetor.fragments.property;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.adapters.OfferAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.PropertyBaseFragment;
import com.seltetor.listeners.NoBlankSpaceTextWatcher;
import com.seltetor.models.CallResult;
import com.seltetor.models.HotelOffer;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PageContentAPI;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.PagerListView;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

import java.util.List;

/**
 * The fragment is the click listener for the header's sign-up button only.
 */
public class PropertyOfferFragment extends PropertyBaseFragment implements View.OnClickListener {

    public final static String Tag = "Property-Offers";

    private PagerListView list;
    private OfferAdapter adapter;
    /**
     * Holds the offers from getData and is null until that request succeeds.
     */
    private List<HotelOffer> offers;
    private TextView offerSignupLabel, offersTitle;
    private EditText email;
    private MainActivity mainActivity;
    private RelativeLayout mainLayout;
    private ScreenConfig screenConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_property_offers, null);
        mainActivity = (MainActivity) getLifecycleActivity();

        mainLayout =  mainActivity.getMainLayout();
        // screenConfig must be set before the transparency check at the end of this method.
        screenConfig = Utils.applyScreenSettings((MainActivity) getLifecycleActivity(), mainLayout, "PropertyOfferFragment");
        mainActivity.setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", "PropertyOfferFragment");

        list = v.findViewById(R.id.list);
        adapter = new OfferAdapter(getLifecycleActivity());

        // The header holds the sign-up form, and every view looked up below comes from it rather
        // than from the fragment layout.
        View headerView = inflater.inflate(R.layout.property_header_offer, null);
        View signUp = headerView.findViewById(R.id.sign_up);
        signUp.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        signUp.setOnClickListener(this);

        offerSignupLabel = headerView.findViewById(R.id.offer_signup_label);
        offerSignupLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content_heading"));

        offersTitle = headerView.findViewById(R.id.offers_title);
        offersTitle.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

        email = headerView.findViewById(R.id.email);
        // The watcher is attached to the email field it watches.
        email.addTextChangedListener(new NoBlankSpaceTextWatcher(email));

        View footerView = inflater.inflate(R.layout.layout_bottom_logo, null);

        // Tapping anywhere in the header closes the keyboard.
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideSoftInput(getLifecycleActivity());
            }
        });

        // The header and footer are added before the adapter is set.
        list.addHeaderView(headerView);
        list.addFooterView(footerView);
        list.setAdapter(adapter);

        if(screenConfig.getHasTransparentTiles()) {
            // Unlike the tiles in PropertyFragment, the alpha here comes from MainActivity rather
            // than a fixed 70%.
            signUp.getBackground().setAlpha(mainActivity.getTransparentTilesOpacity());
        }

        return v;
    }

    @Override
    public void onClick(View view) {
        // A blank address gets the 'required' prompt and an address with another format error gets
        // the 'invalid' prompt. Only an address that passes both checks is sent.
        if (view.getId() == R.id.sign_up) {
            String emailStr = email.getText().toString();
            if (StringUtils.isBlank(emailStr)) {
                Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_error), getString(R.string.prompt_require_email));
                return;
            }
            if (!Utils.validEmail(emailStr)) {
                Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_error), getString(R.string.prompt_invalid_email));
                return;
            }
            signup(emailStr);
        }
    }

    @Override
    protected void getData() {

        PageContentAPI api = new PageContentAPI(getLifecycleActivity());

        DefaultHttpCallback callback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult modelResult) {
                offers = modelResult.getList();
                // dataGetted follows only whether the list arrived, even if it is empty.
                dataGetted = offers != null;
                updateUi();
                Progresser.close();
            }
        };

        api.offers(callback);

        // The progress dialog is opened after the request is started, and the success callback
        // closes it.
        Progresser.show(getLifecycleActivity(), getString(R.string.prompt_getting_data));

    }

    @Override
    protected void updateUi() {
        // Nothing is added before the offers arrive.
        if (offers != null) {
            adapter.addItems(offers);
            adapter.notifyDataSetChanged();
        }
    }

    private void signup(String email) {
        PageContentAPI api = new PageContentAPI(getLifecycleActivity());

        DefaultHttpCallback callback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult modelResult) {
                CallResult result = (CallResult) modelResult.getObj();
                // A null result counts as a failure and shows an empty message.
                if (result != null && result.isSuccess()) {
                    Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_success), result.getMessage());
                    // The email field is cleared only after a successful sign-up, so the user can
                    // retry after a failure.
                    PropertyOfferFragment.this.email.setText("");
                } else {
                    Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_failed), result != null ? result.getMessage() : StringUtils.EMPTY);
                }
                Progresser.close();
            }
        };

        api.offersSignup(email, callback);

        // The keyboard is hidden once the request is sent and the progress dialog is shown.
        Progresser.show(getLifecycleActivity(), getString(R.string.prompt_sending_email));

        Utils.hideSoftInput(getLifecycleActivity());
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
