/*
 * Shows the RSS feed items of a custom content page chosen from a menu. The menu item arrives as
 * the serialized "MenuItem" argument in onCreate and supplies both the screen label and the custom
 * content id. getData requests that page through PageContentAPI and stores the result in
 * _customContent. updateUi then copies its feed items into the list adapter, or shows an
 * empty-page prompt.
 */
package com.seltetor.fragments.explore;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.adapters.RssListAdapter;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.CustomPageContent;
import com.seltetor.models.MenuItem;
import com.seltetor.models.RssFeedItem;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PageContentAPI;
import com.seltetor.widgets.dialogs.Prompt;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public class ExploreRssFeedFragment extends BaseFragment {
    @Override
	public String getScreenName() {
		return _menuItem.getLabel();
	}

    protected PullToRefreshListView list;
    protected RssListAdapter adapter;
    protected TextView prompt;

    private MenuItem _menuItem;
    private CustomPageContent _customContent;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// Read once here; getScreenName, the header label and getData all dereference it, so the
		// fragment must be created with this argument.
		_menuItem = (MenuItem)getArguments().getSerializable("MenuItem");
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.f_explore_rss, container, false);

		TextView titleText = v.findViewById(R.id.header_title);
		titleText.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));

		list = v.findViewById(R.id.rss_list);
		// Pull-to-refresh starts disabled, so the listener below only runs if the mode is later
		// set to allow pulling.
		list.setMode(PullToRefreshBase.Mode.DISABLED);
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                getData();
				// getData returns before the request finishes, so the refresh spinner is closed on
				// the next main-loop pass rather than when new data arrives.
				new Handler().post(new Runnable() {
					@Override
					public void run() {refreshView.onRefreshComplete();}
				});
			}
		});

		TextView tileLabel = v.findViewById(R.id.header_title);
		tileLabel.setText(_menuItem.getLabel());

        adapter = new RssListAdapter((MainActivity)getLifecycleActivity());
		list.setAdapter(adapter);

		prompt = v.findViewById(R.id.no_result_prompt);

		return v;
	}

    @Override
	protected void getData() {
		DefaultHttpCallback callback = new DefaultHttpCallback() {
			@Override
			public void onSuccess(final ModelResult result) {
                // When that reports it is no longer added, the response is dropped so no detached
                // view or adapter is touched.
                if(!that.isAdded()) return;
                _customContent = (CustomPageContent)result.getObj();
				// dataGetted is true only when the response carried a page object, even if that
				// page's feed list is empty.
				dataGetted = (_customContent != null);
				updateUi();
			}
		};

		PageContentAPI api = new PageContentAPI(getLifecycleActivity());
		api.customPageContent(_menuItem.getCustomContentId() , null, callback);
	}
	
	@Override
	protected void updateUi() {
		// Items are appended to whatever the adapter already holds; a null page, a null feed or an
		// empty feed all fall through to the error prompt.
		if(_customContent != null && _customContent.getFeedContent() != null && !_customContent.getFeedContent().isEmpty()){
			List<RssFeedItem> feedItems = _customContent.getFeedContent();
			if(feedItems == null){
				Prompt.showDialog(getLifecycleActivity(), 
						getString(R.string.prompt_error), 
						getString(R.string.prompt_custom_page_empty));
				return;
			}
			for(int i = 0; i < feedItems.size();i++){
				adapter.addItem(feedItems.get(i));
			}
			adapter.notifyDataSetChanged();
		} else {
			Prompt.showDialog(getLifecycleActivity(), 
						getString(R.string.prompt_error), 
						getString(R.string.prompt_custom_page_empty));
		}
	}
}
