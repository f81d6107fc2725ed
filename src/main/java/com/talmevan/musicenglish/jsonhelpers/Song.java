/*
 * A song entry: an artist-and-title text, two language strings and a joint flag. The fields are
 * package-private, so code in this package can also read them directly.
 */
package com.talmevan.musicenglish.jsonhelpers;

public class Song {
	String artistTitle;
	String language1;
	String language2;
	boolean joint;
	
	public Song(String artistTitle, String language1, String language2, boolean joint) {
		this.artistTitle = artistTitle;
		this.language1 = language1;
		this.language2 = language2;
		this.joint = joint;
	}
	
	public String getArtistTitle () {
		return artistTitle;
	}
	
	public String getLanguage1() {
		return language1;
	}
	
	public String getLanguage2() {
		return language2;
	}
	
	public boolean getJoint() {
		return joint;
	}
}
