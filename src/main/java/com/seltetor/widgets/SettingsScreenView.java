/*
 * Builds the settings panel for a MainActivity and keeps its account buttons in step with the
 * stored login state. When logged out, login shows, plus register if registration display is on;
 * when logged in, logout shows. Register and login close the panel and navigate to fixed paths.
 * Logout closes it and calls the members API; on success it clears the stored member and has the
 * activity reload its screen config. close is package-visible so a subclass can hide a different
 * menu.
 */
package com.seltetor.widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.MenuItem;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.MembersAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;

/**
 * The settings menu (widget_settings): register, log in or log out, and whether notifications are
 * shown.
 */
public class SettingsScreenView extends LinearLayout {
	final MainActivity activity;
	private final View register, login, logout;
	private final CompoundButton notifications;
	/**
	 * Read from stored preferences at construction. It then changes only through
	 * setRegistrationDisplay, which does not write it back.
	 */
	private boolean displayRegistration;

	public SettingsScreenView(MainActivity activity) {
		super(activity);
		this.activity = activity;
		setOrientation(VERTICAL);
		setBackgroundColor(SingleAppConfig.getInstance().colorForKey("body_background"));
		LayoutInflater.from(activity).inflate(R.layout.widget_settings, this, true);
		register = findViewById(R.id.settings_register);
		login = findViewById(R.id.settings_login);
		logout = findViewById(R.id.settings_logout);
		notifications = findViewById(R.id.settings_notifications);
		displayRegistration = Utils.getSharePersistentBoolean(activity, "MEMBER_DISPLAY_REGISTRATION");
		register.setOnClickListener(v -> open("/register-now"));
		login.setOnClickListener(v -> open("/login"));
		logout.setOnClickListener(v -> {
			// The panel closes before the request is sent. Only onSuccess is handled, so the
			// stored member is cleared only after a successful logout.
			close();
			new MembersAPI(activity).logout(Utils.getToken(activity), new DefaultHttpCallback() {
				@Override
				public void onSuccess(ModelResult result) {
					Utils.clearMember(activity);
					activity.getScreenConfig();
				}
			});
		});
		notifications.setOnClickListener(v -> {
			// The switch's new state is stored on every tap. Permission is requested only when it
			// turns on; turning it off just stores false.
			Utils.saveSharePersistentBoolean(activity, "NOTIFICATION", notifications.isChecked());
			if (notifications.isChecked()) {
				activity.requestNotificationsPermission();
			}
		});
		renderSettingItems();
	}

	void close() {
		activity.hideSettingsScreenMenu();
	}

	void open(String link) {
		close();
		MenuItem item = new MenuItem();
		item.setLinkTarget(link);
		activity.navigate(item);
	}

	public void renderSettingItems() {
		switchLogin();
		notifications.setChecked(Utils.getSharePersistentBoolean(activity, "NOTIFICATION"));
	}

	/**
	 * isLogout true means nobody is logged in. Register needs both that and the registration flag.
	 */
	public void logoutLayout(boolean isLogout) {
		login.setVisibility(isLogout ? VISIBLE : GONE);
		logout.setVisibility(isLogout ? GONE : VISIBLE);
		register.setVisibility(isLogout && displayRegistration ? VISIBLE : GONE);
	}

	public void switchLogin() {
		logoutLayout(!Utils.isLogin(activity));
	}

	public void setRegistrationDisplay(boolean display) {
		displayRegistration = display;
		switchLogin();
	}
}
