/*
 * A general list row built with two texts and two image resource ids. An id, a data string, a byte
 * blob and an extra text can be set afterwards.
 */
package com.talmevan.musicenglish.helpers;

public class UniversalListItem {
	private String primary_text;
	private String secondary_text;
	private int image1;
	private int image2;
	private long id1;
	/**
	 * Until their setters run, id1 is 0, data and additionalText keep these initial values, and
	 * blob stays null. The constructor sets only the texts and the images.
	 */
	private String data = "";
	private byte[] blob = null;
	private String additionalText = "";
	
	public UniversalListItem(String p, String s, int i, int j) {
		primary_text = p;
		secondary_text = s;
		image1 = i;
		image2 = j;
	}
	public String getPrimary() {
		return primary_text;
	}
	public String getSecondary() {
		return secondary_text;
	}
	public int getImage1() {
		return image1;
	}
	public int getImage2() {
		return image2;
	}
	public long getId1() {
		return id1;
	}
	public String getData() {
		return data;
	}
	public byte[] getBlob() {
		return blob;
	}
	public String getAdditionalText() {
		return additionalText;
	}
	public void setSecondary(String s) {
		secondary_text = s;
	}
	public void setPrimary(String s) {
		primary_text = s;
	}
	public void setImage1(int i) {
		image1 = i;
	}
	public void setImage2(int i) {
		image2 = i;
	}
	public void setId1(long id) {
		id1 = id;
	}
	public void setData(String d) {
		data = d;
	}
	/**
	 * Stores the array reference as given, so later changes to the caller's array show through
	 * getBlob.
	 */
	public void setBlob(byte[] b) {
		blob = b;
	}
	public void setAdditionalText(String s) {
		additionalText = s;
	}

}
