package com.quavoria.utils;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * One address-book contact as sent to the server by addFriends: names plus its emails and phone
 * numbers. Equal contents make equal friends, so a HashSet holds each contact once.
 */
public class FriendData {

	@Expose private String firstName;
	@Expose private String lastName;
	@Expose private List<String> emails;
	@Expose private List<String> phoneNumbers;

	public FriendData() {
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setEmails(List<String> emails) {
		this.emails = emails;
	}

	public void setPhoneNumbers(List<String> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	/**
	 * All four fields must match, with the lists compared in order, so the same emails in another
	 * order make a different friend. Keep this in step with hashCode.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof FriendData)) return false;
		FriendData other = (FriendData) o;
		return same(firstName, other.firstName) && same(lastName, other.lastName)
				&& same(emails, other.emails) && same(phoneNumbers, other.phoneNumbers);
	}

	@Override
	public int hashCode() {
		// Null fields hash as 0, matching same(), which treats two nulls as equal. Changing a
		// field through a setter after the friend is in a HashSet loses it there.
		int result = firstName != null ? firstName.hashCode() : 0;
		result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
		result = 31 * result + (emails != null ? emails.hashCode() : 0);
		result = 31 * result + (phoneNumbers != null ? phoneNumbers.hashCode() : 0);
		return result;
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
