/*
 * Static helpers for the app: file copy and directory removal, video duration, dialogs and toasts,
 * contact emails, tag parsing and formatting, cache paths, server URLs, JSON parsing, keyboard
 * control, relative times and XML escaping. The Fact* accessors reach shared state through
 * AppDelegate.getInstance(), so the first of them to run also loads AppData. log, showToast,
 * showToastQA, logException and showDebugToast have empty bodies, so messages sent to them are
 * dropped. The temp cache path is stored in a static field and looked up again only while that
 * field is null.
 */
package com.quavoria.main;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.quavoria.main.cineplayer.LoopType;
import com.quavoria.main.coredata.AppData;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.utils.CineLocations;
import com.quavoria.utils.ExternalMediaException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.auth.AccessToken;

public class AppUtils {

	public static String TAG = "Quavoria";

	/**
	 * Target size in pixels; the fields are not final, so any code can reassign them.
	 */
	public static int FINAL_CINE_WIDTH = 360;
	public static int FINAL_CINE_HEIGHT = 480;

	/**
	 * Replaces destFile with a copy of sourceFile, moved as a single channel transfer of
	 * source.size() bytes; IOExceptions from opening or copying propagate after both channels are
	 * closed.
	 */
	public static Boolean copyFile(File sourceFile, File destFile)
			throws IOException {
		
		if (destFile.exists()) {
			destFile.delete();
		}

		// False only when the delete above failed; then nothing is copied and false is returned.
		if (!destFile.exists()) {
			destFile.createNewFile();

			FileChannel source = null;

			FileChannel destination = null;

			try {
				source = new FileInputStream(sourceFile).getChannel();
				destination = new FileOutputStream(destFile).getChannel();
				destination.transferFrom(source, 0, source.size());
			} finally {
				if (source != null) {
					source.close();
				}

				if (destination != null) {
					destination.close();
				}
			}
			return true;
		}
		return false;
	}

	public static long getLengthOfVideo(File video) {
		// Duration in milliseconds, 0 if it can't be read
		long duration = 0;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {

			// An unreadable file makes setDataSource throw IllegalArgumentException, which also
			// ends with 0 being returned.
			retriever.setDataSource(video.getPath());
			String time = retriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// A missing duration gives null and makes parseLong throw NumberFormatException, an
			// IllegalArgumentException, so 0 is returned.
			duration = Long.parseLong(time);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} finally {
			try {
				// Release runs on every path, and its own failures are ignored.
				retriever.release();
			} catch (Exception e) {}
		}
		return duration;
	}

	/**
	 * Any exception from dismiss, including a NullPointerException for a null dialog, gives false.
	 */
	public static boolean dismissDialog(Dialog dialog) {
		try {
			dialog.dismiss();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Deletes only the direct children; a non-empty subdirectory cannot be deleted, and the final
	 * delete of f then fails and returns false.
	 */
	public static boolean removeDirectory(File f) {
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				c.delete();
			}
		}
		return f.delete();
	}

	public static void log(String txt) {

	}

	public static void showToast(Context context, String txt, int duration) {

	}

	public static void showToast(Context context, String txt) {

	}

	public static void showToastQA(Context context, String txt) {

	}

	/**
	 * The resource lookup sits inside the try, so a missing string id is caught and passed to the
	 * empty logException.
	 */
	public static void showToastToUser(Context context, int stringId) {
		try {
			
			Toast.makeText(context, context.getResources().getString(stringId),Toast.LENGTH_SHORT).show();
			
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	public static void showToastToUser(Context context, String txt) {
		try {
			Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();

		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	public static void log(String TAG, String txt) {

	}

	/**
	 * Empty, so every helper here that reports through it silently drops its exceptions.
	 */
	public static void logException(Exception e) {

	}

	public static void setActionbarToCreationTheme(ActionBar actionBar,
			Resources res) {
		BitmapDrawable bg = new BitmapDrawable(res,
				BitmapFactory
						.decodeResource(res, R.drawable.tb_top_bar_dark));
		// Repeats the bitmap horizontally only; the vertical tile mode is left unset.
		bg.setTileModeX(Shader.TileMode.REPEAT);
		actionBar.setBackgroundDrawable(bg);
	}

	public static ProgressDialog getProgressDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage("Please wait...");
		dialog.setCancelable(false);

		return dialog;

	}

	public static ProgressDialog getDeterminateProgressDialog(Context context,
			int max) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(max);
		// Null formats hide the count and percentage labels, leaving only the bar.
		dialog.setProgressNumberFormat(null);
		dialog.setProgressPercentFormat(null);
		dialog.setMessage("Please wait...");
		dialog.setCancelable(false);

		return dialog;

	}

	/**
	 * Removes at most one entry: the first user whose objectId matches the current AppUser's.
	 */
	public static void stripCurrentUserFromList(List<AppUser> list) {

		if (list != null) {

			AppUser removeUser = null;

			for (AppUser user : list) {
				if (user.getObjectId().equals(AppUtils.FactAppUser().getObjectId())) {
					removeUser = user;
					break;
				}
			}

			if (removeUser != null) {
				list.remove(removeUser);
			}

		}

	}

	public static String getEmailAddresses(Context context) {

		try {

			StringBuilder builder = new StringBuilder();

			// Query only email addresses
			String[] projection = { ContactsContract.CommonDataKinds.Email.CONTACT_ID,
					ContactsContract.CommonDataKinds.Email.DATA, };

			Cursor cursor = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					projection, // Which columns to return
					null, // Which rows to return (all rows)
					null, // Selection arguments (none)
					"data4"); // Sort order

			while (cursor.moveToNext()) {

				String email = cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

				if (email == null || email.length() <= 0) {
					// skip entries without email addresses
					AppUtils.log("no email");
					continue;
				}

				if (builder.length() > 0) {
					builder.append(',');
				}
				builder.append(email);
			}
			cursor.close();

			return builder.toString();
		} catch (Exception e) {
			AppUtils.logException(e);
		}

		return "";
	}

	public static String getWebUrlRegex() {

		return ("(?i)(?:((?:https?://|www\\.)(?:[-a-z0-9]+\\.)*[-a-z0-9]+[^\\s]*)|(?:(?:[-a-z0-9]+\\.)(?:[-a-z0-9]+\\.)?(?:com|net|info|org|ca|edu|gov)(?:/[^.\\s]*)?))");
	}

	/**
	 * Collects screen name, bio and numeric id from the token and hands them, with the callback,
	 * to the current AppUser.
	 */
	public static void onTwitterAuthorized(AccessToken accessToken,
			AppUser.AuthorizeCallback callback) {

		AppUser appUser = AppUtils.FactAppUser();

		String username = "";
		String userBio = "";

		if (accessToken.getScreenName() != null) {
			username = accessToken.getScreenName();
		}

		try {
			// If getParameter returns null rather than throwing, userBio becomes null instead of
			// "".
			userBio = accessToken.getParameter("description");
		} catch (NullPointerException e) {
			// Bio doesnt exist
		}
		String twitterID = String.valueOf(accessToken.getUserId());
		appUser.didGetTwitterUserData(username, userBio, twitterID, callback);
	}

	/**
	 * Joins with commas and no spaces, e.g. ["a","b"] gives "a,b"; an empty list gives "".
	 */
	public static String FactTagsStringCommaSeparated(ArrayList<String> tags) {

		String commaSepTagsString = "";

		for (int i = 0; i < tags.size(); i++) {
			if (i != 0) {
				commaSepTagsString = commaSepTagsString.concat(",");
			}

			String tagString = tags.get(i);

			commaSepTagsString = commaSepTagsString.concat(tagString);
		}
		
		return commaSepTagsString;

	}

	/**
	 * A null map gives null, the same as a missing key.
	 */
	public static Object FactSafeObjectForKey(Map<String, Object> dict, String key) {

		Object val = null;

		if (dict != null) {
			val = dict.get(key);
		}

		return val;

	}
	
	/**
	 * Picks the original cinemagraph's objectId when there is an original context, otherwise the
	 * cinemagraph's own.
	 */
	public static void FactLikeCinemagraph(Cinemagraph cinemagraph) {
		
		String originalId = null;
		
		if (cinemagraph.originalCinemagraphContext != null) {
			originalId = cinemagraph.originalCinemagraphContext.objectId;
		} 
		else {
			originalId = cinemagraph.objectId;
		}
		
	}

	public static String FactStringValue(Integer number) {

		String numberString = null;

		if (number != null) {

			numberString = String.valueOf(number);
		}

		return numberString;

	}

	public static String FactDefaultUserName() {

		return "An Unknown User";
	}

	public static String FactFixUserName(String name) {

		return name;
	}
	
	public static AppData FactAppData() {

		return AppUtils.FactAppDelegate().appData;
	}

	public static AppDelegate FactAppDelegate() {

		return AppDelegate.getInstance();
	}

	/**
	 * Reverses the given list in place and returns that same list.
	 */
	public static java.util.List FactReverseArray(List list) {

		Collections.reverse(list);

		return list;
	}

	public static ArrayList<String> FactParseTags(String tagString) {

		// Normalize separators to commas and strip special characters
		String tmpTags[] = tagString.replaceAll("[,;]+", " ")
				.replaceAll("[\\s]+", " ").replaceAll("[/\"+=~|{}@#$%^&*!()+<>?;,:\\[\\]\\\\]+", "")
				.replaceAll(" ", ",").split(",");

		ArrayList<String> tags = new ArrayList<String>(tmpTags.length);

		for (String tag : tmpTags) {

			// Special characters are stripped after spaces are collapsed, so "a # b" becomes "a
			// b" and then "a,,b", whose empty piece is dropped here.
			if (tag.length() > 0) {
				tags.add(tag);
			}

		}

		return tags;

	}
	
	public static String FactDefaultCinemagraphName() {

		return "Cine";

	}

	/**
	 * Builds "#tag" words separated by spaces and stops at the first tag that would make the
	 * length reach charCount, so the result is always shorter than charCount. Example with
	 * ["cat","dog"] and 8: "#cat " has 5 characters, "#cat #dog" would have 9, so "#cat " is
	 * returned with its trailing space.
	 */
	public static String FactTagsStringWithHashes(ArrayList<String> tags, int charCount) {

		String tagsString = "";

		for (String tag : tags) {

			// Strip special characters users may have typed
			String newTag = tag.replaceAll("[/\"+=~|{}@#$%^&*!()+<>?;,:\\[\\]\\\\]+", "");

			String spacer = "";

			// No space after the last tag
			if (tags.indexOf(tag) != tags.size() - 1) {

				spacer = " ";

			}

			String newString = tagsString.concat("#" + newTag + spacer);

			if ( newString.length() >= charCount) {
				break;
			} else {
				tagsString = tagsString.concat("#" + newTag + spacer);
			}
			
		}

		return tagsString;
	}

	public static ArrayList<String> FactDefaultTags() {

		ArrayList<String> tags = new ArrayList<String>(2);

		tags.add("cinemagraph");
		tags.add("gif");

		return tags;

	}

	/**
	 * Unlike the other helpers this is an instance method, so it needs an AppUtils object.
	 */
	public InterfaceState FactUIState() {

		return AppUtils.FactAppDelegate().interfaceState;

	}
	
	/**
	 * Same character class that FactParseTags and FactTagsStringWithHashes strip inline.
	 */
	public static String FactSpecialCharsRegex() {
		
		return "[/\"+=~|{}@#$%^&*!()+<>?;,:\\[\\]\\\\]+";
		
	}

	/**
	 * Forward-backward playback counts 2n-1 frames, e.g. 5 bitmaps give 9; an empty list gives -1
	 * in that mode.
	 */
	public static int getTotalNumberOfFrames(ArrayList<Bitmap> bmps,
			LoopType loopType) {

		int totalFrames = bmps.size();

		if (loopType == LoopType.LOOP_FORWARD_BACKWARD) {
			totalFrames = (bmps.size() * 2) - 1;
		}

		return totalFrames;

	}

	public static void showDebugToast(final String toastTxt) {

	}

	public static AppUser FactAppUser() {

		return AppUtils.FactAppData().user;
	}

	/**
	 * Null when CineLocations returns no directory.
	 */
	public static String FactDocumentsPath() throws ExternalMediaException {

		String documentsPath = null;

		File documentsDirectory = CineLocations.getFinalVideoCacheDirectory();

		if (documentsDirectory != null) {
			documentsPath = documentsDirectory.getPath();
		}

		return (documentsPath);

	}

	/**
	 * Unlike FactDocumentsPath, this has no null check on the returned directory.
	 */
	public static String FactLibraryPath() throws ExternalMediaException {
		return CineLocations.getLibraryPath().getPath();
	}

	/**
	 * Null means the path has not been looked up yet or the last lookup failed.
	 */
	private static String kAppUtilsCachedTempPath = null;

	/**
	 * Catching Exception also covers ExternalMediaException, so a failed lookup leaves the cache
	 * null instead of throwing.
	 */
	public static void FactRecacheTempPath() throws ExternalMediaException {

		try {
			kAppUtilsCachedTempPath = CineLocations
					.getFeedVideoCacheDirectory().getPath();
		} catch (Exception e) {
			kAppUtilsCachedTempPath = null;
		}

	}

	public static String FactTempPath() throws ExternalMediaException {

		// While the cache is null, every call retries the lookup.
		if (kAppUtilsCachedTempPath == null) {
			FactRecacheTempPath();
		}

		return kAppUtilsCachedTempPath;

	}

	/**
	 * Creates the temp directory if it is missing; the result of mkdirs is not checked, and a null
	 * path is returned unchanged.
	 */
	public static String FactCachedCinemagramsPath() throws ExternalMediaException {
		
		String cachedCinemagramsPath = FactTempPath();

		if (cachedCinemagramsPath != null) {

			File cachedCinemagramsPathDirectory = new File(cachedCinemagramsPath);

			if (!cachedCinemagramsPathDirectory.exists()) {

				cachedCinemagramsPathDirectory.mkdirs();

			}

		} 
		
		return cachedCinemagramsPath;

	}
	
	public static String FactServerUrlForCallId(String callId) {

		// Base URL, then callId, then ".json"; no separator is added, so the base must end with
		// "/".
		return FactServerUrl() + callId + ".json";

	}

	public static String FactServerUrl() {

		// The base comes from the "quavoria.server" system property, with a built-in default.
		return System.getProperty("quavoria.server", "http://api.example/");

	}
	
	/**
	 * Null input or malformed JSON gives null; the parse error is only printed.
	 */
	public static JSONObject FactParseJSONString(String JSONString) {
		
		JSONObject jsonObj = null;
		
		if (JSONString != null) {
			
			try {
				
				jsonObj = new JSONObject(JSONString);
				
			} catch ( JSONException e ) {
				
				e.printStackTrace();
				
			}
			
			
		}
		
		return jsonObj;
		
	}
	
	public static void showKeyboard(Activity activity) {
		
		InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getWindow().getDecorView();
		// Toggles, so calling this while the keyboard is shown hides it.
		mgr.toggleSoftInputFromWindow(view.getWindowToken(), InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		
	}
	
	public static void hideKeyboard(Activity activity) {
		
		InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getWindow().getDecorView();
		mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
		
	}
	
	public static boolean isMainThread() {
		
		log("FACT", "CURRENT LOOPER " + Looper.myLooper() + "VS " + Looper.getMainLooper() + "BOOL " + (Looper.myLooper() == Looper.getMainLooper()) );
		
		return Looper.myLooper() == Looper.getMainLooper();
		
	}
	
	/**
	 * Describes elapsed time using only the largest non-zero unit; null input gives "null" and a
	 * future date gives "minus".
	 */
	public static String timeDelta2String(final Date inputDate) {
		
        if (inputDate == null) {
            return "null";
        }
      
        int timeZoneOffset = TimeZone.getDefault().getRawOffset();
        long tsEpochInput = inputDate.getTime();
      
        long tsEpochNow = System.currentTimeMillis();
        long dTimeMills = tsEpochNow - tsEpochInput;
        

        // A date in the future yields "minus"
        if (dTimeMills < 0) return "minus";

        StringBuilder dCaption = new StringBuilder();

        // Each unit is the whole elapsed time truncated, not a remainder: 90 minutes gives 0 days
        // and 1 hour, so "1 hour ago"; 36 hours gives "1 day ago"; under one second gives "0
        // seconds ago".
        int dDays =    (int) (dTimeMills / (24* 60* 60* 1000));
        int dHours =   (int) (dTimeMills / (1 * 60* 60* 1000));
        int dMinutes = (int) (dTimeMills / (1 * 60* 1000));
        int dSeconds = (int) (dTimeMills / 1000);
        //
        if (dDays > 0) {

        	dCaption.append(dDays).append( (dDays == 1 ?  " day " : " days "));

        } else if (dHours > 0) {

            dCaption.append(dHours).append( (dHours == 1 ?  " hour "    : " hours "  ));
        
        } else if (dMinutes > 0) {
        	
            dCaption.append(dMinutes).append( (dMinutes == 1 ? " minute " : " minutes " ));
        
        } else {
        	
            dCaption.append(dSeconds).append((dSeconds == 1 ? " second " : " seconds "));
        
        }
        //
        dCaption.append("ago");
        
		return dCaption.toString();
	}
	
	/**
	 * Returns the same instance when nothing needed escaping, otherwise a new string.
	 */
	public static String escapeXml(String str)
    {
        if (str == null)
            return null;

        StringBuilder result = new StringBuilder();
        boolean isProtected = false;

        for (int i = 0; i < str.length(); i++)
        {
            // Works per UTF-16 char, so a character outside the Basic Multilingual Plane becomes
            // two references, one for each surrogate.
            final char ch = str.charAt(i);

            // Codes below 32 and above 126, plus <, & and >, become numeric references; for
            // example 'é' becomes "&#233;". Quotes pass through unchanged.
            boolean controlCharacter = ch < 32;
            boolean unicodeButNotAscii = ch > 126;
            boolean specialCharsXML = ch == '<' || ch == '&' || ch == '>';

            if (specialCharsXML || unicodeButNotAscii || controlCharacter)
            {
                result.append("&#" + (int) ch + ";");

                isProtected = true;
            }
            else
            {
                result.append(ch);
            }
        }

        if (isProtected)
            return result.toString();
        else
            return str;
    }
	
}
