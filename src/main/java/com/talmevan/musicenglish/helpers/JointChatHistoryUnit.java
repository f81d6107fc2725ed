/*
 * Holds one chat history entry: message text, id, date, an attachment reference with its text, and
 * an invite flag. The invite flag is the only field that can change after construction.
 */
package com.talmevan.musicenglish.helpers;

public class JointChatHistoryUnit {
	private String message;
	private long id;
	private long date;
	private String blob;
	private String blobText;
	private boolean isInvite;
	public JointChatHistoryUnit(String message, long id, long date, String blob, String blobText, boolean isInvite) {
		this.message = message;
		this.id = id;
		this.date = date;
		this.blob = blob;
		this.blobText = blobText;
		this.isInvite = isInvite;
	}
	public String getMessage() {
		return message;
	}
	public long getId() {
		return id;
	}
	public long getDate() {
		return date;
	}
	public String getBlob() {
		return blob;
	}
	public String getBlobText() {
		return blobText;
	}
	public boolean getIsInvite() {
		return isInvite;
	}
	/**
	 * Lets an entry be re-flagged without rebuilding it.
	 */
	public void setIsInvite(boolean isInvite) {
		this.isInvite = isInvite;
	}
}
