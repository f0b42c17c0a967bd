/*
 * Lists device contacts that have an email address or phone number, filtered by the search field,
 * and sends them a templated invitation. A loader refills the adapter whenever the query text
 * changes. Tapping a row reads the contact's phone and email from the row's tags and opens an SMS
 * or email chooser. Each return from that chooser is counted per channel, and the totals go to the
 * analytics wrapper when the user leaves by the back button or the home arrow.
 */
package com.quavoria.main.invite;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleSearchView;

import com.quavoria.main.AppUtils;
import com.quavoria.main.CineActivity;
import com.quavoria.main.QuavoriaApplication;
import com.quavoria.main.R;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.utils.CineLocations;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class InviteActivity extends CineActivity {
   
   /**
    * Request codes for startActivityForResult; onActivityResult uses them to tell SMS returns from
    * email returns.
    */
   public static final int INVITE_SMS = 5201;
   public static final int INVITE_EMAIL = 5202;
   
   private InviteContactAdapter mAdapter;
   private SimpleSearchView     mSearchField;
   private String               mCurFilter;
   
   private int emailInvitedFriends = 0;
   private int smsInvitedFriends = 0;
   
   /**
    * onCreateLoader reads mCurFilter when the loader is created, so the loader built after
    * restartLoader uses the latest query. The progress spinner stays visible while a load runs.
    */
   private final LoaderManager.LoaderCallbacks<List<InviteContact>> mCallbacks = new LoaderManager.LoaderCallbacks<List<InviteContact>>() {
      
      @Override
      public Loader<List<InviteContact>> onCreateLoader(int id, Bundle args) {
         setProgressBarIndeterminateVisibility(true);
         return new InviteContactLoader(InviteActivity.this, mCurFilter);
      }
      
      @Override
      public void onLoadFinished(Loader<List<InviteContact>> loader, List<InviteContact> data) {
         setProgressBarIndeterminateVisibility(false);
         mAdapter.clear();
         // Replaces the list contents with the new result rather than appending to it.
         mAdapter.addAll(data);
      }
      
      @Override
      public void onLoaderReset(Loader<List<InviteContact>> loader) {
         setProgressBarIndeterminateVisibility(false);
         mAdapter.clear();
      }

   };
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      // requestWindowFeature has to run before setContentView.
      requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
      
      setContentView(R.layout.invite);
      
      getActionBar().setDisplayHomeAsUpEnabled(true);
      
      mSearchField = (SimpleSearchView) findViewById(R.id.invite_search);
      mSearchField.setOnQueryTextListener(new SimpleSearchView.OnQueryTextListener() {
         
         @Override
         public boolean onQueryTextSubmit(String query) {
            return false;
         }
         
         @Override
         public boolean onQueryTextChange(String newText) {
            // Empty text becomes null, which the loader treats as no filter, so every visible
            // contact is listed. restartLoader drops the running load and starts one for the new
            // filter.
            mCurFilter = !TextUtils.isEmpty(newText) ? newText : null;
            getLoaderManager().restartLoader(0, null, mCallbacks);
            return true;
         }
      });
      
      mAdapter = new InviteContactAdapter(this, new ArrayList<InviteContact>());
      ListView listView = (ListView) findViewById(android.R.id.list);
      listView.setAdapter(mAdapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         
         @Override
         public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            try {
               // Phone and email come from tags the adapter sets on each row. invite uses SMS
               // whenever a phone is present. If the template cannot be read, the tap sends
               // nothing.
               invite((String)view.getTag(R.id.invite_contact_phone), (String)view.getTag(R.id.invite_contact_email));
            } catch (IOException e) {               
            }
         }
      });
      
      getLoaderManager().initLoader(0, null, mCallbacks);
   }

   @Override
   protected void onPause() {
      super.onPause();
      
      CineLocations.pauseImageCache();
   }

   @Override
   protected void onResume() {
      super.onResume();
      
      // The image cache follows the activity's pause and resume; the adapter loads thumbnails only
      // while a cache is present.
      CineLocations.resumeImageCache(this);
   }   
   
   @Override
   public void finish() {
      super.finish();
      
      overridePendingTransition(0, R.anim.exit_to_bottom);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      
      // Counts every return for these request codes, whatever resultCode says, so a chooser closed
      // without sending is counted as well.
      switch (requestCode) {
         case INVITE_SMS:
            smsInvitedFriends++;
            break;
            
         case INVITE_EMAIL:
            emailInvitedFriends++;
            break;
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();

      // Tracks only when at least one chooser returned. For example, 2 SMS returns and 1 email
      // return report (2, 1, 3).
      if (emailInvitedFriends + smsInvitedFriends > 0) {
         QuavoriaApplication.getMixPanelWrapper().trackInvitedFriendsEvent(smsInvitedFriends, emailInvitedFriends, smsInvitedFriends + emailInvitedFriends);
      }
   }
   
   /**
    * Reads the SMS template when phone is non-null, otherwise the email template, and fills the
    * two placeholders with the current user's object id and name. readLine drops line breaks, so
    * template lines are joined directly: "Hi" and "join me" become "Hijoin me". The email body
    * goes through Html.fromHtml, so the template's markup becomes styled text.
    */
   private void invite(String phone, String email) throws IOException {
      AppUser user = AppUtils.FactAppUser();
      
      StringBuilder sb = new StringBuilder();
      int rawId = phone != null ? R.raw.invite_sms_template : R.raw.invite_email_template;
      
      BufferedReader br = new BufferedReader(new InputStreamReader(getResources().openRawResource(rawId)));
      String line;
      while ((line = br.readLine()) != null) {
         sb.append(line.replace("_USER_ID_VAR_", user.getObjectId()).replace("_USER_NAME_VAR_", user.getName()));
      }
      br.close();
      
      Intent intent = new Intent();
      int type;
      if (phone != null) {
         type = INVITE_SMS;
         intent.setAction(Intent.ACTION_VIEW);
         intent.setData(Uri.parse("sms:" + phone));
         intent.putExtra("sms_body", sb.toString());
      } else {
         type = INVITE_EMAIL;
         
         intent.setAction(Intent.ACTION_SEND);
         intent.setType("text/html");
         intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
         intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_email_subject));
         intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sb.toString()));
      }
      
      // The request code given with the chooser decides which counter onActivityResult increments.
      startActivityForResult(Intent.createChooser(intent, getString(R.string.invite_chooser)), type);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result;
      
      switch(item.getItemId()) {
         case android.R.id.home:
            // Home goes through onBackPressed, so the invite totals are reported on this path too.
            onBackPressed();
            
            
            result = true;
            break;
            
         default:
            result = super.onOptionsItemSelected(item);
      }
      
      return result;
   }
}
