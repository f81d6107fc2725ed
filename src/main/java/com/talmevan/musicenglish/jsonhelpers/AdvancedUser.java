/*
 * Profile of a user: id, nickname, gender and age stored as bytes, several text fields, and a song
 * array. There are no setters. The no-argument constructor leaves every field at its default of 0
 * or null.
 */
package com.talmevan.musicenglish.jsonhelpers;

public class AdvancedUser {
	private long id_user;
	private String nickname;
	private byte gender;
	/**
	 * Stored as a byte, so age is limited to the range -128 to 127.
	 */
	private byte age;
	private String location;
	private String music;
	private String message;
	private String avatar;
	private String speaking;
	private String learning;
	private Song[] songs;
	
	public AdvancedUser() {
	}
	
	public AdvancedUser(long id, String nickname, byte gender, byte age, 
			String location, String music, String message, String avatar,
			String speaking, String learning, Song[] songs) {
		id_user = id;
		this.nickname = nickname;
		this.gender = gender;
		this.age = age;
		this.location = location;
		this.music = music;
		this.message = message;
		this.avatar = avatar;
		this.speaking = speaking;
		this.learning = learning;
		this.songs = songs;
	}

	/**
	 * Returns the id_user field; the getter name differs from the field name.
	 */
	public long getId() {
		return id_user;
	}
	
	public String getNickname() {
		return nickname;
	}
	
	public byte getGender() {
		return gender;
	}
	
	public byte getAge() {
		return age;
	}
	
	public String getLocation() {
		return location;
	}
	
	public String getMusic() {
		return music;
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getAvatar() {
		return avatar;
	}
	
	public String getSpeaking() {
		return speaking;
	}
	
	public String getLearning() {
		return learning;
	}
	
	/**
	 * Returns the array itself, so changes to its elements are visible in this object.
	 */
	public Song[] getSongs() {
		return songs;
	}
}
