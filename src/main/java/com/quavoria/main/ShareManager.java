/*
 * Holds a FIFO of cinemagraphs, with each one's tags and message in two parallel lists, and runs
 * at most one at a time through a state machine stored in the cinemagraph's shareState. The public
 * shareCinemagraph enqueues and calls popAndShareCinemagraph, which starts the head entry only
 * when nothing is in flight. internalShareCinemagraph then posts to the first enabled platform
 * whose step is pending, and each success callback advances shareState and re-enters it. A failure
 * on any platform drops the current cinemagraph and moves on to the next entry; reaching Done
 * clears it the same way. cinemagraphsBeingShared holds every queued or in-flight cinemagraph so
 * duplicates are rejected.
 */
package com.quavoria.main;

import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.main.coredata.Cinemagraph.ShareState;
import com.quavoria.main.coredata.Comment;
import com.quavoria.main.coredata.ServerBridge;
import com.quavoria.main.landing.MainActivity;
import com.quavoria.main.social.FacebookController;
import com.quavoria.main.social.TumblrController;
import com.quavoria.main.social.TwitterController;
import com.quavoria.utils.Tweakables;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Queues cinemagraphs and shares them one at a time on Facebook, then Twitter, then Tumblr.
 */
public class ShareManager {
	private final MainActivity			mActivity;

	private ServerBridge				serverBridge;
	/**
	 * The cinemagraph currently being posted, or null when idle; while it is non-null,
	 * popAndShareCinemagraph will not start another.
	 */
	private Cinemagraph					cinemagraph;
	/**
	 * Every cinemagraph that is queued or in flight; it is used to reject duplicates and by
	 * isSharingCinemagraph, and an entry leaves it when that cinemagraph finishes or fails.
	 */
	private Set<Cinemagraph> cinemagraphsBeingShared;

	/**
	 * Three parallel lists indexed together: entry 0 of each belongs to the same request, so they
	 * must always be added to and removed from in step.
	 */
	private ArrayList<Cinemagraph> cinemagraphQueue;
	private ArrayList<String> messageQueue;
	private ArrayList<String> tags;
	private String message;
	private ArrayList<ArrayList<String>> tagsQueue;

	public ShareManager(MainActivity activity) {
		init();
		mActivity = activity;
	}

	public static ShareManager shareManager(MainActivity activity) {
		return new ShareManager(activity);
	}

	public void shareCinemagraph(Cinemagraph baseCinemagraph, ArrayList<String> _tags, String _message) {
		// Asserts run only when assertions are enabled; otherwise null tags or message go into the
		// queue.
		assert _tags != null && _message != null;
		shareCinemagraph(baseCinemagraph, Comment.commentWithCommenter(null), _tags, _message);
	}

	public boolean isSharingCinemagraph(Cinemagraph cine) {
		// Membership uses Cinemagraph's equals and hashCode; a cinemagraph without an objectId is
		// never reported as sharing.
		return cine.objectId != null && cinemagraphsBeingShared.contains(cine);
	}

	public void cancelAll() {
		// Replaces the pending queues and the membership set but leaves the cinemagraph field, so
		// isCurrentlySharing stays true until that cinemagraph reaches Done or fails.
		cinemagraphQueue = new ArrayList<Cinemagraph>();
		tagsQueue = new ArrayList<ArrayList<String>>();
		messageQueue = new ArrayList<String>();
		cinemagraphsBeingShared = new HashSet<Cinemagraph>();
	}

	public boolean isCurrentlySharing() {
		return cinemagraph != null;
	}

	private void init() {
		cinemagraphQueue = new ArrayList<Cinemagraph>();
		tagsQueue = new ArrayList<ArrayList<String>>();
		messageQueue = new ArrayList<String>();
		cinemagraphsBeingShared = new HashSet<Cinemagraph>();
		serverBridge = ServerBridge.bridge();
	}
	
	private void internalShareCinemagraph() {
		// These three checks run in order, so one call can skip several disabled platforms: with
		// Facebook and Twitter off and Tumblr on, NeedsFacebook becomes NeedsTwitter, then
		// NeedsTumblr, and the Tumblr branch below posts.
		if (cinemagraph.sharingOptions.sharingOnFacebook == false && cinemagraph.shareState == ShareState.NeedsFacebook) {
			cinemagraph.shareState = ShareState.NeedsTwitter;
		}
		
		if (cinemagraph.sharingOptions.sharingOnTwitter == false && cinemagraph.shareState == ShareState.NeedsTwitter) {
			cinemagraph.shareState = ShareState.NeedsTumblr;
		}
		
		if (cinemagraph.sharingOptions.sharingOnTumblr == false && cinemagraph.shareState == ShareState.NeedsTumblr) {
			cinemagraph.shareState = ShareState.Done;
		}
		
		// FACEBOOK
		if (cinemagraph.sharingOptions.sharingOnFacebook && cinemagraph.shareState == ShareState.NeedsFacebook) {
			// Only one platform is posted per call; the callback either advances or abandons the
			// cinemagraph and re-enters this method.
			FacebookController.getInstance().postCreation(cinemagraph, new FacebookController.Callback() {
                @Override
                public void onSuccess()
                {
                    internalHandleFacebookSuccess();
                }

                @Override
                public void onFailure()
                {
                    internalHandleFacebookFailure();
                }
            });
		}

		// TWITTER
		else if (cinemagraph.sharingOptions.sharingOnTwitter && cinemagraph.shareState == ShareState.NeedsTwitter) {
            String gifHomepageURL = "http://cinemagr.am/show/"+cinemagraph.objectId;
		    String description = cinemagraph.nameWithoutTags;
            if(description == null) description = "";
            String description2 = "Cine: "+description;
            // The default-name check compares the raw name, so an unnamed cinemagraph tweets just
            // "Cine:" followed by the URL and tags.
            if(description.equals(AppUtils.FactDefaultCinemagraphName())) description2 = "Cine:";
            description = description2;
            // Room left for hashtags: for "Cine: Sunset" (12 chars) it is 140 - 22 - 12 = 106,
            // which is passed to FactTagsStringWithHashes as its limit.
            int maxCharsForTwitterTag = 140 - 22 - description.length();
            String caption;
            if(maxCharsForTwitterTag > 0) {
                // add as many tags as fit
                String tweetTags = AppUtils.FactTagsStringWithHashes(tags,maxCharsForTwitterTag);
                caption = description+" "+gifHomepageURL+" "+tweetTags;
            }
            else {
                // no room for any tags: truncate the comment to 117 chars.
                int cutoff = Math.min(description.length(), 140-22-1);
                // Reached when the description is 118 chars or longer, so cutoff is always 117
                // here; a 130-char description keeps its first 117 chars.
                description = description.substring(0,cutoff); // only use the first cutoff chars
                caption = description+" "+gifHomepageURL;
            }

			// On success the state moves to NeedsTumblr; on failure this cinemagraph is abandoned.
			TwitterController.tweet(QuavoriaApplication.getInstance(), caption, null, true, new TwitterController.Callback() {
                @Override
                public void onSuccess()
                {
                    internalHandleTwitterSuccess();
                }

                @Override
                public void onFailure()
                {
                    internalHandleTwitterFailure();
                }
            });
		}
		
		else if (cinemagraph.sharingOptions.sharingOnTumblr && cinemagraph.shareState == ShareState.NeedsTumblr) {
	        // The GIF is attached only if the file exists and is under 1 MiB; otherwise a post
	        // without it is made.
	        AppUtils.FactAppData().getTumblrController().postCineToTumblr(
	        		(new File(cinemagraph.finalMovieGifFilePath())).exists() && (new File(cinemagraph.finalMovieGifFilePath())).length() < Tweakables.MAX_TUMBLR_GIF_SIZE,
	        		cinemagraph, new TumblrController.Callback() {
						// A success with or without the GIF leads to the same handler, which
						// deletes the local GIF file.
						@Override
						public void onSuccess()
						{
							internalHandleTumblrSuccess();
						}

						@Override
						public void onFailure(String errMsg)
						{
							// try again without the GIF
							AppUtils.FactAppData().getTumblrController().postCineToTumblr(false, cinemagraph, new TumblrController.Callback() {
								// This retry is made once, without the GIF; if it fails too, the
								// cinemagraph is abandoned.
								@Override
								public void onSuccess()
								{
									internalHandleTumblrSuccess();
								}

								@Override
								public void onFailure(String errMsg)
								{
									internalHandleTumblrFailure();
								}
							});
						}
					});
		}

		else {
			// Reached when no enabled platform step is pending, normally with shareState Done; the
			// cinemagraph leaves the set and the next queued one starts.
			if(cinemagraph != null) {
				cinemagraph.sharingOptions.isSharing();
				cinemagraph.shareState = ShareState.Done;
				cinemagraphsBeingShared.remove(cinemagraph);
				cinemagraph = null;
				
				popAndShareCinemagraph();
			}
			else {
				popAndShareCinemagraph();
			}
		}
	}

	private void popAndShareCinemagraph() {
		// Keeps sharing to one cinemagraph at a time: it is called after every enqueue and after
		// each finish, but starts work only when idle and the queue is non-empty.
		if (isCurrentlySharing() || cinemagraphQueue.size() == 0)
			return;
		
		Cinemagraph cine = cinemagraphQueue.get(0);
		cinemagraphQueue.remove(0);
		
		String msg = messageQueue.get(0);
		messageQueue.remove(0);
       	ArrayList<String> tags = tagsQueue.get(0);
        tagsQueue.remove(0);
		
		// Set before internalShareCinemagraph runs, because the tweet caption reads tags.
		this.cinemagraph = cine;
		this.message = msg;
       	this.tags = tags;
		internalShareCinemagraph();
	}

	private void shareCinemagraph(final Cinemagraph baseCinemagraph, Comment comment,
			final ArrayList<String> _tags, final String _message) {
		AppUtils.log("Trying to share: "+baseCinemagraph.shareState);
		// Rejects cinemagraphs that are not ready, already finished, already queued or not yet
		// synced to the server; the same log text is written in all four cases.
		if (baseCinemagraph.shareState == ShareState.NotReady
				|| baseCinemagraph.shareState == ShareState.Done
				|| cinemagraphQueue.contains(baseCinemagraph)
				|| baseCinemagraph.syncState != Cinemagraph.SyncState.Done) {
			AppUtils.log("Sharing is already completed");
			return;
		}
		
		// if we're not sharing
		if (!baseCinemagraph.sharingOptions.isSharing()) {
			AppUtils.log("Did not share -- nothing to do");
			// With no platform selected, the cinemagraph is marked Done at once and never queued.
			baseCinemagraph.shareState = ShareState.Done;
			return;
		}

		// ADD TO THE QUEUE
	    if (cinemagraphsBeingShared.contains(baseCinemagraph) == false) {
			// Runs only when the cinemagraph is neither queued nor in flight; otherwise the call
			// does nothing.
			cinemagraphQueue.add(baseCinemagraph);
			messageQueue.add(_message);
			tagsQueue.add(_tags);
			
			cinemagraphsBeingShared.add(baseCinemagraph);
			popAndShareCinemagraph();
			return;
		}
	}

	private void notifyDelegateOfErrorForCinemagraph(Cinemagraph baseCinemagraph) {
	}

	private void internalHandleTwitterSuccess() {
		AppUtils.log("Did share on Twitter");
		cinemagraph.shareState = ShareState.NeedsTumblr;
		internalShareCinemagraph();
		// Saved after the next step has started, so the stored shareState already reflects this
		// advance.
		AppUtils.FactAppData().save();
	}

	private void internalHandleTwitterFailure() {
		AppUtils.log("Failed to share on Twitter");
		// Each platform failure goes through the Facebook failure handler into
		// internalHandleShareFailure.
		internalHandleFacebookFailure();
	}
	
	private void internalHandleTumblrSuccess() {
		AppUtils.log("Did share on Tumblr");
		try {
            // Tumblr is the last platform, so the GIF is deleted only here; a delete error is
            // logged and does not stop the state from reaching Done.
            File gifFile = new File(cinemagraph.finalMovieGifFilePath());
            if(gifFile.exists()) gifFile.delete();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
		cinemagraph.shareState = ShareState.Done;
		internalShareCinemagraph();
		AppUtils.FactAppData().save();
	}

	private void internalHandleTumblrFailure() {
		AppUtils.log("Failed to share on Tumblr");
		internalHandleFacebookFailure();
	}

	private void internalHandleFacebookSuccess() {
		AppUtils.log("Did share on FB");
		cinemagraph.shareState = ShareState.NeedsTwitter;
		internalShareCinemagraph();
		AppUtils.FactAppData().save();
	}
	
	private void internalHandleFacebookFailure() {
		AppUtils.log("Failed to share on FB");
		internalHandleShareFailure();
	}

	private void internalHandleShareFailure() {
        // shareState stays at the failed step, so a later shareCinemagraph call for the same
        // cinemagraph passes the guards and resumes from that platform instead of restarting at
        // Facebook.
        cinemagraphsBeingShared.remove(cinemagraph);
		cinemagraph = null;
		popAndShareCinemagraph();
	}
}
