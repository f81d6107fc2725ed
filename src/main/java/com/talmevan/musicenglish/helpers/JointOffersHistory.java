/*
 * Keeps a single list of chat entries, appended in call order, plus a loadOld flag. Nothing here
 * removes entries.
 */
package com.talmevan.musicenglish.helpers;

import java.util.ArrayList;
import java.util.List;

public class JointOffersHistory {
	private boolean loadOld = false;
	private List<JointChatHistoryUnit> jointOffersChatHistory = new ArrayList<JointChatHistoryUnit>();
	
	public void addToChatHistory(JointChatHistoryUnit item) {
		jointOffersChatHistory.add(item);
	}
	
	public void setLoadOld(boolean load) {
		loadOld = load;
	}
	
	public boolean getLoadOld() {
		return loadOld;
	}
	
	/**
	 * Returns the backing list itself rather than a copy.
	 */
	public List<JointChatHistoryUnit> getChatHistory() {
		return jointOffersChatHistory;
	}
}
