/*
 * Models one cinemagraph: server metadata, comments, place, sharing and sync state, and the local
 * paths where its movie and GIF are cached. Instances come from server JSON through
 * cinemagraphFromJSON, which fills fields with fromJSON and rejects incomplete records, or from a
 * freshly recorded movie through cinemagraphWithTmpMovieFilePath. Both end in
 * setupCachedTempPaths, which derives cache names from remotePath and fileId, so those must be set
 * first. Only @Expose fields are written by toJsonString, so creator, comments, place and download
 * state are left out. A repost links to its source through originalCinemagraphContext, and
 * creator, id and cache lookups follow that link.
 */
package com.quavoria.main.coredata;

import android.graphics.Rect;

import com.quavoria.main.AppUtils;
import com.quavoria.main.CinemagraphAssetManager;
import com.quavoria.main.Place;
import com.quavoria.main.SharingOptions;
import com.quavoria.main.filters.Sizei;
import com.quavoria.utils.CineAssert;
import com.quavoria.utils.ExternalMediaException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Cinemagraph {
	private static final String TAG = "Cinemagraph";


	/**
	 * Shared by every instance and used lazily by createdAt(); the pattern expects a numeric
	 * timezone offset after the seconds.
	 */
	private static SimpleDateFormat dateFormatYMD = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
	@Expose public String description;
	@Expose public String name;
	@Expose public String nameWithoutTags;
	@Expose public ArrayList<String> creatorTags;
	@Expose public String objectId;
	@Expose public String sourceId;
	@Expose public String finalMovieCachedGif;
	@Expose public String gifHtmlPath;
	@Expose public SharingOptions sharingOptions;
	/**
	 * Set in fromJSON only when both an id and a path are present; finalMovieURL3G is the same URL
	 * with the extension swapped to mp4.
	 */
	@Expose public URL finalMovieURL = null;
	@Expose public URL finalMovieURL3G = null;
	@Expose public String remotePath = null;
	@Expose private String thumbUrl;
	/**
	 * Not exposed, so toJsonString never writes it; fromJSON copies the app delegate's network
	 * flag here, and it then picks the playback URL and cache file.
	 */
	public boolean isWIFI = false;

	/**
	 * Local movie copy named with fileId; the HQ and LQ fields are per-remotePath cache files
	 * ending in mov and mp4, all set by setupCachedTempPaths.
	 */
	@Expose private String finalMovieCached;
	@Expose private String finalMovieCachedHQ;
	@Expose private String finalMovieCachedLQ;
	
	/**
	 * Set when the server record has an original_context, and consulted by getOriginalCreator,
	 * getOriginalObjectId and the cache lookups.
	 */
	@Expose public Cinemagraph originalCinemagraphContext;
	@Expose public int movieRotationDegrees; // in degrees
	@Expose public int likes;
	@Expose public int reposts;
	@Expose public int comment_count;
	@Expose public String createdAtString;
	/**
	 * Suffix for the local movie file name; fromJSON never sets it, so parsed cinemagraphs keep 0.
	 */
	@Expose private int fileId;

	public AppUser creator;
	public ArrayList<Comment> comments = new ArrayList<Comment>();
	public Place place;

	public static enum ShareState {
		NotReady, NeedsTumblr, NeedsTwitter, NeedsFacebook, Done
	};

	public static enum SyncState {
		NeedsNew, NeedsUpload, NeedsUpdate, Done
	};


	@Expose public boolean privacy;
	@Expose private Rect maskRegion;


	// Json encoded state 
	@Expose public SyncState syncState = SyncState.NeedsNew;
	@Expose public ShareState shareState;
	@Expose private boolean hasBeenSeen = false;

	private Date createdAt;
	@Expose private boolean isLocal = false;
	private boolean isDownloading = false;

	CinemagraphAssetManager.DownloadTask downloadTask;

	@Expose private int width;
	@Expose private int height;

	public Cinemagraph() {
		setDefaultValues();
	}
	
	public String getThumbUrl(){
		return this.thumbUrl;
	}

	public String toJsonString() {
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create(); // Do not include fields not exposed
		return gson.toJson(this);
	}

	public void fromJSON(JSONObject jsonDict, JSONObject creatorDict) throws ExternalMediaException {
		if (jsonDict != null) {
			// The contains check runs on a copy of the syncing list, not the live one; a
			// cinemagraph still syncing keeps its current syncState.
			ArrayList<Cinemagraph> cineCopy = null;
			AppData appData = AppUtils.FactAppData();
			if (appData.getSynchingCinemagraphs() != null)
				cineCopy = new ArrayList<Cinemagraph>(AppUtils.FactAppData().getSynchingCinemagraphs());

			if (cineCopy == null || cineCopy.contains(this) == false)
				syncState = SyncState.Done;

			likes = jsonDict.optInt("like_count");
			reposts = jsonDict.optInt("repost_count");
			comment_count = jsonDict.optInt("comment_count");

			createdAtString = jsonDict.optString("created_at", null);

			movieRotationDegrees = jsonDict.optInt("displayRotation");

			// A missing or empty name becomes Cine, so the title-comment step below never sees an
			// empty name.
			name = jsonDict.optString("name", "");
			if (name.length() == 0) {
				name = "Cine";
			}
			description = jsonDict.optString("desc", null);
			objectId = jsonDict.optString("id", null);
			// The path key wins and url is only a fallback; remotePath keeps the raw value, which
			// cache names and isSameAs rely on.
			String path = jsonDict.optString("path", null);
			if (path == null) {
				path = jsonDict.optString("url", null);
			}
			remotePath = path;
			if (objectId != null && path != null) {
				// The public prefix is swapped for the site host to make an absolute URL; if that
				// URL is malformed, finalMovieURL stays null and cinemagraphFromJSON rejects the
				// record.
				path = path.replaceAll("public", "http://cinemagr.am");
				try {
					finalMovieURL = new URL(path);
					path = path.replaceAll(".mov", ".mp4");
					finalMovieURL3G = new URL(path);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				isWIFI =  AppUtils.FactAppDelegate().isWIFI;
			}
			// An explicitly passed creator object takes precedence over the embedded user object.
			JSONObject object = creatorDict;
			if (object == null)
				object = jsonDict.optJSONObject("user");

			privacy = jsonDict.optBoolean("privacy", true);
			creator = AppUser.userFromJSON(object);

			// Uses path as the URL step left it: when that step ran, x.mov is already x.mp4, so
			// the swap below yields x.gif.
			String newGifHtmlPath = path;
			if (newGifHtmlPath != null) {
				gifHtmlPath = newGifHtmlPath.replaceAll("public", "http://cinemagr.am");
				gifHtmlPath = gifHtmlPath.replaceAll(".mp4", ".gif");
			}

			JSONObject originalContext = jsonDict.optJSONObject("original_context");
			if (originalContext != null) {
				// Parsed with the same rules, so an incomplete original context gives null and
				// this cinemagraph is not treated as a repost.
				this.originalCinemagraphContext = cinemagraphFromJSON(originalContext);
			}

			JSONArray commentsJSON = jsonDict.optJSONArray("comments");
			// comment_count becomes the list size, which includes any inserted title comment, so
			// it can exceed the server's count by one.
			comments = (ArrayList)insertCineNameAsFirstComment(Comment.commentsFromJSONArray(commentsJSON));
			this.comment_count = comments.size();
			// Place
			JSONObject locationDict = jsonDict.optJSONObject("location");
			if (locationDict != null) {
				Place place = new Place();
				place.city = locationDict.optString("city", null);
				place.country = locationDict.optString("country", null);
				place.latitude = locationDict.optDouble("latitude");
				place.longitude = locationDict.optDouble("longitude");
				place.objectId = locationDict.optString("id", null);
				// A place missing city, country or id is dropped, leaving this.place unchanged.
				if (place.city != null && place.country != null && place.objectId != null) {
					this.place = place;
				}
			}


			// Missing keys read as 0. Example: x 10, y 20, width 100, height 50 gives Rect(10, 20,
			// 110, 70).
			Integer boundsWidth = jsonDict.optInt("rect_width");
			Integer boundsHeight = jsonDict.optInt("rect_height");
			Integer boundsX = jsonDict.optInt("rect_x");
			Integer boundsY = jsonDict.optInt("rect_y");

			if (boundsHeight != null && boundsWidth != null && boundsX != null && boundsY != null) {
				// Rect takes left, top, right, bottom, so the offsets are added to width and height.
				this.maskRegion = new Rect(boundsX, boundsY, boundsX + boundsWidth, boundsY + boundsHeight);
			}

			this.width = jsonDict.optInt("width");
			this.height = jsonDict.optInt("height");

			this.thumbUrl = jsonDict.optString("thumb_url", null);
			
			// Runs last because cache names depend on remotePath, set above.
			setupCachedTempPaths();
		}
	}

	/**
	 * Returns a new list with a title comment prepended; the input is copied rather than changed,
	 * and null counts as empty.
	 */
	public List<Comment> insertCineNameAsFirstComment(List<Comment> comments) {
		List<Comment> ret;
		if (comments != null) {
			ret = new ArrayList<Comment>(comments);
		}
		else {
			ret = new ArrayList<Comment>();
		}

		boolean flNeedAdd = true;
		String lowerName = "";
		if (this.name != null) {
			lowerName +=this.name.toLowerCase(Locale.getDefault());
		}
		// No title for an empty name or the reserved site name, compared in lower case. A first
		// comment with the same createdAtString counts as an existing title, so calling this again
		// on its own output adds no duplicate.
		if (lowerName.length() == 0) {
			flNeedAdd = false;
		}
		else if (lowerName.equals("cinemagr.am")) {
			flNeedAdd = false;
		}
		else if (ret.size() > 0) {
			if (ret.get(0).createdAtString != null && ret.get(0).createdAtString.equalsIgnoreCase(this.createdAtString)) {
				flNeedAdd = false;
			}
		}

		if (flNeedAdd) {
			// The title is credited to the original creator, so a repost shows the source author's
			// caption.
			AppUser creator  = this.getOriginalCreator();
			Comment cineTitleAsComment = Comment.commentWithCommenter(creator);
			cineTitleAsComment.text = this.name;
			cineTitleAsComment.isTitle = true;
			cineTitleAsComment.createdAtString = this.createdAtString;
			ret.add(0, cineTitleAsComment);
		}
		return ret;
	}


	public AppUser getOriginalCreator() {
		return  (this.originalCinemagraphContext != null) ? this.originalCinemagraphContext.creator : this.creator; 
	}

	/**
	 * Returns null for null input or when createdAtString, objectId, creator or finalMovieURL is
	 * missing after parsing.
	 */
	public static Cinemagraph cinemagraphFromJSON(JSONObject jsonDict, JSONObject creatorDict) throws ExternalMediaException {
		Cinemagraph cinemagraph = null;
		if (jsonDict != null) {
			cinemagraph = new Cinemagraph();
			cinemagraph.fromJSON(jsonDict, creatorDict);
			if (cinemagraph.createdAtString == null || cinemagraph.objectId == null || cinemagraph.creator == null || cinemagraph.finalMovieURL == null) {
				cinemagraph = null;
			}
		}
		return cinemagraph;
	}

	/**
	 * False when the other cinemagraph is null or has no id; two instances with the same
	 * remotePath match even if their objectIds differ.
	 */
	public boolean isSameAs(Cinemagraph cine) {
		boolean ret = false;
		if (cine != null && originalCinemagraphId(cine) != null) {
			ret  = originalCinemagraphId(cine).equals(originalCinemagraphId(this));
		}	
		return ret;
	}

	/**
	 * Prefers remotePath and falls back to objectId; cinemagraph must be non-null.
	 */
	public static String originalCinemagraphId(Cinemagraph cinemagraph) {
		String ret;
		if (cinemagraph.remotePath != null) {
			ret = cinemagraph.remotePath;
		}
		else {
			ret = cinemagraph.objectId;
		}
		return ret;
	}

	public String getOriginalObjectId() {
		return (this.originalCinemagraphContext != null) ? this.originalCinemagraphContext.objectId : this.objectId;
	}

	/**
	 * cineJSON must be non-null, since its user object is read before delegating.
	 */
	public static Cinemagraph cinemagraphFromJSON(JSONObject cineJSON) throws ExternalMediaException {
		return cinemagraphFromJSON(cineJSON, cineJSON.optJSONObject("user"));
	}


	/**
	 * Example: finalMovie, fileId 7 and mov give finalMovie7.mov.
	 */
	String internalCreateUniqueFileName(String fileName, String extension) {
		return fileName + fileId + "." + extension;
	}

	/**
	 * Returns false and leaves the cache paths untouched when either base directory is
	 * unavailable. Example: remotePath public/a/b.mov gives public_a_b_mov, so each remote path
	 * gets its own HQ and LQ files, while every instance without one shares cachedFinalMovie.
	 */
	public boolean setupCachedTempPaths() throws ExternalMediaException {
		boolean ret = true;
		String pathCinemagrams = AppUtils.FactCachedCinemagramsPath();
		String pathDocuments = AppUtils.FactDocumentsPath();

		if (pathCinemagrams == null || pathDocuments == null) {
			ret =  false;
		}
		else {
			String fileName;
			if (remotePath == null) {
				fileName = "cachedFinalMovie";
			}
			else {
				fileName = remotePath.replaceAll("[./]+", "_");
			}
			finalMovieCachedHQ = pathCinemagrams+File.separator+fileName+".mov";
			finalMovieCachedLQ = pathCinemagrams+File.separator+fileName+".mp4";

			finalMovieCached = pathDocuments  + File.separator + internalCreateUniqueFileName("finalMovie", "mov");
			File gifFile;
			try {
				// The temp file only reserves a unique name: it is deleted at once and just the
				// path kept; on IOException the GIF path stays as it was and true is still
				// returned.
				gifFile = File.createTempFile("finalMovie_", ".gif", new File(pathDocuments));
				finalMovieCachedGif = gifFile.getPath();
				gifFile.delete();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return ret;
	}

	/**
	 * Called from the constructor; the -1 rotation stays until fromJSON or
	 * initWithTmpMovieFilePath overwrites it.
	 */
	public void setDefaultValues() {
		name = AppUtils.FactDefaultCinemagraphName();
		description = "";
		movieRotationDegrees = -1;
		privacy = true;
		sharingOptions = new SharingOptions();
	}


	/**
	 * Each delete has its own try, so a failure on the GIF, including a null path, still lets the
	 * movie file be deleted; failures are only logged.
	 */
	public void deleteFiles() throws ExternalMediaException {
		try {
			new File(this.finalMovieGifFilePath()).delete();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
		try {
			new File(this.finalMovieFilePath()).delete();
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	/**
	 * fileId must be assigned before setupCachedTempPaths, which builds the local movie name from
	 * it; the assertion requires the temp recording to exist, but it is not copied here.
	 */
	private Cinemagraph initWithTmpMovieFilePath(String tmpMovieFilePath, AppUser creator, SharingOptions sharingOptions, int fileId) throws ExternalMediaException {
		this.fileId = fileId;
		this.creator = creator;
		this.movieRotationDegrees = 90;

		File sourceFile = new File(tmpMovieFilePath);
		CineAssert.assertEquals(true, sourceFile.exists());

		this.sharingOptions = sharingOptions;
		this.fileId = fileId;
		setupCachedTempPaths();

		return this;
	}

	public static Cinemagraph cinemagraphWithTmpMovieFilePath(String tmpMovieFilePath, AppUser creator, SharingOptions sharingOptions, int fileId) throws ExternalMediaException {
		Cinemagraph cine = new Cinemagraph();
		cine.initWithTmpMovieFilePath(tmpMovieFilePath, creator, sharingOptions, fileId);
		// Stores a Date directly, so createdAtString stays null and createdAt() returns this value
		// without parsing.
		cine.setCreatedAt(System.currentTimeMillis());
		return cine;
	}



	/**
	 * Parses createdAtString on first use and caches the Date; a parse failure returns null and is
	 * retried on the next call.
	 */
	public Date createdAt() {
		if (createdAt == null && createdAtString != null) {
			try {
				createdAt = dateFormatYMD.parse(createdAtString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return createdAt;
	}

	private void setCreatedAt(long dateInMS) {
		this.createdAt = new Date(dateInMS);
	}


	/**
	 * Copies the temp movie to finalMovieCached; I/O errors are only printed.
	 */
	public void updateFinalMovieWithTmpMoviePath(String tmpMoviePath) {
		File sourceFile = new File(tmpMoviePath);
		File destFile = new File(this.finalMovieFilePath());

		try {
			AppUtils.copyFile(sourceFile, destFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String finalMovieFilePath() {
		return finalMovieCached;
	}
	public String finalMovieGifFilePath() {
		return finalMovieCachedGif;
	}
	/**
	 * Full URL on WIFI, the mp4 variant otherwise, using the flag captured at parse time.
	 */
	public URL finalMovieURLAutoQuality() {
		return isWIFI ? finalMovieURL :finalMovieURL3G;
	}


	/**
	 * Reposts resolve through the original. Otherwise a cinemagraph with no remote URL whose local
	 * movie exists uses that file; on WIFI, or when the HQ file already exists, the HQ cache is
	 * used, else LQ. Null when no local movie path was set up.
	 */
	public String finalMovieCachePath() {
		String cachePath; 
		if (this.originalCinemagraphContext != null) {
			cachePath = this.originalCinemagraphContext.finalMovieCachePath(); 
		}
		else {
			String movieCache = this.finalMovieFilePath();
			if (movieCache != null) {
				File cacheFile = new File(movieCache);
				if (this.finalMovieURL == null && this.finalMovieFilePath() != null && cacheFile.exists()) {
					cachePath = this.finalMovieFilePath();
				}
				else if (isWIFI || new File(this.finalMovieCachedHQ).exists()) {
					cachePath = this.finalMovieCachedHQ;
				} else {
					cachePath = this.finalMovieCachedLQ;
				}
			}
			else {
				cachePath = null;
			}
		}
		return cachePath; 
	}

	/**
	 * False while a download is in progress, even if a partial file exists.
	 */
	public boolean isFinalMovieCachedLocally() {
		boolean cached = false;
		if (!this.isDownloading) {
			if (this.originalCinemagraphContext != null) {
				cached = this.originalCinemagraphContext.isFinalMovieCachedLocally();
			} 
			else {
				if (this.finalMovieCachePath() != null && new File(this.finalMovieCachePath()).exists()) {
					cached = true;
				}
			}
		}
		return cached;
	}


	private ArrayList<Comment.Tag> allTags;
	/**
	 * Builds the deduplicated tag list from every comment once and caches it, so later comment
	 * changes are not reflected; synchronized stops concurrent first calls from building it twice.
	 */
	public synchronized ArrayList<Comment.Tag> allTags() {
		if(allTags == null) {
			ArrayList<Comment.Tag> tags = new ArrayList<Comment.Tag>(10);
			if (comments != null) {
				for (Comment comment: comments) {
					if (comment.allTags() != null) {
						for (Comment.Tag tag: comment.allTags()) {
							if (!tags.contains(tag)) {
								tags.add(tag);
							}
						}
					}
				}
			}
			allTags = tags;
		}
		return allTags;
	}

	public void setIsLocal(boolean state) {
		this.isLocal = state;
	}

	public boolean isLocal() {
		return this.isLocal;
	}

	public void setDownloadTask(CinemagraphAssetManager.DownloadTask task) {
		this.downloadTask = task;
	}

	public void setIsDownloading(boolean state) {
		this.isDownloading = state;
	}

	public boolean isDownloading() {
		return this.isDownloading;
	}

	public void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public Sizei getSize() {
		return new Sizei(this.width, this.height);
	}
	public boolean sawCached() {
		return hasBeenSeen;
	}
	public void setHasSeenCached() {
		this.hasBeenSeen = true;
	}


}
