package com.talmevan.musicenglish.helpers;

import java.util.ArrayList;
import java.util.List;

public class JointOffersHistory {
	private boolean loadOld = false;
	private List<JointChatHistoryUnit> jointMessagesChatHistory = new ArrayList<JointChatHistoryUnit>();
	
	public void addToChatHistory(JointChatHistoryUnit item) {
		jointMessagesChatHistory.add(item);
	}
	
	public void setLoadOld(boolean load) {
		loadOld = load;
	}
	
	public boolean getLoadOld() {
		return loadOld;
	}
	
	public List<JointChatHistoryUnit> getChatHistory() {
		return jointMessagesChatHistory;
	}
}
