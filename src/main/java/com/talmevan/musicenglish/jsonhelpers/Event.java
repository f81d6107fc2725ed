/*
 * Record of one event: its id, a user id, a date, a byte type, text, flags for new, invite and
 * message, and an attachment key with its text. It has no setters, and the no-argument constructor
 * leaves every field at 0, false or null.
 */
package com.talmevan.musicenglish.jsonhelpers;

public class Event{
	private long id_event;
	private long id_user1;
	private long date;
	private byte type;
	private String text;
	private boolean isNew;
	private boolean isInvite;
	private boolean isMessage;
	private String blobKey;
	private String blobText;

	public Event() { }

	public Event(long id_event, long id_user1, long date, byte type,
			String text, boolean isNew, boolean isInvite, boolean isMessage,
			String blobKey, String blobText) {
		this.id_event = id_event;
		this.id_user1 = id_user1;
		this.date = date;
		this.type = type;
		this.text = text;
		this.isNew = isNew;
		this.isInvite = isInvite;
		this.isMessage = isMessage;
		this.blobKey = blobKey;
		this.blobText = blobText;
	}

	public long getId() {
		return id_event;
	}

	public long getIdUser1() {
		return id_user1;
	}

	public long getDate() {
		return date;
	}

	/**
	 * Stored as a byte, so type codes range from -128 to 127.
	 */
	public byte getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	public boolean getIsNew() {
		return isNew;
	}

	public boolean getIsInvite() {
		return isInvite;
	}

	public boolean getIsMessage() {
		return isMessage;
	}

	public String getBlobKey() {
		return blobKey;
	}

	public String getBlobText() {
		return blobText;
	}

}
