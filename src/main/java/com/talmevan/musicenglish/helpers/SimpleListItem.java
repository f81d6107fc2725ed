/*
 * A list row holding one text and a checked state. Both can be changed after construction through
 * the setters.
 */
package com.talmevan.musicenglish.helpers;

public class SimpleListItem {
		private String primary_text;
		private boolean checked;
		
		public SimpleListItem(String p, boolean l) {
			primary_text = p;
			checked = l;
		}
		public String getPrimary() {
			return primary_text;
		}
		public boolean isChecked() {
			return checked;
		}
		public void setChecked(boolean l) {
			checked = l;
		}
		public void setPrimary(String s) {
			primary_text = s;
		}

}
