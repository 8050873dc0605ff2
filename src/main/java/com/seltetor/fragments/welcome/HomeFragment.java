/*
 * Builds the home screen in one of two modes chosen by the widget-layout setting: with it, a
 * widget layout fragment fills the home container; without it, each resume may show a stored
 * banner image, tappable when a banner link is stored.
 */
package com.seltetor.fragments.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.WelcomeBaseFragment;
import com.seltetor.fragments.widgets.HomeScreenWidgetLayoutFragment;
import com.seltetor.models.MenuItem;
import com.seltetor.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * The home screen: the widget layout when the app config places widgets on it, else the home banner.
 */
public class HomeFragment extends WelcomeBaseFragment {
	public static final String Tag = "Home";

	private ImageView banner;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.f_home, container, false);
		banner = root.findViewById(R.id.home_banner);
		// The child manager restores its fragments after re-creation, so the widget layout is
		// added only when the container holds none.
		if (Utils.isWidgetLayout(getLifecycleActivity()) && getChildFragmentManager().findFragmentById(R.id.home_container) == null) {
			getChildFragmentManager().beginTransaction().add(R.id.home_container, new HomeScreenWidgetLayoutFragment()).commit();
		}
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity activity = (MainActivity) getLifecycleActivity();
		activity.setTitleBar(false, false, "", SingleAppConfig.getInstance().getHotelName(), "HomeFragment");
		String image = Utils.getSharePersistent(activity, "HOME_SCREEN_BANNER_IMAGE");
		String link = Utils.getSharePersistent(activity, "HOME_SCREEN_BANNER_LINK");
		// In widget mode or with no stored image, the banner keeps its layout visibility and gets
		// no image or listener.
		if (Utils.isWidgetLayout(activity) || StringUtils.isEmpty(image)) {
			return;
		}
		banner.setVisibility(View.VISIBLE);
		ImageLoader.getInstance().displayImage(image, banner);
		// An empty link sets a null listener, clearing one left from an earlier resume; otherwise
		// the stored link is routed as a menu target.
		banner.setOnClickListener(StringUtils.isEmpty(link) ? null : v -> {
			MenuItem item = new MenuItem();
			item.setLinkTarget(link);
			activity.navigate(item);
		});
	}

	@Override
	public String getScreenName() {
		return Tag;
	}
}
