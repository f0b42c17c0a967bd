/*
 * Binds one feed cinemagraph to a list row view: header, age, repost credit,
 * like/repost/comment/share/delete controls, up to three comment previews and an inline looping
 * video. The static getRow factory inflates the layout and wires child views, and setCinemagraph
 * then rebinds the row, rebuilding the data views through setupCineData and starting the asset
 * download. When the asset file is available, either at once or through the asset manager
 * delegate, playVideo hands its path to the VideoView, and onPrepared reports the start through
 * the callbacks. Like and repost taps update the UI and the shared liked/reposted id sets before
 * the server call, then settle or roll back in the result callbacks. Every asynchronous callback
 * first checks that the row still shows the same cinemagraph, because rows are rebound while
 * requests are in flight.
 */
package com.quavoria.main.feedreader;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavoria.main.AppUtils;
import com.quavoria.main.QuavoriaApplication;
import com.quavoria.main.CinemagraphAssetManager;
import com.quavoria.main.CinemagraphAssetManagerDelegate;
import com.quavoria.main.R;
import com.quavoria.main.coredata.AppData;
import com.quavoria.main.coredata.AppDataDelegate;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.main.coredata.Comment;
import com.quavoria.main.landing.MainActivity;
import com.quavoria.utils.CineIntentManager;
import com.quavoria.utils.CineLocations;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FeedRow extends LinearLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, View.OnFocusChangeListener {

	/**
	 * Hooks the hosting screen implements; the row raises these instead of navigating itself, and
	 * calls are skipped while mCallbacks is null.
	 */
	public interface OnFeedRowCallbacks {
        void onNeedLogin();

        void onVideoClicked(VideoView video);

        void onProfileClicked(AppUser user);

        void onTagClicked(Comment.Tag tag);

		void onVideoStarted();

		void onCommentClicked(Cinemagraph cine, CommentFragment.CommentFragmentDelegate delegate);

        void onDeleteClicked(Cinemagraph cine);
	}
	
	private static final String TAG = "FeedRow";
	
	private OnFeedRowCallbacks mCallbacks;

	private Context context;
	
	/**
	 * Loading stage of the bound cine: setCinemagraph sets UNINITIALISED then NEW_CINE,
	 * downloadCine sets CINE_LOADING when it must wait, playVideo sets CINE_PREPARING, and
	 * onPrepared sets CINE_VIDEO_PREPARED.
	 */
	private enum RowState {
		UNINITIALISED,
		NEW_CINE,
		CINE_LOADING,
		CINE_PREPARING,
		CINE_VIDEO_PREPARED
	};
	
	private RowState state = RowState.UNINITIALISED;
	
	private Cinemagraph currentCinemagraph=null;
	private TextView userName = null;
	private ImageView thumbnail = null;
	
	private TextView likeTextView = null;
	
	private ImageView repostIcon = null;
	private TextView repostUserName = null;
	
	private TextView cineAge = null;
	
	private TextView deleteTextView = null;

	private Button likeButton = null;
	private Button commentButton = null;
	private Button repostButton = null;
	private Button shareButton = null;

    private FeedCommentView commentRow1 = null;
    private FeedCommentView commentRow2 = null;
    private FeedCommentView commentRow3 = null;

	private ImageView animHeart = null;
	
	/**
	 * Adapter position of the bound cine, overwritten on every setCinemagraph call, even when the
	 * cine itself is unchanged.
	 */
	public int position = 0;
	
	/**
	 * True when the signed-in user made the cine, or made the original for a repost; such rows
	 * keep like and repost disabled and ignore those taps and the double-tap like.
	 */
	private boolean isCreatedByCurrentUser = false;

	private FrameLayout layout;
	private ProgressBar progressBar;
	private VideoView video;

	/**
	 * When true, the video frame's background is cleared and filled with the first frame of a
	 * downloaded file; nothing in this class sets it.
	 */
	private static boolean shouldLoadPreviewThumb = false;
	
	/**
	 * Shared by the header name, the avatar, the repost name and the comment rows; it reads the
	 * AppUser that setupCineData stores in the view's tag, so views without a tag do nothing.
	 */
	private final View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isEnabled() && mCallbacks != null && v.getTag() != null) {
                mCallbacks.onProfileClicked((AppUser)v.getTag());
            }
        }
    };

    /**
     * Registered with the default asset manager in downloadCine; its events may be for any cine,
     * so each handler compares against currentCinemagraph before touching this row.
     */
    private final CinemagraphAssetManagerDelegate assetDelegate = new CinemagraphAssetManagerDelegate() {

		@Override
		public void didProgress(int progress, Cinemagraph cine, CinemagraphAssetManager assetManager) {
			
			// Exceptions are swallowed so a progress event that races a rebind cannot crash the
			// row.
			try {
				
				if (currentCinemagraph != null && cine.isSameAs(currentCinemagraph)) {
				
					// The bar's max is 100 (see getRow), so progress is read as a percentage.
					progressBar.setProgress(progress);
					
				}
				
			} catch (Exception e) {
			
			}
						
		}
		
		@Override
		public void didLoadAsset(File cineFile, Cinemagraph cine, CinemagraphAssetManager assetManager) {
						
			if (currentCinemagraph != null && cine.isSameAs(currentCinemagraph)) {
				
				// A reported file that is missing on disk does not start playback; instead, when
				// external storage is available, the activity is asked to check the cache size.
				if (cineFile != null && cineFile.exists()){

					playVideo(cineFile.getAbsolutePath());

				}
				else {
					if (MainActivity.getInstance() != null && MainActivity.getInstance().checkExternalStorage()){
						MainActivity.getInstance().checkForCacheSize();
					}
				}
			}
		}

		@Override
		public void didCompleteAllPendingCinemagraphsForManager(
		CinemagraphAssetManager assetManager) {
			
		}

		// A failed download leaves the spinner in place and only triggers the same cache-size
		// check as a missing file.
		@Override
		public void didFailCinemagraph(Cinemagraph cine, CinemagraphAssetManager assetManager){
			if (MainActivity.getInstance() != null && MainActivity.getInstance().checkExternalStorage()){
				MainActivity.getInstance().checkForCacheSize();
			}
		}

		@Override
		public void didCancelCinemagraph(Cinemagraph cine, CinemagraphAssetManager assetManager) {
			
		}
		
	};
	
	/**
	 * Only a successful comment matters here: it ends the round trip started by showCommentDialog
	 * by rebuilding this row so the new count and previews appear.
	 */
	private final AppDataDelegate dataDelegate = new AppDataDelegate() {

		@Override
		public void didSyncCinemagraph(Cinemagraph cine, AppData appData) {
			
		}

		@Override
		public void failedToSyncCinemagraph(Cinemagraph cine, AppData appData) {
			
		}

		@Override
		public void didCommentOnCinemagraph(Cinemagraph cine, AppData appData) {
			
			try {
				if (currentCinemagraph != null && cine.isSameAs(currentCinemagraph)) {
					// Rebuilds the whole row from currentCinemagraph, including its click
					// listeners.
					updateUIWithCurrentCine();
				}
			} catch (Exception e) {
	
			}
		}

		@Override
		public void failedToUpdateCinemagraph(Cinemagraph cine, AppData appData) {
			
		}

		@Override
		public void didUpdateCinemagraph(Cinemagraph cine, AppData appData) {
			
		}

		@Override
		public void failedToCommentOnCinemagraph(Cinemagraph cine, AppData appData) {
			
		}

	};
	/**
	 * Forwards tag and user taps from the three comment preview rows, but only while the row is
	 * enabled and callbacks are set.
	 */
	private FeedCommentView.CommentListener mCommentClickListener = new FeedCommentView.CommentListener() {
        @Override
        public void onClickTag(Comment.Tag tag) {
            if (isEnabled() && mCallbacks != null) {
                mCallbacks.onTagClicked(tag);
            }
        }

        @Override
        public void onClickUser(AppUser user) {
            if (isEnabled() && mCallbacks != null) {
                mCallbacks.onProfileClicked(user);
            }
        }
    };
	/**
	 * Drawn over the avatar by the thumbnail cache; it is final, so every constructor must load
	 * it.
	 */
	private final Drawable overlay;

	public FeedRow(Context context) {
		super(context);
		this.context = context;
		Resources resources = context.getResources();
		overlay = resources.getDrawable(R.drawable.overlay_shadow);
	}
	public FeedRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		Resources resources = context.getResources();
		overlay = resources.getDrawable(R.drawable.overlay_shadow);
	}

	public FeedRow(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		this.context = context;
		Resources resources = context.getResources();
		overlay = resources.getDrawable(R.drawable.overlay_shadow);
	}


	/**
	 * Factory for rows: inflates without attaching to parent so the list can place it, then caches
	 * child views and wires listeners. The enabled flag passed in is copied to the clickable
	 * children, and each listener checks isEnabled again, so a disabled row shows data but reacts
	 * to no taps.
	 */
	public static FeedRow getRow(LayoutInflater inflater,ViewGroup parent, boolean enabled){
		FeedRow row = (FeedRow) inflater.inflate(R.layout.feed_row, parent, false);
		row.setEnabled(enabled);
		row.layout = (FrameLayout)row.findViewById(R.id.videoFramesLayout);
		row.userName = (TextView) row.findViewById(R.id.userName);
		row.userName.setEnabled(row.isEnabled());
		row.userName.setOnClickListener(row.profileClickListener);
		row.thumbnail = (ImageView) row.findViewById(R.id.Thumbnail);
		row.thumbnail.setEnabled(row.isEnabled());
		row.thumbnail.setOnClickListener(row.profileClickListener);
	
		row.likeTextView = (TextView) row.findViewById(R.id.likeText);
		row.deleteTextView = (TextView) row.findViewById(R.id.deleteText);
	
		row.repostIcon = (ImageView) row.findViewById(R.id.repost_icon);
		row.repostUserName = (TextView) row.findViewById(R.id.repostUserName);
		row.repostUserName.setEnabled(row.isEnabled());
		row.repostUserName.setOnClickListener(row.profileClickListener);
		
		row.cineAge = (TextView) row.findViewById(R.id.cineAge);
		
		row.animHeart = (ImageView)row.findViewById(R.id.animLikeHeart);
		// The beating animation is kept in the heart view's tag and read back in the like flow, so
		// it is loaded once per row rather than per tap.
		Animation beatingAnimation = AnimationUtils.loadAnimation(row.context,R.anim.like_heart_beating);
		row.animHeart.setTag(beatingAnimation);

		row.progressBar = (ProgressBar)row.findViewById(R.id.spinningPB);
		row.progressBar.setMax(100);

        row.setupButtons();
        row.setupComments(row);

		return row;
	}

    private void setupButtons() {
        likeButton = (Button) findViewById(R.id.btn_like);
        commentButton = (Button) findViewById(R.id.btn_comment);
        repostButton = (Button) findViewById(R.id.btn_repost);
        shareButton = (Button) findViewById(R.id.btn_share);
    }

    /**
     * Takes the row as a parameter although it is always this instance; all three previews start
     * with the row's enabled state and the profile listener.
     */
    private void setupComments(View row) {
        commentRow1 = (FeedCommentView) row.findViewById(R.id.comment_1);
        commentRow2 = (FeedCommentView) row.findViewById(R.id.comment_2);
        commentRow3 = (FeedCommentView) row.findViewById(R.id.comment_3);

        commentRow1.setEnabled(row.isEnabled());
        commentRow2.setEnabled(row.isEnabled());
        commentRow3.setEnabled(row.isEnabled());

        commentRow1.setOnClickListener(profileClickListener);
        commentRow2.setOnClickListener(profileClickListener);
        commentRow3.setOnClickListener(profileClickListener);
    }

    public void setOnFeedRowCallbacks(OnFeedRowCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	private void activateButton(Button btn, boolean active) {
		btn.setActivated(active);
	}

	/**
	 * Fills every data view from cine and recreates the button listeners so they capture this
	 * cine; a null cine changes nothing. It is called on each bind and again when a comment
	 * succeeds, so it must be safe to repeat.
	 */
	private synchronized void setupCineData(final Cinemagraph cine){

		if (cine != null) {
			
			// For a repost, ownership is judged by the original post's creator, not the reposter.
			// A NullPointerException, for instance with no signed-in user or no creator, is
			// treated as not owned.
			if (cine.originalCinemagraphContext != null) {
				try {
					isCreatedByCurrentUser = (AppUtils.FactAppUser().getObjectId().equals(cine.originalCinemagraphContext.creator.getObjectId()));
				} catch (NullPointerException e) {
					isCreatedByCurrentUser = false;
				}
			}
			else {
				try {
					isCreatedByCurrentUser = (AppUtils.FactAppUser().getObjectId().equals(cine.creator.getObjectId()));
				} catch (NullPointerException e) {
					isCreatedByCurrentUser = false;
				}
			}
	
			likeButton.setEnabled(!isCreatedByCurrentUser);
			repostButton.setEnabled(!isCreatedByCurrentUser);
	
			// Button highlight comes from the shared id sets in AppData rather than the cine
			// object, so optimistic likes and reposts made elsewhere show here too.
			activateButton(likeButton, AppUtils.FactAppData().getLikedCineIds().contains(cine.objectId));
			
			activateButton(repostButton, AppUtils.FactAppData().getRepostedCineIds().contains(cine.objectId));
	
			// Top Header
			if (cine.creator != null)
			{
				userName.setText(cine.creator.getName());
				userName.setTag(cine.creator);
				thumbnail.setTag(cine.creator);
				try {
					// The image cache loads the avatar into the view asynchronously with the
					// overlay; a NullPointerException here only logs.
					CineLocations.getThumbnailCache().loadImage(cine.creator.getProfilePictureUrl(), thumbnail, overlay);
                } catch (NullPointerException e) {
	            	if (equals(e != null)) {
	            		AppUtils.log(e.getLocalizedMessage());
	            	}
	            }
			}
	
			// Age is shown in the largest whole unit, each one truncated. For example, 90 minutes
			// gives days 0 and hours 1, so "1h"; 30 hours gives "1d"; 40 seconds gives "0m".
			Date timeCreated = cine.createdAt();
			
			if (timeCreated != null) {
				Long now = System.currentTimeMillis();
				Long timeAgoCreatedMS = now-timeCreated.getTime();
	
				int days = (int) (timeAgoCreatedMS/(1000l*60l*60l*24l));
				int hours = (int) (timeAgoCreatedMS/(1000l*60l*60l));
				int minutes = (int) (timeAgoCreatedMS/(1000l*60l));
	
				cineAge.setVisibility(VISIBLE);
				if (days > 0) {
					cineAge.setText(days+"d");
				} else if (hours > 0) {
					cineAge.setText(hours+"h");
				} else {
					cineAge.setText(minutes+"m");
				}
			} else{
				cineAge.setVisibility(GONE);
			}
	
			
			// The repost credit appears only when the original creator has a non-empty name, and
			// its tag lets the shared profile listener open that user.
			if (cine.originalCinemagraphContext != null && cine.originalCinemagraphContext.creator != null && cine.originalCinemagraphContext.creator.getName() != null && cine.originalCinemagraphContext.creator.getName().length() != 0) {
				
				repostIcon.setVisibility(VISIBLE);
				repostUserName.setVisibility(VISIBLE);
	
				repostUserName.setText(cine.originalCinemagraphContext.creator.getName());
				repostUserName.setTag(cine.originalCinemagraphContext.creator);
				
			}
			else {
				repostIcon.setVisibility(GONE);
				repostUserName.setVisibility(GONE);
			}
	
			setLikesInterface(cine.likes, cine);
	
			// Uses the larger of the server count and the loaded list; for example, comment_count
			// 12 with 3 loaded comments shows 12, while 0 with 2 loaded shows 2.
			int commentNumber = cine.comment_count > cine.comments.size() ? cine.comment_count : cine.comments.size();
	
			commentButton.setText(" "+commentNumber+" ");
            setRepostInterface(cine.reposts, cine);
	
			// Like and repost checks repeat the ownership test at tap time, because the enabled
			// state is also switched by the async callbacks.
			likeButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					
					if (checkAuthorizedTryLogin() && isEnabled() && !isCreatedByCurrentUser) {
						didTapLikeButtonForQuavoriaCellView(cine);
					}
				}
			});
	
			commentButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
	
					if (checkAuthorizedTryLogin() && isEnabled()) {
	
						 showCommentDialog(cine);
					}
				}
			});
	
			repostButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
	
					if (checkAuthorizedTryLogin() && isEnabled() && !isCreatedByCurrentUser) {
						didTapRepostButtonForQuavoriaCellView(cine);
					}
				}
			});
			
			shareButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
	
					// Sharing also asks for sign-in first, even though the link text is built
					// locally.
					if (checkAuthorizedTryLogin() && isEnabled()) {

                        shareWithLinkIntent();
                    }
				}
			});
	
			// Delete appears only when the original creator is the current user, so a repost of
			// the user's own post also offers delete.
			AppUser originalPoster = cine.getOriginalCreator();
			
			if (originalPoster != null && originalPoster.isCurrentUser()) {
	
				deleteTextView.setVisibility(VISIBLE);
		        deleteTextView.setOnClickListener(new View.OnClickListener() {
		
		            @Override
		            public void onClick(View v) {
		
		            	if (checkAuthorizedTryLogin() && isEnabled()) {
	
		            		try {
	                            new AlertDialog.Builder(FeedRow.this.getContext())
	                                    .setTitle(R.string.delete_cine_alert_title)
	                                    .setMessage(R.string.delete_cine_alert_message)
	                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	
	                                        public void onClick(DialogInterface dialog, int which) {
	                                            
	                                        	// The contains check keeps repeated confirmations
	                                        	// from queueing the same original id twice; the
	                                        	// deletion itself is left to the sync, and the host
	                                        	// is told so it can drop the row.
	                                        	if (!AppUtils.FactAppData().getDeletePendingCineIds().contains(cine.getOriginalObjectId())) {
	                                           		 AppUtils.FactAppData().getDeletePendingCineIds().add(cine.getOriginalObjectId());
	                                           		 
	                                				AppUtils.FactAppData().syncWithServer();
	                                           		 
	                                           		if (mCallbacks != null) {
														mCallbacks.onDeleteClicked(cine);
													}
	                                            }
	                                        }
	
	
	                                    })
	                                    .setNegativeButton(R.string.no, null).show();
	            			} catch (Exception e) {
		            			if (e != null) {
		            				AppUtils.log(e.getMessage());
		            			}
	            			}
		            	}
		
		            }
		        });
			}
			else {
				deleteTextView.setVisibility(GONE);
			}
	
	        setCommentVisibility(cine);
		}
	}
    /**
     * Builds an HTML email body with the cine name, a link to it and a credit line, and hands it
     * to the email intent helper.
     */
    private void shareWithEmailIntent(){

        String gifUrl = "http://motionreel.example/show/"+currentCinemagraph.objectId;
        String gifEmbedUrl = currentCinemagraph.gifHtmlPath;
        String text = "Created with <a href='http://motionreel.example'>motionreel.example</a>";
        String html = "<div>" +
		"<h2 style='max-width:300px'>"+currentCinemagraph.name+"</h2>" +
		"<a href='"+gifUrl+"' " +
		"style='color:transparent'>"+getResources().getString(R.string.email_link_text)+"</a> <br>" +
		"<p style='height:30px'>"+text+"</p>" +
		"</div>";
        CineIntentManager.sendHtmlEmailIntent(getContext(), "Share Cine", currentCinemagraph.name, html);
    }
    
    private void shareWithGifIntent(){
        String gifUrl = "http://cdn.motionreel.example/cine_1/137781447_m.gif";
        String name = "Cine";
        if (currentCinemagraph.name!= null && currentCinemagraph.name.length()!= 0){
        	name = currentCinemagraph.name;
        }
        CineIntentManager.sendGifToIntentChooser(getContext(), "Share Cine", name, new File(gifUrl));
    }
    
    /**
     * Shares plain text made of the link to the original post, the title and a credit line; the
     * title falls back to "Cine" when the name is empty. With no original id there is nothing to
     * link to, so only a toast is shown.
     */
    private void shareWithLinkIntent(){
        String title = "Cine";
        if (currentCinemagraph.getOriginalObjectId() != null && currentCinemagraph.getOriginalObjectId().length() != 0){
        	if (currentCinemagraph.name != null && currentCinemagraph.name.length() != 0) {
            	title = currentCinemagraph.name;
            }
        	
	        String html =  "http://motionreel.example/showOG/"+currentCinemagraph.getOriginalObjectId();
	        html += "\n"+ title;
	        html += "\nCreated with Motionreel";
	        
	        
	        CineIntentManager.sendTextToIntentChooser(getContext(), "Share Cine", title, html);
        } else {
        	try {
        		AppUtils.showToastToUser(getContext(), R.string.cannot_share_cine_toast);
        	} catch (Exception e) {
        		
        	}
        }
        
        
    }

    /**
     * Shows the given count rather than cine.likes, which lets callers display an optimistic
     * value; for example, likes 4 shows "5" right after a tap, before the server answers.
     */
    private synchronized void setLikesInterface(int numLikes, Cinemagraph cine){
	
		likeTextView.setText(getResources().getQuantityString(R.plurals.feed_num_likes, numLikes, numLikes));
	
        likeButton.setText(" "+numLikes+" ");

		activateButton(likeButton, AppUtils.FactAppData().getLikedCineIds().contains(cine.objectId));
	}

    /**
     * Like setLikesInterface, it displays the passed count and takes the highlight from the
     * reposted id set.
     */
    private synchronized void setRepostInterface(int numReposts, Cinemagraph cine) {

        repostButton.setText(" "+numReposts+" ");

        activateButton(repostButton, AppUtils.FactAppData().getRepostedCineIds().contains(cine.objectId));

    }

    /**
     * Picks which comments to preview: the first one plus the last two. For example, 5 comments
     * give indices 0, 3 and 4; 2 give 0 and 1; 1 gives only 0. Unused rows are hidden.
     */
    private void setCommentVisibility(Cinemagraph cine) {
        int c1 = -1;
        int c2 = -1;
        int c3 = -1;
        switch (cine.comments.size()) {
            case 0: break;
            case 1: {
                c1 = 0;
            } break;
            case 2:{
                c1 = 0;
                c2 = 1;
            } break;
            default: {
                c1 = 0;
                c2 = cine.comments.size()-2;
                c3 = cine.comments.size()-1;
            }
        }
        if (c1 >= 0) {
            commentRow1.setVisibility(View.VISIBLE);
            commentRow1.setComment(cine.comments.get(c1), null);
            commentRow1.setCommentListener(mCommentClickListener);
        } else {
            commentRow1.setVisibility(View.GONE);
        }
        // The test is greater than zero, not at least zero, but the second and third slots are
        // never index 0 once a list has two or more comments, so the results match.
        if (c2 > 0) {
            commentRow2.setVisibility(View.VISIBLE);
            commentRow2.setComment(cine.comments.get(c2), null);
            commentRow2.setCommentListener(mCommentClickListener);
        } else {
            commentRow2.setVisibility(View.GONE);
        }
        if (c3 > 0) {
            commentRow3.setVisibility(View.VISIBLE);
            commentRow3.setComment(cine.comments.get(c3), null);
            commentRow3.setCommentListener(mCommentClickListener);
        } else {
            commentRow3.setVisibility(View.GONE);
        }
    }


	/**
	 * Toggles the repost optimistically. A repost adds the id and shows count+1 before the
	 * request; an unrepost shows count-1, floored at 0. The button stays disabled until the server
	 * callback re-enables it, and nothing happens while AppData reports a repost already in
	 * progress or the cine has no creator.
	 */
	private void didTapRepostButtonForQuavoriaCellView(final Cinemagraph cine){

		if (cine != null) {
			AppData ad = AppUtils.FactAppData();
	
			if (!ad.isRepostingCinemagraph(cine) && cine.creator != null) {			

				if (!repostButton.isActivated()) {
					AppUtils.FactAppData().getRepostedCineIds().add(cine.objectId);

					// The count is based on currentCinemagraph, not the tapped cine, so the
					// display follows the row's bound object.
					setRepostInterface(currentCinemagraph.reposts+1, cine);
					repostButton.setEnabled(false);

					ad.repostCinemagraph(cine, new AppData.UpdateCinemagraphCallback() {

						@Override
						public void onSuccess(Cinemagraph cinemagraph) {
							
							AppUtils.showToastToUser(QuavoriaApplication.getInstance().getApplicationContext(), R.string.did_repost_cine_toast);
							if (currentCinemagraph != null && currentCinemagraph.isSameAs(cinemagraph)) {
								setRepostInterface(cinemagraph.reposts, cinemagraph);
							}
							
							repostButton.setEnabled(!isCreatedByCurrentUser);

						}

						@Override
						public void onFailure(Cinemagraph cinemagraph) {
							
							// On failure the id is taken back out, and the count comes from the
							// cine the server returned.
							AppUtils.FactAppData().getRepostedCineIds().remove(cinemagraph.objectId);
							
							if (currentCinemagraph != null && currentCinemagraph.isSameAs(cinemagraph)) {
								setRepostInterface(cinemagraph.reposts, cinemagraph);
							}
							
							repostButton.setEnabled(!isCreatedByCurrentUser);
						}
					});
				} else {
					// On this path the id stays in the reposted set until the server confirms.
					setRepostInterface(currentCinemagraph.reposts > 0 ? currentCinemagraph.reposts-1 : 0, cine);
					activateButton(repostButton, false);
					
					repostButton.setEnabled(false);

					ad.unrepostCinemagraph(cine, new AppData.UpdateCinemagraphCallback() {

						@Override
						public void onSuccess(Cinemagraph cinemagraph) {
							AppUtils.FactAppData().getRepostedCineIds().remove(cinemagraph.objectId);
							
							if (currentCinemagraph != null && currentCinemagraph.isSameAs(cinemagraph)) {
								setRepostInterface(cinemagraph.reposts, cinemagraph);
							}
			
							AppUtils.showToastToUser(QuavoriaApplication.getInstance().getApplicationContext(), R.string.did_unrepost_cine_toast);
							
							repostButton.setEnabled(!isCreatedByCurrentUser);

						}

						@Override
						public void onFailure(Cinemagraph cinemagraph) {
							if (currentCinemagraph != null && currentCinemagraph.isSameAs(cinemagraph)) {
								setRepostInterface(cinemagraph.reposts, cinemagraph);
							}
							
							repostButton.setEnabled(!isCreatedByCurrentUser);

						}


					});
				}
			}
		}
	}

	/**
	 * Same optimistic pattern as repost, but the highlight is flipped before the branch, and the
	 * branch is chosen by the liked id set rather than the button state. A like also plays the
	 * heart animation and sends props marking it as neither a double tap nor a comment, even when
	 * a double tap triggered it.
	 */
	private void didTapLikeButtonForQuavoriaCellView(final Cinemagraph cine){
		
		if (cine != null) {
			AppData ad = AppUtils.FactAppData();
	
			if (!ad.isLikingCinemagraph(cine) && cine.creator != null) {
	
				activateButton(likeButton, !likeButton.isActivated());
				likeButton.setEnabled(false);
							
				final Map<String,String> props = new HashMap<String, String>();
				props.put("isDoubleTap", "0");
				props.put("isComment", "0");
	
				if (!AppUtils.FactAppData().getLikedCineIds().contains(cine.objectId)) {
					ad.getLikedCineIds().add(cine.objectId);		
					
					animHeart.startAnimation((Animation) animHeart.getTag());
	
					setLikesInterface(currentCinemagraph.likes+1, cine);
					
					likeButton.setEnabled(false);
	
					ad.likeCinemagraph(cine, props, new AppData.UpdateCinemagraphCallback() {
	
						@Override
						public void onSuccess(Cinemagraph cinemagraph) {

							// On success the row adopts the returned cine, so later counts build
							// on server values, unless it was rebound to another cine meanwhile.
							if (currentCinemagraph != null && currentCinemagraph.isSameAs(cinemagraph)) {
								currentCinemagraph = cinemagraph;
							}
							likeButton.setEnabled(!isCreatedByCurrentUser);

						}
	
						@Override
						public void onFailure(Cinemagraph cinemagraph) {
	
							try {								
								AppUtils.FactAppData().getLikedCineIds().remove(cinemagraph.objectId);
									
								if (currentCinemagraph != null && currentCinemagraph.isSameAs(cinemagraph)) {
									// Rolls back to the cine's stored likes; the optimistic count
									// was never written into the cine, so this restores the
									// previous value.
									setLikesInterface(currentCinemagraph.likes, cinemagraph);
								}
								likeButton.setEnabled(!isCreatedByCurrentUser);
	
							} catch (Exception e) {
								AppUtils.logException(e);
							}
						}
					});
				} else {
					// For example, 3 likes display 2 at once, and 0 stays 0. Unlike the repost
					// path, the id is removed here before the request.
					setLikesInterface(currentCinemagraph.likes > 0 ? currentCinemagraph.likes-1 : 0, cine);
					ad.getLikedCineIds().remove(cine.objectId);
					
					activateButton(likeButton, false);
					likeButton.setEnabled(false);
	
					ad.unlikeCinemagraph(cine, new AppData.UpdateCinemagraphCallback() {
	
						@Override
						public void onSuccess(Cinemagraph cinemagraph) {
							
							// Shows currentCinemagraph.likes after success, so the displayed count
							// depends on what that object holds.
							AppUtils.FactAppData().getLikedCineIds().remove(cinemagraph.objectId);
							if (currentCinemagraph != null && currentCinemagraph.isSameAs(cinemagraph)) {
								setLikesInterface(currentCinemagraph.likes, cinemagraph);
							}
							likeButton.setEnabled(!isCreatedByCurrentUser);
						}
	
						@Override
						public void onFailure(Cinemagraph cinemagraph) {
	
							if (currentCinemagraph != null && currentCinemagraph.isSameAs(cinemagraph)) {
								setLikesInterface(currentCinemagraph.likes, cinemagraph);
							}
							likeButton.setEnabled(!isCreatedByCurrentUser);
						}
					});
				}
			}
		}
	}

	/**
	 * Returns false and asks the host to show login when there is no app user or it is not
	 * authorized; every action button checks this first.
	 */
	private boolean checkAuthorizedTryLogin(){
	
	    boolean isAuthorized=true;
	
		if (AppUtils.FactAppUser() == null || !AppUtils.FactAppUser().isAuthorizedWithQuavoria()){
	
			isAuthorized =false;
	
			if (mCallbacks != null) {
				mCallbacks.onNeedLogin();
			}
	
		}
		return isAuthorized;
	}

	public Cinemagraph getCinemagraph() {
		return currentCinemagraph;
	}
	
	public void setCinemagraph(Cinemagraph cine, int position){
		setCinemagraph(cine, position, false);
	}
	
	/**
	 * Rebinds only when the cine differs or forceReload is set, so repeated binds from the adapter
	 * do not restart playback. The old VideoView is removed and released first, and a null cine
	 * leaves the row with no video and state UNINITIALISED.
	 */
	public void setCinemagraph(Cinemagraph cine, int position, boolean forceReload){

        Log.d(TAG, "setCinemagraph(Cinemagraph cine, int position, boolean forceReload), position: "+position);

		this.position = position;

		if (currentCinemagraph == null || !currentCinemagraph.isSameAs(cine) || forceReload) {
			
			removeVideo();
			if (currentCinemagraph != null) {
				currentCinemagraph.isSameAs(cine);
			}

			currentCinemagraph = cine;
			
			state = RowState.UNINITIALISED;
	
			if (currentCinemagraph != null) {

				state = RowState.NEW_CINE;

				setupCineData(cine);
				// getVideo builds a fresh VideoView here, since removeVideo just cleared the old
				// one.
				getVideo().setCinemagraph(cine);
				downloadCine();
			}
			
			// Runs even when cine is null, in which case isCreatedByCurrentUser still holds the
			// value from the last bind.
			if (likeButton != null) {
				likeButton.setEnabled(!isCreatedByCurrentUser);
			}
			
			if (repostButton != null) {
				repostButton.setEnabled(!isCreatedByCurrentUser);
			}
		}
	}
	
	/**
	 * Hides the video and shows the spinner, then asks the asset manager for the file. When the
	 * file is on disk and nothing is still downloading, it plays at once; otherwise the row waits
	 * at CINE_LOADING until assetDelegate.didLoadAsset calls playVideo.
	 */
	private void downloadCine(){

        Log.d(TAG, "downloadCine()");
	
		if (currentCinemagraph != null) {
		
			getVideo().setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
	
			// The delegates are added on every download, and their handlers filter events by the
			// current cine.
			CinemagraphAssetManager.defaultManager().addDelegate(assetDelegate);
	
			AppUtils.FactAppData().addDelegate(dataDelegate);
	
			File cineAsset = CinemagraphAssetManager.defaultManager().asyncLoadAssetForCinemagraph(currentCinemagraph, false);

			//If we already have a file, go ahead and play the video otherwise wait until download complete to play, which will occur via didLoadAsset delegate callback
			if (cineAsset != null && cineAsset.exists() && !CinemagraphAssetManager.defaultManager().isDownloadingCinemagraph(currentCinemagraph) && !currentCinemagraph.isDownloading()) {
				// Makes the cached file readable by every user.
				cineAsset.setReadable(true, false);

		        if (shouldLoadPreviewThumb) {
		        	layout.setBackgroundColor(Color.TRANSPARENT);
		        	
		        	setVideoPreview(cineAsset, currentCinemagraph);
		        }
				
				playVideo(cineAsset.getAbsolutePath());
				
			} else {
				state = RowState.CINE_LOADING;
				progressBar.setProgress(0);

		        if (shouldLoadPreviewThumb) {
		        	layout.setBackgroundColor(Color.TRANSPARENT);
		        }
			}
		}
	}
	
	/**
	 * Extracts the first frame on a background thread and, back on the UI thread, sets it as the
	 * video frame background. The current-cine check runs both before extracting and before
	 * applying, because the row may be rebound in between; the stale result is then dropped.
	 */
	public void setVideoPreview(File cineFile, Cinemagraph cinemagraph) {
		new AsyncTask<Object, Integer, Bitmap>() {
			
			Cinemagraph cine;
	
			@Override
			protected Bitmap doInBackground(Object... params) {


				File cineFile = (File) params[0];
				cine = (Cinemagraph) params[1];
				
				Bitmap firstFrame = null;
				
				if (cineFile.exists() && currentCinemagraph != null && currentCinemagraph.isSameAs(cine)) {  // just double check it's finished downloaded

			        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			        try {
			        	retriever.setDataSource(cineFile.getPath());
			        	
			        	// OPTION_CLOSEST_SYNC takes the sync frame nearest time 0, which avoids
			        	// decoding up to an exact timestamp.
			        	firstFrame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

			        } catch (IllegalArgumentException e) {
			            e.printStackTrace();
			        }

				}
				
				return firstFrame;
			}
			
			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			protected void onPostExecute(Bitmap result) {
			
				if (result != null && cine != null && currentCinemagraph != null && currentCinemagraph.isSameAs(cine)) {
		            layout.setBackground(new BitmapDrawable(result));
		        }
			}
			
		}.execute(cineFile, cinemagraph);
	}
    
	/**
	 * Detaches and releases the player, logging any failure, and always clears the field so the
	 * next getVideo creates a new one.
	 */
	private void removeVideo(){
        if (video != null) {

            try {
                layout.removeView(video);
                video.release();
            } catch (Exception e) {
                AppUtils.logException(e);
            }

            video = null;
        }
	}
	
    /**
     * Lazily creates the VideoView and attaches it at index 0 of the frame layout, so it is drawn
     * beneath the frame's other children. The tap handler goes on the layout, not on the video, so
     * it survives video replacement.
     */
    private VideoView getVideo(){
    	if (video == null) {
    		video = new VideoView(getContext());
    		video.setBackgroundResource(android.R.color.transparent);
    		video.setOnCompletionListener(this);
    		video.setOnPreparedListener(this);
    		video.setOnErrorListener(this);
    		layout.addView(video, 0);
    		video.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    		layout.setOnTouchListener(new OnTouchListener() {

                // Single versus double tap detection. Down at 0 ms sets cntr 1, and up posts the
                // single-tap runnable 250 ms ahead. A second down at 120 ms makes cntr 2, and an
                // up at 180 ms is within 250 ms, so it likes and cancels the pending single tap. A
                // second down after 250 ms with cntr still above 0 starts a new count at 1.
                private final long DURATION = 250l;
                private long startTime = 0;

                private int cntr = 0;
                private Runnable mOneTapRunnable = new Runnable() {
                    public void run() {
                        mCallbacks.onVideoClicked(video);
                        cntr = 0;
                        return;
                    }
                };
                @Override
                public boolean onTouch(View v, final MotionEvent event) {
                    // Returning false when disabled or without callbacks lets the touch pass to
                    // other views; otherwise every event is consumed.
                    if (!isEnabled() || mCallbacks == null)
                        return false;

                    long now = System.currentTimeMillis();
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            // reset on taking too long
                            if (now - startTime > DURATION && cntr > 0) {
                                startTime = now;
                                cntr = 1;
                            } else if (cntr == 0) {
                                startTime = now;
                                ++cntr;
                            } else {
                                ++cntr;
                            }
                        } break;
                        case MotionEvent.ACTION_UP: {
                            Log.d(TAG, "onTouch(): cntr = "+cntr+"; duration = "+Long.toString(now - startTime));
                            if (cntr >= 2) {
                                if (now - startTime <= DURATION && isEnabled()) {
                                    // Double tap!!
                                    Log.d(TAG, "onTouch() - Double click!");
                                    // A double tap only adds likes: it never unlikes, and it is
                                    // ignored on the user's own cines.
                                    if (!isCreatedByCurrentUser && !likeButton.isActivated()) {
                                        didTapLikeButtonForQuavoriaCellView(currentCinemagraph);
                                    }
                                    removeCallbacks(mOneTapRunnable);
                                }
                                cntr = 0;
                                // Reset
                            } else if (mCallbacks != null) {
                                postDelayed(mOneTapRunnable, DURATION);
                            }
                        } break;
                    }
                    return true;
                }

            });
    	}
    	return video;
    }
    
    /**
     * Marks preparing, makes the view visible and sets the path; the player reports back through
     * onPrepared or onError.
     */
    private void playVideo(String toPlay){

        state = RowState.CINE_PREPARING;

        if (video == null) {
        	video = getVideo();
        }
    	
		showVideoView();

        AppUtils.log("Fact", "setPath: "+toPlay);
		video.setVideoPath(toPlay);

    }
    
    /**
     * Returns the screen y of the video's middle, or 0 when no video exists; for example, a top at
     * 400 px with a height of 300 gives 550.
     */
    public int getVerticalCenterOfVideo() {
    	
    	int centerY = 0;
    	
    	if (video != null) {
    		int[] location = new int[2];
            video.getLocationOnScreen(location);
            
            centerY = location[1]+(video.getHeight()/2);
    	}
    	
    	return centerY;
    }
    
    /**
     * Hides the spinner, sets the volume and shows the video; it runs both when playback is
     * requested and again once it is prepared.
     */
    @SuppressWarnings("deprecation")
	private void showVideoView(){
    
		progressBar.setVisibility(View.INVISIBLE);

		getVideo().setToAppropriateVolume();
		
		getVideo().setVisibility(View.VISIBLE);
		
        if (shouldLoadPreviewThumb) {
        	layout.setBackgroundColor(Color.TRANSPARENT);
        }
	}
    
    /**
     * Delegates the comment UI to the host. When a comment is made, the replied comment is linked
     * and the comment is posted through AppData, whose success event comes back through
     * dataDelegate and refreshes this row.
     */
    private void showCommentDialog(final Cinemagraph cine) {
		if (mCallbacks != null) {
			mCallbacks.onCommentClicked(cine, new CommentFragment.CommentFragmentDelegate() {
				
				@Override
				public void onCommented(Cinemagraph cinemagraph, Comment comment,
						Comment repliedComment) {
					
					if (cinemagraph != null) {
						
						comment.repliedComment = repliedComment;
						
						AppUtils.FactAppData().commentToCinemagraph(cinemagraph, comment);
						
					}					
				}
			});
		}
    }
	@Override
    public void onCompletion(MediaPlayer mediaPlayer) {
		AppUtils.log("onCompletion");
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {}

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
    	Log.e(TAG, "Video View onerror");
        return true;
    }
    
    private void updateUIWithCurrentCine(){
    	setupCineData(currentCinemagraph);
    }
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		AppUtils.log("focusChanged");
	}
	/**
	 * Reaching prepared also repeats showVideoView and notifies the host that a video has started.
	 */
	@Override
	public void onPrepared(final MediaPlayer mp) {

        state = RowState.CINE_VIDEO_PREPARED;

		showVideoView();

		if (mCallbacks != null){
			mCallbacks.onVideoStarted();
		}
		
    }
	
    public void resumeVideo(){
    }
    

	@Override
	public void onStartTemporaryDetach() {
		AppUtils.log("onStartTemporaryDetach");
	}
	
	@Override
	public void onFinishTemporaryDetach() {
		AppUtils.log("onStartTemporaryDetach");
	}

	/**
	 * Both readiness methods go through getVideo, so calling them creates and attaches a VideoView
	 * if none exists.
	 */
	public void setIsReadyForPrepare(boolean isReady){
		getVideo().setIsReadyForPrepare(isReady);
	}
	public boolean isReadyForPrepare(){
		return getVideo().isReadyForPrepare();
	}
	
	/**
	 * Unlike the readiness methods it never creates a video; errors are logged and swallowed.
	 */
	public void updateVolume() {
		try {
			if (video != null)
				video.setToAppropriateVolume();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}
}
