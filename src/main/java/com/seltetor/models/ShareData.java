package com.seltetor.models;

import java.util.Map;

/**
 * Maps a share type name to a subject and body pair.
 */
public class ShareData {
	private Map<String, ShareItem> shareData;

	/**
	 * Returns null for an unknown type, and throws NullPointerException if the map was never set.
	 */
	public ShareItem getShareDataForType(String type) {
		return shareData.get(type);
	}

	public void setShareData(Map<String, ShareItem> shareData) {
		this.shareData = shareData;
	}

	public static class ShareItem {
		private String subject;
		private String body;

		public String getSubject() {
			return subject;
		}

		public String getBody() {
			return body;
		}
	}
}
