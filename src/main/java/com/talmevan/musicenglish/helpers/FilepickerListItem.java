/*
 * Holds one file picker entry, made of a name, an image resource id and a path, and orders entries
 * by name without regard to case.
 */
package com.talmevan.musicenglish.helpers;

public class FilepickerListItem implements Comparable<FilepickerListItem>{
	private String name;
	private int image;
	private String path;
	public FilepickerListItem(String n,int i,String p) {
		name = n;
		image = i;
		path = p;
	}
	public String getName() {
		return name;
	}
	public int getImage() {
		return image;
	}
	public String getPath() {
		return path;
	}
	/**
	 * Compares the lowercased names, so "b.txt" sorts after "A.mp3". A null name on this item
	 * throws IllegalArgumentException.
	 */
	public int compareTo(FilepickerListItem o) {
		if(this.name != null)
			return this.name.toLowerCase().compareTo(o.getName().toLowerCase()); 
		else 
			throw new IllegalArgumentException();
	}
}
