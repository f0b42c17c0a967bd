/*
 * Reads the device address book into FriendData records keyed by contact display name. Two cursor
 * passes build maps from display name to a set of cleaned values: one over phone rows, one over
 * email rows in visible groups. getFriendInfo joins the names from both maps and splits each name
 * into first and last name. Each step catches its own exceptions and returns what it has gathered
 * so far, so callers may get a partial result but no error.
 */
package com.quavoria.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class AddressBookUtils
{
	private static void log(String msg)
    {
    }
    
	private static void logException(Exception e)
    {
    }
	
    // builds one FriendData per contact name that has at least one phone number or email
	public static HashSet<FriendData> getFriendInfo(Context context)
    {
		HashSet<FriendData> friends = new HashSet<FriendData>();
		try 
		{
            	// Contacts are matched only by display name, so two entries with the same name
            	// merge into one friend with the union of their numbers and emails.
            	HashMap<String, HashSet<String>> userPhoneNumbers = getContactPhoneNumbers(context);
				HashMap<String, HashSet<String>> userEmails = getContactEmails(context);
				HashSet<String> userNames = new HashSet<String>();
				userNames.addAll(userPhoneNumbers.keySet());
				userNames.addAll(userEmails.keySet());
				for (String userName : userNames)
				{
					HashSet<String> emailAddressesList = userEmails.get(userName);
					HashSet<String> phoneNumberList = userPhoneNumbers.get(userName); 
	
					if (emailAddressesList == null) emailAddressesList = new HashSet<String>(); 
					if (phoneNumberList == null) phoneNumberList = new HashSet<String>();
					// Both maps only store non-empty sets under non-empty names, so every name
					// from either map passes this check.
					if (emailAddressesList.size() > 0 || phoneNumberList.size() > 0)
					{
						FriendData friend = new FriendData();
						friend.setEmails(new ArrayList<String>(emailAddressesList));
						friend.setPhoneNumbers(new ArrayList<String>(phoneNumberList));
						// Splitting on whitespace runs turns "Ana Maria de Souza" into first name
						// "Ana" and last name "Maria de Souza", with inner spaces collapsed to
						// one. Leading whitespace yields an empty first token, so " Ana" gives an
						// empty first name and last name "Ana".
						String[] namesStrings = userName.split("\\s+");
						if (namesStrings.length > 0)
							friend.setFirstName(namesStrings[0]);
						if (namesStrings.length > 1)
						{
							String lastName = namesStrings[1];
							for (int i = 2; i < namesStrings.length; i++)
								lastName = lastName + " " + namesStrings[i];
							friend.setLastName(lastName);
						}
						friends.add(friend);
					}				
				}
			log(friends.size() + "");
			return friends;
		} catch (Exception e) {
			logException(e);
		}
		return friends;
    } 
	
	private static HashMap<String, HashSet<String>> getContactPhoneNumbers(Context context)
	{
	    HashMap<String, HashSet<String>> userPhoneNumbers = new HashMap<String, HashSet<String>>();  
    	try
    	{ 
            String [] FIELDS =  {
                    Phone.DISPLAY_NAME,
                    Phone.NUMBER
               };
            Cursor cursor;
            Uri phoneUriContacts = Phone.CONTENT_URI;

            String SELECTION = null;
            try {
                // An IllegalArgumentException from the provider returns an empty map. Any other
                // exception falls to the outer catch, which returns the map as filled so far.
                cursor = context.getContentResolver().query(phoneUriContacts, FIELDS, SELECTION, null, null);
            } catch (IllegalArgumentException e) {
            	logException(e);
                return userPhoneNumbers;
            }
            int nameIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);
            int phoneNumberIndex = cursor.getColumnIndex(Phone.NUMBER);
	            
            while (cursor.moveToNext ()) 
            {
            	String name = cursor.getString(nameIndex);
            	if (name == null || name.length() == 0)
            	{
            		log("");
            		continue;
            	}
            	String number = cursor.getString(phoneNumberIndex);
            	HashSet<String> phoneNumbersListForUser = new HashSet<String>();
            	if (number != null)
            		number = number.replaceAll("[^\\d|\\+]", "");
            	// Values of four characters or fewer after stripping are discarded, e.g. "12-34"
            	// becomes "1234" and is dropped.
            	if (number != null && number.length() > 4)	
            		phoneNumbersListForUser.add(number);
            	if (phoneNumbersListForUser.size() > 0)
            	{
	            	// A name that appears on several rows keeps a single set, so repeated numbers
	            	// collapse into one entry.
	            	HashSet<String> uniqueNumbersSet = userPhoneNumbers.get(name);
	            	if (uniqueNumbersSet == null)
	            		userPhoneNumbers.put(name, phoneNumbersListForUser);
	            	else
	            		uniqueNumbersSet.addAll(phoneNumbersListForUser);            	
            	}
            }
            cursor.close();
            return userPhoneNumbers; 
    	}
    	catch(Exception e)
    	{
    		logException(e);
    	}
    	return userPhoneNumbers;
	}
	private static HashMap<String, HashSet<String>> getContactEmails(Context context)
	{
	    HashMap<String, HashSet<String>> userEmails = new HashMap<String, HashSet<String>>();  
    	try
    	{ 
            String [] FIELDS =  {
                    Contacts.DISPLAY_NAME,
                    Email.DATA
               };
            Cursor cursor;
            Uri emailUriContacts = Email.CONTENT_URI;
  
            // Unlike the phone query, this limits emails to contacts in a visible group.
            String SELECTION = Contacts.IN_VISIBLE_GROUP + " = '" + ("1") + "'";
            try {
                cursor = context.getContentResolver().query(emailUriContacts, FIELDS, SELECTION, null, null);
            } catch (IllegalArgumentException e) {
            	logException(e);
                return userEmails;
            }
            int nameIndex = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
            int emailIndex = cursor.getColumnIndex(Email.DATA);
	            
            while (cursor.moveToNext ()) 
            {
            	String name = cursor.getString(nameIndex);
            	if (name == null || name.length() == 0)
            	{
            		continue;
            	}
            	String email = cursor.getString(emailIndex);
            	HashSet<String> emailsForUser = new HashSet<String>(); 
            	// Emails are stored as read, with no trimming or lower-casing, so copies that
            	// differ only in case count as distinct.
            	if (email != null && email.length() > 0)	
            		emailsForUser.add(email);
            	if (emailsForUser.size() > 0)
            	{
	            	HashSet<String> uniqueEmailsSet = userEmails.get(name);
	            	if (uniqueEmailsSet == null)
	            		userEmails.put(name, emailsForUser);
	            	else
	            		uniqueEmailsSet.addAll(emailsForUser);            	
            	}
            }
            cursor.close();
            return userEmails; 
    	}
    	catch(Exception e)
    	{
    		logException(e);
    	}
    	return userEmails; 
	}
}
