/*
 * Loads, off the main thread, the visible device contacts that have an email address or phone
 * number, optionally narrowed by a search query. With a query, it first finds contacts whose email
 * or phone starts with the query, then selects contacts by name prefix, word prefix or those IDs.
 * Each selected contact then gets its first email and first phone. The result is cached in
 * mContacts, so a restart delivers it without reloading until the loader is reset.
 */
package com.quavoria.main.invite;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class InviteContactLoader extends AsyncTaskLoader<List<InviteContact>> {
   
   /**
    * Search prefix; null means no filter.
    */
   private String mQuery = null; 
   private List<InviteContact> mContacts;

   public InviteContactLoader(Context ctx, String query) {
      super(ctx);
      
      mQuery = query;
   }

   @Override
   public List<InviteContact> loadInBackground() {
      List<InviteContact> results = new ArrayList<InviteContact>();
      
      ContentResolver cr = getContext().getContentResolver();
      HashSet<String> matches = new HashSet<String>();
      
      Cursor pCur;
      // Only the first matching row of each lookup is read, so at most one contact ID comes from
      // emails and one from phones.
      if (mQuery != null) {
         pCur = cr.query(CommonDataKinds.Email.CONTENT_URI, null, String.format("%s like ?", CommonDataKinds.Email.DATA), new String[] { mQuery + "%" }, null);
         if (pCur.moveToNext()) {
            matches.add(pCur.getString(pCur.getColumnIndex(CommonDataKinds.Email.CONTACT_ID)));
         }
         pCur.close();
      }
      
      if (mQuery != null) {
         pCur = cr.query(CommonDataKinds.Phone.CONTENT_URI, null, String.format("%s like ?", CommonDataKinds.Phone.DATA), new String[] { mQuery + "%" }, null);
         if (pCur.moveToNext()) {
            matches.add(pCur.getString(pCur.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID)));
         }
         pCur.close();
      }      
      
      // Joins the IDs into a comma list for the IN clause; for example, {"12", "40"} becomes
      // "12,40".
      StringBuilder ids = new StringBuilder();
      for (String id : matches) {
         if (ids.length() > 0) {
            ids.append(',');
         }
         
         ids.append(id);
      }      
      
      String selection = String.format("%s = '1'", Contacts.IN_VISIBLE_GROUP);
      String[] args = null;
      // Two name patterns are used. For the query "Ann", "Ann%" matches "Anna Lee", and "% Ann%"
      // matches "Mary Ann", where the query starts a later word.
      if (mQuery != null) {
         selection += String.format("and (%1$s like ? or %1$s like ? or %2$s in (%3$s))",
               Contacts.DISPLAY_NAME,
               Contacts._ID,
               ids.toString());
         args = new String[] { mQuery + "%", "% " + mQuery + "%" };
      }
      
      // Sorts by display name using locale-aware collation.
      String sort = String.format("%s collate localized asc", Contacts.DISPLAY_NAME);
      
      Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, selection, args, sort);
   
      while (cursor.moveToNext()) {
         InviteContact contact = new InviteContact();
         contact.setId(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
         contact.setName(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
         contact.setPhotoUrl(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)));
      
         // The contact id is placed directly into the selection, and only the first email row is
         // kept.
         Cursor emails = cr.query(CommonDataKinds.Email.CONTENT_URI, null,
                                           String.format("%s = %s", CommonDataKinds.Email.CONTACT_ID, contact.getId()),
                                           null, null);
         if (emails.moveToNext()) {
            contact.setEmail(emails.getString(emails.getColumnIndex(CommonDataKinds.Email.DATA)));
         }
         emails.close();
      
         // The phone table is queried only when the contact reports a phone number.
         if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
            pCur = cr.query(CommonDataKinds.Phone.CONTENT_URI, null,           
                              String.format("%s = %s", CommonDataKinds.Phone.CONTACT_ID, contact.getId()),
                              null, null);
            if (pCur.moveToNext()) {
               contact.setPhone(pCur.getString(pCur.getColumnIndex(CommonDataKinds.Phone.DATA)));
            }
            pCur.close();
         }
      
         // Contacts with neither email nor phone are dropped, since the activity can only invite
         // through one of them.
         if (contact.getEmail() != null || contact.getPhone() != null) {
            results.add(contact);
         }
      }
      cursor.close();      
      
      return results;
   }
   
   @Override
   public void deliverResult(List<InviteContact> data) {
      if (isReset() && data != null) {
         onReleaseResources(data);
      }

      List<InviteContact> oldData = data;
      mContacts = data;

      if (isStarted()) {
         super.deliverResult(data);
      }

      if (oldData != null) {
         onReleaseResources(oldData);
      }
   }
   
   @Override
   protected void onStartLoading() {
      if (mContacts != null) {
         deliverResult(mContacts);
      }
      
      if (mContacts == null) {
         forceLoad();
      }
   }
   
   @Override
   protected void onStopLoading() {
      cancelLoad();
   }
   
   @Override
   public void onCanceled(List<InviteContact> data) {
      super.onCanceled(data);

      onReleaseResources(data);
   }
   
   @Override
   protected void onReset() {
      super.onReset();

      onStopLoading();

      if (mContacts != null) {
         onReleaseResources(mContacts);
         mContacts = null;
      }
   }
   
   /**
    * Has no body, because the list holds no cursor or other resource, so the release calls in
    * deliverResult, onCanceled and onReset do nothing.
    */
   protected void onReleaseResources(List<InviteContact> data) {
   }
}
