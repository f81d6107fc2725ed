/*
 * Bundles one BaseUser for the user together with an array of BaseUser buddies. The array is
 * stored as it was passed.
 */
package com.talmevan.musicenglish.jsonhelpers;

public class OnEnterResponse {
	private BaseUser[] buddies;
	private BaseUser user;
	
	public OnEnterResponse(BaseUser[] buddies, BaseUser user) {
		this.buddies = buddies;
		this.user = user;
	}
	
	public BaseUser[] getBuddies() {
		return buddies;
	}
	
	public BaseUser getUser() {
		return user;
	}
}
