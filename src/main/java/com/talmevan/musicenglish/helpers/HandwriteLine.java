/*
 * Records where one line of the lyrics text starts and how long it is, and tests whether a text
 * index falls within it.
 */
package com.talmevan.musicenglish.helpers;

public class HandwriteLine {
	private int beginIndex;
	private int length;

	public HandwriteLine(int beginIndex, int length) {
		this.beginIndex = beginIndex;
		this.length = length;
	}

	public int getBeginIndex() {
		return beginIndex;
	}

	public int getLength() {
		return length;
	}

	public boolean contains(int index) {
		// Both ends are inclusive. Begin 5 with length 3 covers indices 5 to 8, so the position
		// just after the last character still counts as inside.
		return index >= beginIndex && index <= beginIndex + length;
	}
}
