/*
 * Callback carrying a member ID, which RegistMember re-posts through its Handler.
 */
package com.valrevex.members;

public interface OnRegistrationMemberListener {
	public void onRegistration(String netShopMemberId);
}
