/*
 * Pairs a string with a list of any element type. Both fields are package-private and have no
 * getters.
 */
package com.talmevan.musicenglish.jsonhelpers;

import java.util.List;

public class StringAndList {
	String string;
	List<?> list;
	
	public StringAndList(String string, List<?> list) {
		this.string = string;
		this.list = list;
	}
}
