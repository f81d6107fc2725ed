/*
 * Keeps in memory the chat entries and offer list items for a joint-messages screen, plus a
 * loadOld flag. Both lists start empty and nothing here removes items, so they only grow in the
 * order add calls are made.
 */
package com.talmevan.musicenglish.helpers;

import java.util.ArrayList;
import java.util.List;

public class JointMessagesHistory {
	private List<JointChatHistoryUnit> jointMessagesChatHistory = new ArrayList<JointChatHistoryUnit>();
	private List<UniversalListItem> jointMessagesOffersHistory = new ArrayList<UniversalListItem>();
	private boolean loadOld = false;
	
	public void addToChatHistory(JointChatHistoryUnit item) {
		jointMessagesChatHistory.add(item);
	}
	
	public void addToOffersHistory(UniversalListItem item) {
		jointMessagesOffersHistory.add(item);
	}
	
	public void setLoadOld(boolean load) {
		loadOld = load;
	}
	
	public boolean getLoadOld() {
		return loadOld;
	}
	
	/**
	 * Returns the backing list itself, so changes made by callers act on this history directly.
	 */
	public List<JointChatHistoryUnit> getChatHistory() {
		return jointMessagesChatHistory;
	}
	
	public List<UniversalListItem> getOffersHistory() {
		return jointMessagesOffersHistory;
	}
}
