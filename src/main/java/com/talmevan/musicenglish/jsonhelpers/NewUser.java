/*
 * A user record with an id, a nickname, an avatar key and an info string that holds an age and a
 * location separated by a comma.
 */
package com.talmevan.musicenglish.jsonhelpers;

public class NewUser {
	private long id_user;
	private String nickname;
	private String info;
	private String avatar;
	
	public NewUser() { }
	
	public NewUser(long id, String nickname, String info, String avatarKey) {
		id_user = id;
		this.nickname = nickname;
		this.info = info;
		this.avatar = avatarKey;
	}

	public long getId() {
		return id_user;
	}

	public String getNickname() {
		return nickname;
	}
	
	/**
	 * Splits info at its first comma. "25, Paris" yields age 25 and returns "25, Paris", while "0,
	 * Paris" drops the age and returns "Paris". An age that is not a number throws
	 * NumberFormatException.
	 */
	public String getInfo() {
		String age = info.replaceAll("(.*?),.*", "$1");
		String location = info.replaceAll(".*?, (.*)", "$1");
		if(Integer.parseInt(age) != 0) {
			location = age+", "+location;
		}
		
		return location;
	}
	
	public String getAvatar() {
		return avatar;
	}
	
}
