/*
 * Holds the message list in one shared instance and mirrors it to persistent storage as Gson JSON
 * under the key MESSAGES. loadData reads the list back, and saveListingItem replaces the whole
 * list before writing it.
 */
package com.seltetor.managers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltetor.models.Message;
import com.seltetor.utils.Utils;

import java.util.List;

/**
 * The message center's messages, kept between runs.
 */
public class MessageManager {
	private static final MessageManager manager = new MessageManager();
	private static final String KEY = "MESSAGES";
	private List<Message> messages;

	public static MessageManager getManager() {
		return manager;
	}

	/**
	 * Nothing checks for null here. When Gson yields null, getMessages returns null until the next
	 * save.
	 */
	public void loadData(Context context) {
		messages = new Gson().fromJson(Utils.getSharePersistent(context, KEY), new TypeToken<List<Message>>() {
		}.getType());
	}

	public void saveListingItem(Context context, List<Message> messages) {
		this.messages = messages;
		Utils.saveSharePersistent(context, KEY, new Gson().toJson(messages));
	}

	public List<Message> getMessages() {
		return messages;
	}
}
