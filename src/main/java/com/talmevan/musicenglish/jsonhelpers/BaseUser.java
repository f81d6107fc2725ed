package com.talmevan.musicenglish.jsonhelpers;

/**
 * Summary of a contact: id, nickname, avatar key, the last exchanged text with its date and type,
 * new-attachment, new-message and new-offer flags, and a friend flag. The natural order puts the
 * newest lastDate first.
 */
public class BaseUser implements Comparable<BaseUser>{
	private long id_user;
	private String nickname;
	private String lastText;
	private long lastDate;
	private boolean newAtchmnt;
	private boolean newMsg;
	private boolean newOffer;
	private String avatar;
	private boolean friend;
	private int lastType;
	
	public BaseUser() { }
	
	public BaseUser(long id, String nickname, String lastText,int lastType, boolean atchmnt,
			boolean msg, boolean offer, long lastDate, String avatarKey, boolean friend) {
		id_user = id;
		this.nickname = nickname;
		this.lastText = lastText;
		newAtchmnt = atchmnt;
		newMsg = msg;
		newOffer = offer;
		this.lastDate = lastDate;
		this.avatar = avatarKey;
		this.friend = friend;
		this.lastType = lastType;
	}

	public long getId() {
		return id_user;
	}
	
	public String getNickname() {
		return nickname;
	}
	
	public boolean getNewAtchmnt() {
		return newAtchmnt;
	}
	
	public boolean getNewMsg() {
		return newMsg;
	}
	
	public boolean getNewOffer() {
		return newOffer;
	}
	
	public String getLastText() {
		return lastText;
	}
	
	public long getLastDate() {
		return lastDate;
	}
	
	public String getAvatar() {
		return avatar;
	}
	
	public boolean getFriend() {
		return friend;
	}
	
	/**
	 * Nickname and avatar are the only fields that can change after construction.
	 */
	public void setNickname(String newNickname) {
		nickname = newNickname;
	}
	
	public void setAvatar(String a) {
		avatar = a;
	}
	
	public int getLastType() {
		return lastType;
	}
	
	/**
	 * Sorts in descending order of lastDate. An item dated 200 compares as -1 against one dated
	 * 100, so a sort places it first; equal dates give 0.
	 */
	public int compareTo(BaseUser o) {
		return this.lastDate < o.getLastDate() ? 1 : this.lastDate > o.getLastDate() ? -1: 0 ;
	}
	
}
