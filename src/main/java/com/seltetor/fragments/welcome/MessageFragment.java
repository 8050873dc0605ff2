/*
 * Builds the message list from MessageManager's stored messages, marks every one read while
 * turning it into a title/body row, and saves the list back so the read state persists.
 */
package com.seltetor.fragments.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.WelcomeBaseFragment;
import com.seltetor.managers.MessageManager;
import com.seltetor.models.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The message center: the stored messages, which count as read once shown here.
 */
public class MessageFragment extends WelcomeBaseFragment {
	public static final String Tag = "Message";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout's root is the ListView itself, so it is both the adapter target and the
		// returned view.
		ListView list = (ListView) inflater.inflate(R.layout.f_message, container, false);
		List<Message> messages = MessageManager.getManager().getMessages();
		List<Map<String, String>> rows = new ArrayList<>();
		for (Message message : messages) {
			Map<String, String> row = new HashMap<>();
			row.put("title", message.getTitle());
			row.put("body", message.getBody());
			rows.add(row);
			// Marking happens as rows are built, so opening this screen reads all messages,
			// whether or not they are scrolled into view.
			message.setIsRead(true);
		}
		MessageManager.getManager().saveListingItem(getLifecycleActivity(), messages);
		// The "title" and "body" keys map, in that order, to the two text lines text1 and text2.
		list.setAdapter(new SimpleAdapter(getLifecycleActivity(), rows, android.R.layout.simple_list_item_2,
				new String[] {"title", "body"}, new int[] {android.R.id.text1, android.R.id.text2}));
		return list;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getLifecycleActivity()).setTitleBar(true, true, getString(R.string.messages),
				SingleAppConfig.getInstance().getHotelName(), "MessageFragment");
	}

	@Override
	public String getScreenName() {
		return Tag;
	}
}
