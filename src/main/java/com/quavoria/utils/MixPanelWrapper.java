/*
 * Sends the app's analytics to a Mixpanel client and registers super properties, which the library
 * attaches to later events. setupSuperProperties gathers data from AppUtils' current user and app
 * data: social sign-ins, push settings, counts, account age, a friends/creations segment and a
 * recent-activity label. Each track method sends one named event, mostly with a JSONObject of
 * properties. trackCreation, trackLike, trackRepost and trackComment also store the current time
 * in AppData, and setupSuperProperties later reads those times to pick creator, engager or
 * consumer. The track calls themselves sit in try blocks that swallow or log exceptions.
 */
package com.quavoria.utils;

import android.os.Build;

import com.quavoria.main.AppUtils;
import com.quavoria.main.QuavoriaApplication;
import com.quavoria.main.PushSettings;
import com.quavoria.main.SharingOptions;
import com.quavoria.main.cineplayer.LoopType;
import com.quavoria.main.coredata.AppData;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.filters.FilterType;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MixPanelWrapper
{
	/**
	 * Client that every event and super property goes through, set once by the constructor; only
	 * enableLog checks it for null, and elsewhere the resulting exception lands in the surrounding
	 * catch.
	 */
	MixpanelAPI mMixpanelAPI;

	public MixPanelWrapper(MixpanelAPI mixpanelAPI)
	{
		mMixpanelAPI = mixpanelAPI;
	}
	
	public void enableLog()
	{
		if(mMixpanelAPI != null)
		{
			mMixpanelAPI.logPosts();
		}
	}

	public void setupSuperProperties()
	{
		final AppUser user = AppUtils.FactAppUser();
		final AppData appData = AppUtils.FactAppData();
		// The account-age and segment groups below have their own catch blocks, so a failure there
		// still lets the version and device keys and the final register call run.
		JSONObject superProps = new JSONObject();

		try 
		{
			// putOpt leaves a key out when its value is null, where put would throw on a null key
			// but store a null value differently.
			superProps.putOpt("TumblrUser", user.isAuthorizedWithTumblr());
			superProps.putOpt("TwitterUser", user.isAuthorizedWithTwitter());
			superProps.putOpt("FacebookUser", user.isAuthorizedWithFacebookRead());
			superProps.putOpt("FacebookUserPost", user.isAuthorizedWithFacebookPost());
			
			PushSettings pushSettings = AppUtils.FactAppData().getPushSettings();
			
			// With no push settings stored, the five notification keys are left out rather than
			// sent as false.
			if(pushSettings != null)
			{
				superProps.putOpt("likesNotificationsEnabled", pushSettings.isLikesEnabled());
				superProps.putOpt("repostsNotificationsEnabled", pushSettings.isRepostsEnabled());
				superProps.putOpt("creationsNotificationsEnabled", pushSettings.isCreationsEnabled());
				superProps.putOpt("followsNotificationsEnabled", pushSettings.isFollowsEnabled());
				superProps.putOpt("commentsNotificationsEnabled", pushSettings.isCommentsEnabled());
			}

			// Counts are only sent once the user has an object id, so a user without one registers
			// none of these five keys.
			if(user.getObjectId() != null)
			{
				superProps.putOpt("UserId", user.getObjectId());
				superProps.putOpt("followersCount", user.getFollowersCount());
				superProps.putOpt("friendsCount", user.getFriendsCount());
				superProps.putOpt("publicCreationsCount", user.getPublicCreationsCount());
				superProps.putOpt("allCreationsCount", user.getAllCreationsCount());
			}
			
			try 
			{
				// Compute how long the user has been using Quavoria, in days, weeks and months.
				if(AppUtils.FactAppUser().getCreatedAtString() != null)
				{
					String createdAtStr = AppUtils.FactAppUser().getCreatedAtString();
		
					// Z expects a numeric offset such as +0000; a string in any other shape throws
					// ParseException, which is printed and leaves createdAt null, so no age keys
					// are sent.
					SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
					
					Date createdAt = null;
					
					try{
						createdAt = isoDate.parse(createdAtStr);
					}
					catch(ParseException e){
						e.printStackTrace();
					}
		
					if(createdAt != null)
					{
						// Example: an account created 10 days ago gives differenceMs 864,000,000,
						// differenceSeconds 864,000, daysActive 10.0, weeksActive about 1.43,
						// monthsActive about 0.33 and isNewUser false. A creation time later than
						// now gives negative values and isNewUser true.
						long differenceMs = (System.currentTimeMillis() - createdAt.getTime());
						long differenceSeconds = differenceMs / 1000;
		
						float daysActive = differenceSeconds / 86400.0f;
						float weeksActive = daysActive / 7.0f;
						// Months are taken as a flat 30 days, so the value drifts slightly from
						// calendar months.
						float monthsActive = daysActive / 30.0f;
		
						superProps.putOpt("isNewUser", daysActive < 7.0f);
						
						superProps.putOpt("daysActive", daysActive);
						superProps.putOpt("weeksActive", weeksActive);
						superProps.putOpt("monthsActive", monthsActive);
					}
				}
			}
			catch (Exception e) {
				if(e != null){
					AppUtils.log(e.getMessage());
				}
			}
			

			try
			{
				// Segment and behaviour properties are only computed for users signed in with
				// Quavoria; startInCaptureExperiment below is sent either way.
				if(AppUtils.FactAppUser() != null && AppUtils.FactAppUser().isAuthorizedWithQuavoria())
				{
					// User is belongs to one of the following segments:
					// Newbie: Has made some friends in the app but has not created yet
					// Initiated: Has made some friends in the app and has created
					// Spy: Has not made any friends but has created a Quavoria
					// Alone: Has not made any friends or created any Cinemagrams

					String user_type;
					// The segment uses the friends count and public creations only; private
					// creations do not move a user out of newbie or alone.
					boolean hasFriends = AppUtils.FactAppUser().getFriendsCount() > 0;
					boolean hasCreation = AppUtils.FactAppUser().getPublicCreationsCount() > 0;
					
					if(hasFriends)
					{
						if(hasCreation)
							user_type =  "initiated";
						else
							user_type = "newbie";
					}
					else
					{
						if(hasCreation)
							user_type = "spy";
						else
							user_type = "alone";
					}
					superProps.putOpt("user_type", user_type);
					
					// Now, if they are a creator, engager or consumer. Use this logic:
					// Creator: Has made a creation in the past week
					// Engager: Has not made a creation in the past week but has liked, reposted, or commented in the past week
					// Consumer: Has not made a creation, liked, reposted, or commented in the past week.

					String user_behaviour;

					long now = System.currentTimeMillis();

					// Any stored creation time more than seven days before now, including one
					// never set, counts as no creation in the last week.
					boolean hasMadeCreationInLastWeek = !isMoreThanWeekSince(now, AppUtils.FactAppData().getTimeOfLastCreation());
					
					if(hasMadeCreationInLastWeek)
						user_behaviour = "creator";
					else
					{
						// See if they engaged in the past week
						
						boolean hasEngagedInLastWeek = !(isMoreThanWeekSince(now, appData.getTimeOfLastLike())
									&& isMoreThanWeekSince(now, appData.getTimeOfLastRepost())
									&& isMoreThanWeekSince(now, AppUtils.FactAppData().getTimeOfLastComment()));
						
						if(hasEngagedInLastWeek)
							user_behaviour = "engager";
						else
							user_behaviour = "consumer";
					}
					
					superProps.putOpt("user_behaviour", user_behaviour);
				}
				
				// Sent for every user, but inside the same try, so an exception in the segment
				// code above skips this key too.
				superProps.putOpt("startInCaptureExperiment", appData.isStartInCapture());
				
			}
			catch(Exception e)
			{
				AppUtils.logException(e);
			}
			
			// Reached after both inner try blocks, so version and device keys are added even when
			// age or segment data failed.
			superProps.putOpt("appVersion", QuavoriaApplication.getVersionName());
			superProps.putOpt("Platform", "Android");

			// More information about the user's current device

			superProps.putOpt("Model", Build.MODEL);
			superProps.putOpt("Host", Build.HOST);
			
			
		} 
		catch(JSONException e ) 
		{
			AppUtils.logException(e);
		}
		
		try
		{
			// Registers whatever keys were gathered, even a partial set if an earlier step threw.
			mMixpanelAPI.registerSuperProperties(superProps);
		}
		catch(Exception e)
		{
			AppUtils.logException(e);
		}
	}
	
	/**
	 * Converts the millisecond gap to fractional days in float. Example: a gap of 691,200,000 ms
	 * is 8.0 days and returns true; exactly 604,800,000 ms is 7.0 and returns false, since the
	 * test is strictly greater. A target later than now gives a negative gap and false.
	 */
	private boolean isMoreThanWeekSince(long now, long target)
	{
		long difference = now - target;
		float differenceInSeconds = difference / 1000.0f;
		float differenceInDays = differenceInSeconds / 86400.0f;
		
		return differenceInDays > 7.0f;
	}

	public void sessionStarted()
	{
		try
		{
			JSONObject props = new JSONObject();
			
			// Push settings may be absent; the notification flag is then left out.
			PushSettings pushSettings = AppUtils.FactAppData().getPushSettings();
			
			// Push settings may be missing; the flag is then left out and the event is still sent
			// with an empty property set.
			if(pushSettings != null)
				props.put("anyNotificationEnabled", pushSettings.areAnyEnabled());
					
			mMixpanelAPI.track("SessionStarted", props);
		}
		catch (Exception ex) { }
	}
	
	// ***************************************** QUAVORIA SPECIFIC EVENTS *****************************************

	public void trackCreation(LoopType loopType, FilterType filterType, boolean oneDrawMask, boolean speedWasAdjusted, boolean addedSound, boolean isLandscape, int gifClipCount, float cineDuration, SharingOptions sharingOptions)
	{
		try
		{
			// Stamped before the loop type is checked, so the creation time is stored even when an
			// unhandled loop type makes the method return without sending an event.
			AppUtils.FactAppData().setTimeOfLastCreation(System.currentTimeMillis());
		} 
		catch (Exception e) 
		{ 
			AppUtils.logException(e); 
		}
		
		
		// loopType	[values: forward, reverse, loop]

		String loopTypeName = "reverse";

		// A null loopType makes this switch throw to the caller, since it is outside any try.
		switch (loopType)
		{
			case LOOP_FORWARD:
				loopTypeName = "forward";
				break;
			case LOOP_BACKWARD:
				loopTypeName = "reverse";
				break;
			case LOOP_FORWARD_BACKWARD:
				loopTypeName = "loop";
				break;
			default:
				return;
		}

		// hasEffects is false only for an unmasked, unadjusted RAW forward loop

		boolean hasEffects = true;

		// Example: RAW filter, forward loop, no mask and no speed change gives false; changing any
		// one of these four, or looping backward, gives true. Sound and clip count do not count as
		// effects.
		if (!oneDrawMask && !speedWasAdjusted && filterType == FilterType.RAW && loopType == LoopType.LOOP_FORWARD)
		{
			hasEffects = false;
		}

		try
		{
			// One clip or zero gives false; only two or more count as multiple.
			boolean hasMultipleClips = gifClipCount > 1;
			
			JSONObject props = new JSONObject();
			
			props.put("loopType", loopTypeName);
			props.put("hasEffects", hasEffects);
			props.put("hasSound", addedSound);
			props.put("isLandscape", isLandscape);
			props.put("clipCount", gifClipCount);
			props.put("hasMultipleClips", hasMultipleClips);
			props.put("cineDuration", cineDuration);
			props.put("sharingOnFacebook", sharingOptions.sharingOnFacebook);
			props.put("sharingOnTwitter", sharingOptions.sharingOnTwitter);
			props.put("sharingOnTumblr", sharingOptions.sharingOnTumblr);
			// True when at least one of the three networks is selected.
			props.put("sharingOnSomeNetwork", sharingOptions.sharingOnFacebook || sharingOptions.sharingOnTumblr || sharingOptions.sharingOnTwitter);	
			
			mMixpanelAPI.track("Create", props);
		}
		catch (Exception ex) { }
	}

	public void trackDidShowContinuousFindFriends()
	{
		try
		{
			// Sent with null properties, so only the event name and the registered super
			// properties go out.
			mMixpanelAPI.track("DidShowContinuousFindFriends", null);
		}
		catch (Exception ex) { }
	}

	public void trackFollow()
	{
		try
		{
			mMixpanelAPI.track("Follow", null);
		}
		catch (Exception ex) { }
	}

	public void trackRepost()
	{
		try
		{
			// This time feeds the engager check in setupSuperProperties, which only sees it the
			// next time super properties are rebuilt.
			AppUtils.FactAppData().setTimeOfLastRepost(System.currentTimeMillis());
			
			mMixpanelAPI.track("Repost", null);
		}
		catch (Exception ex) { }
	}

	public void trackLike()
	{
		try
		{
			// Stored for the same engager check as reposts and comments.
			AppUtils.FactAppData().setTimeOfLastLike(System.currentTimeMillis());
			
			mMixpanelAPI.track("Like", null);
		}
		catch (Exception ex) { }
	}

	public void trackComment()
	{
		try
		{
			AppUtils.FactAppData().setTimeOfLastComment(System.currentTimeMillis());
			
			mMixpanelAPI.track("Comment", null);
		}
		catch (Exception ex) { }
	}

	public void trackShare()
	{
		try
		{
			mMixpanelAPI.track("Share", null);
		}
		catch (Exception ex) { }
	}

	public void trackShareGif() {
		try {
			mMixpanelAPI.track("ShareGif", null);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Only SUCCESS and FAILURE are reported here; SKIP reaches the default and sends nothing.
	 */
	public void trackSettingsFoundFriendsEvent(FindFriendsEventType eventType, FriendsSource friendsSource, int numFriendsFound, int numFriendsFollowed, boolean followedAll)
	{
		String eventTypeName;

		switch (eventType)
		{
			case SUCCESS:
				eventTypeName = "Success";
				break;
			case FAILURE:
				eventTypeName = "Failure";
				break;
			default:
				return;
		}
		
		trackFindFriends("SettingsFoundFriendsEvent", eventTypeName, friendsSource, numFriendsFound, numFriendsFollowed, followedAll);
	}
	
	/**
	 * Unlike the settings flow, onboarding also reports SKIP.
	 */
	public void trackFindFriendsOnboarding(FindFriendsEventType eventType, FriendsSource friendsSource, int numFriendsFound, int numFriendsFollowed, boolean followedAll)
	{
		String eventTypeName;

		switch (eventType)
		{
			case SUCCESS:
				eventTypeName = "Success";
				break;
			case FAILURE:
				eventTypeName = "Failure";
				break;
			case SKIP:
				eventTypeName = "Skip";
				break;
			default:
				return;
		}

		
		trackFindFriends("OnboardFoundFriendsEvent", eventTypeName, friendsSource, numFriendsFound, numFriendsFollowed, followedAll);
	}
	
	/**
	 * Shared by the settings and onboarding events; the source is mapped to a label first, and an
	 * unmapped source returns without tracking.
	 */
	private void trackFindFriends(String event, String eventType, FriendsSource friendsSource, int numFriendsFound, int numFriendsFollowed, boolean followedAll)
	{
		String friendsSourceName;

		switch (friendsSource)
		{
			case CONTACTS:
				friendsSourceName = "Contacts";
				break;
			case FACEBOOK:
				friendsSourceName = "Facebook";
				break;
			case TWITTER:
				friendsSourceName = "Twitter";
				break;
			default:
				return;
		}
		
		try
		{
			JSONObject props = new JSONObject();
			
			props.put("eventType", eventType);
			props.put("sourceNetwork", friendsSourceName);
			props.put("numFriendsFound", numFriendsFound);
			props.put("numFriendsFollowed", numFriendsFollowed);
			props.put("followedAll", followedAll);			
	
			mMixpanelAPI.track(event, props);
		}
		catch (Exception ex) { }
	}
	

	public void trackContinuousFindFriendsSuccess(int numFriendsFound, int numFriendsFollowed, boolean followedAll)
	{
		final String eventType = "Success";
		
		try
		{
			JSONObject props = new JSONObject();
			
			props.put("eventType", eventType);
			props.put("numFriendsFound", numFriendsFound);
			props.put("numFriendsFollowed", numFriendsFollowed);
			props.put("followedAll", followedAll);		
			
			mMixpanelAPI.track("ContinuousFoundFriendsEvent", props);
		}
		catch (Exception ex) { }
	}
	
	/**
	 * Followed count and followedAll are fixed at 0 and false so skip events carry the same keys
	 * as success events.
	 */
	public void trackContinuousFindFriendsSkip(int numFriendsFound)
	{
		final String eventType = "Skip";
		
		try
		{
			JSONObject props = new JSONObject();
			
			props.put("eventType", eventType);
			props.put("numFriendsFound", numFriendsFound);
			props.put("numFriendsFollowed", 0);
			props.put("followedAll", false);		
			
			mMixpanelAPI.track("ContinuousFoundFriendsEvent", props);
		}
		catch (Exception ex) { }
	}

	/**
	 * The total is taken as passed in, not summed from the SMS and email counts.
	 */
	public void trackInvitedFriendsEvent(int invitedSMSFriends, int invitedEmailFriends, int numFriendsInvited)
	{
		try
		{
			JSONObject props = new JSONObject();
			
			props.put("invitedSMSFriends", invitedSMSFriends);
			props.put("invitedEmailFriends", invitedEmailFriends);
			props.put("numFriendsInvited", numFriendsInvited);
			
			mMixpanelAPI.track("InvitedFriendsEvent", props);
		}
		catch (Exception ex) { }
	}

	public void trackPushNotification(String kindaNotification)
	{
		try
		{
			JSONObject props = new JSONObject();
			
			// The notification kind is sent under the key "kinda".
			props.put("kinda", kindaNotification);
			
			mMixpanelAPI.track("PushNotificationReceived", props);
		}
		catch (Exception ex) { }
	}

	// New account
	public void trackCreateAccount(LoginType accountLoginType, int numFriendsToFollow)
	{
		// Each of the three login types maps to a lowercase label; a null type throws from the
		// switch before anything is tracked.
		String accountType;

		switch (accountLoginType)
		{
			case FACEBOOK:
				accountType = "facebook";
				break;
			case TWITTER:
				accountType = "twitter";
				break;
			case EMAIL:
				accountType = "email";
				break;
			default:
				return;
		}

		try
		{
			JSONObject props = new JSONObject();
			
			props.putOpt("account_type", accountType);
			props.putOpt("followedFriends", numFriendsToFollow);
			
			mMixpanelAPI.track("CreatedNewAccount", props);
		}
		catch (Exception ex) { }
	}

	/**
	 * Sources that trackFindFriends maps to "Contacts", "Facebook" or "Twitter".
	 */
	public enum FriendsSource
	{
		FACEBOOK, TWITTER, CONTACTS
	}

	public enum LoginType
	{
		FACEBOOK, TWITTER, EMAIL
	}

	/**
	 * Outcome of a find-friends flow; which values produce an event depends on the calling method.
	 */
	public enum FindFriendsEventType
	{
		SKIP, FAILURE, SUCCESS
	}

	// Re-login
	public void trackLoginExistingAccount(LoginType accountLoginType)
	{
		// Uses the same lowercase labels as trackCreateAccount, so new and returning logins can be
		// compared.
		String accountType;

		switch (accountLoginType)
		{
			case FACEBOOK:
				accountType = "facebook";
				break;
			case TWITTER:
				accountType = "twitter";
				break;
			case EMAIL:
				accountType = "email";
				break;
			default:
				return;
		}
		
		try
		{
			JSONObject props = new JSONObject();
			
			props.putOpt("account_type", accountType);
					
			mMixpanelAPI.track("LoginExistingAccount", props);
		}
		catch (Exception ex) { }		

	}
	
	public void trackImportMovie()
	{
		try
		{
			mMixpanelAPI.track("ImportedMovie", null);
		}
		catch (Exception ex) { }
	}
	
	public void trackReachedFiltersScreen()
	{
		try
		{
			mMixpanelAPI.track("ReachedFiltersScreen", null);
		}
		catch (Exception ex) { }
	}
	
	public void trackReachedEffectsScreen()
	{
		try
		{
			mMixpanelAPI.track("ReachedEffectsScreen", null);
		}
		catch (Exception ex) { }
	}
	
	public void trackReachedShareScreen()
	{
		try
		{
			mMixpanelAPI.track("ReachedShareScreen", null);
		}
		catch (Exception ex) { }
	}
	
	public void trackInterruptedCreate(String failureScreen)
	{
		try
		{
			JSONObject props = new JSONObject();
			
			// The screen name is sent as given; a null value means the key is left out rather than
			// failing.
			props.put("failureScreen", failureScreen);
			mMixpanelAPI.track("InterruptedCreate", props);
		}
		catch (Exception ex) { }
	}
	
	public void trackDismissedCaptureScreenNoRecording()
	{
		try
		{
			mMixpanelAPI.track("DismissedCaptureScreenNoRecording", null);
		}
		catch (Exception ex) { }
	}
	
	public void trackDidHoldButtonToRecord()
	{
		try
		{
			mMixpanelAPI.track("DidHoldButtonToRecord", null);
		}
		catch (Exception ex) { }
	}
	
	public void trackDidHoldScreenToRecord()
	{
		try
		{
			mMixpanelAPI.track("DidHoldScreenToRecord", null);
		}
		catch (Exception ex) { }
	}
	
	public void trackRecordTime(float creationTimeInSeconds, boolean usedFlash, boolean isFrontCamera, boolean isLandscape)
	{
		try
		{
			JSONObject props = new JSONObject();
			
			// TODO: Device Type?
			props.put("usedFlash", usedFlash);
			props.put("isFrontCamera", isFrontCamera);
			props.put("isLandscape", isLandscape);
			// The recording time is reported under the key cineLength.
			props.put("cineLength", creationTimeInSeconds);
			
			mMixpanelAPI.track("RecordTime", props);
		}
		catch (Exception ex) { }
	}

}
