/*
 * Pairs a string id with the bytes of an avatar image. The array is stored and returned as it was
 * given.
 */
package com.talmevan.musicenglish.jsonhelpers;

public class NewAvatar {
	private byte[] avatar;
	private String id;
	
	public NewAvatar() { }
	
	public NewAvatar(String id, byte[] avatar) {
		this.avatar = avatar;
		this.id = id;
	}
	
	public String getId() {
		return id;
	}
	
	public byte[] getAvatar() {
		return avatar;
	}
}
