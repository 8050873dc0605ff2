/*
 * Collects a user name and password. On success, memberLogin stores the returned member tokens and
 * details in persistent settings, switches the activity to its logged-in state and sets up
 * geofences, then chooses where to go next. All of its work goes through the static main activity.
 */
package com.seltetor.fragments.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.WelcomeBaseFragment;
import com.seltetor.managers.Geofence.GeofenceManager;
import com.seltetor.models.MemberInfo;
import com.seltetor.models.MenuItem;
import com.seltetor.models.UserMessage;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.MembersAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

/**
 * Member login: stores the member's tokens and details, then goes back to where the login was asked
 * for (to the digital key when it was asked for the key).
 */
public class LoginFragment extends WelcomeBaseFragment {
	public static final String Tag = "Login";

	private EditText userName, password;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.f_login, container, false);
		SingleAppConfig config = SingleAppConfig.getInstance();
		((TextView) root.findViewById(R.id.login_heading)).setTextColor(config.colorForKey("body_heading"));
		userName = root.findViewById(R.id.login_user_name);
		password = root.findViewById(R.id.login_password);
		Button login = root.findViewById(R.id.login_submit);
		login.setBackgroundColor(config.colorForKey("common_button_background"));
		login.setTextColor(config.colorForKey("common_button_text"));
		login.setOnClickListener(v -> {
			String user = userName.getText().toString().trim();
			// The user name is trimmed before the check, while the password is checked and sent as
			// typed; an empty field stops the request with an error dialog.
			if (user.isEmpty() || password.getText().length() == 0) {
				Prompt.showDialog(getLifecycleActivity(), getString(R.string.prompt_error), getString(R.string.prompt_require_login));
			} else {
				memberLogin(user, password.getText().toString());
			}
		});
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getLifecycleActivity()).setTitleBar(true, true, getString(R.string.log_in),
				SingleAppConfig.getInstance().getHotelName(), "LoginFragment");
	}

	/**
	 * Also called on an instance that is not shown, by the web page's digital-key login.
	 */
	public void memberLogin(String user, String pass) {
		MainActivity main = MainActivity.mainActivityInstance;
		Progresser.show(main, main.getString(R.string.prompt_getting_data));
		new MembersAPI(main).memberLogin(user, pass, new DefaultHttpCallback() {
			@Override
			public void onSuccess(ModelResult result) {
				Progresser.close();
				MemberInfo member = (MemberInfo) result.getObj();
				// Each value is stored under its own key; other screens read some back, such as
				// MEMBER_REFERENCE for reservation look-ups.
				Utils.saveSharePersistent(main, "TOKEN", member.getToken());
				Utils.saveSharePersistent(main, "MEMBER_AUTH_TOKEN", member.getMemberAuthToken());
				Utils.saveSharePersistent(main, "MEMBER_AUTH_TOKEN_EXPIRATION", member.getMemberAuthTokenExpiration());
				Utils.saveSharePersistent(main, "MEMBER_REFERENCE", member.getMemberReference());
				Utils.saveSharePersistent(main, "MEMBER_PHOTO_URL", member.getMemberPhotoUrl());
				Utils.saveSharePersistent(main, "MEMBER_BOOKING_LINK", member.getMemberBookingLink());
				Utils.saveSharePersistent(main, "FIRST_NAME", member.getFirstName());
				Utils.saveSharePersistentBoolean(main, "NON_MEMBER_ACCOUNT", member.getNonMemberAccount());
				// The logged-in switch, tab menu and geofences are all set up before any
				// navigation below.
				main.switchLogin();
				main.setTabMenu(false);
				GeofenceManager.getInstance(main).setUpGeofence();

				// Arguments are only read from a shown instance; an instance that is not shown
				// gets an empty bundle and always goes to the digital key. Example: shown, with
				// isDigitalKey false and deeplink true, pops the login and then clears to the top.
				boolean shown = isAdded();
				Bundle args = shown && getArguments() != null ? getArguments() : new Bundle();
				if (shown) {
					// The login screen is popped first so it is not left under the next screen.
					main.popBackStack();
				}
				if (!shown || args.getBoolean("isDigitalKey")) {
					MenuItem item = new MenuItem();
					item.setLinkTarget("/digitalKey");
					main.navigate(item);
				} else if (args.getBoolean("deeplink")) {
					main.clearTop();
				}
			}

			@Override
			public void onFailure(int statusCode, String message) {
				super.onFailure(statusCode, message);
				String text = message;
				// The failure body is tried as JSON holding a user message; if parsing throws,
				// including on a null result, the raw message is shown instead.
				try {
					text = new Gson().fromJson(message, UserMessage.class).getUserMessage();
				} catch (RuntimeException e) {
				}
				Prompt.showDialog(main, main.getString(R.string.prompt_failed), text);
			}
		});
	}

	@Override
	public String getScreenName() {
		return Tag;
	}
}
