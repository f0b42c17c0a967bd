/*
 * Supplies an ordered list of Cinemagraph objects to a CinemagraphDataSourceDelegate, either from
 * a fixed local list or from a server feed fetched a page at a time through ServerBridge. refresh
 * asks for the first page and replaces the list, and loadNext asks for the page after the last
 * held item. Each server reply is parsed on a background AsyncTask and then merged on the main
 * thread by postRequestProcessingForUpToId, which reports inserted and deleted ranges to the
 * delegate. The state field stops a second request from starting while one is pending. The
 * delegate field is set by refresh or loadNext, so one of them must run before any reply arrives.
 */
package com.quavoria.main;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.main.coredata.Comment;
import com.quavoria.main.coredata.ServerBridge;
import com.quavoria.utils.CineAssert;
import com.quavoria.utils.ExternalMediaException;
import com.loopj.android.http.AsyncHttpClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CinemagraphDataSource
{
	protected static final String TAG = "CinemagraphDataSource";
	
	public CinemagraphDataSourceDelegate delegate;
	
		
	/**
	 * For remote types this starts empty and is replaced or appended to only in
	 * postRequestProcessingForUpToId.
	 */
	public List<Cinemagraph>				cinemagraphs;
	/**
	 * Paging cursor: null during refresh, otherwise the objectId of the last held item when
	 * loadNext ran.
	 */
	String									currentUpToId;
	/**
	 * Handle of the pending request; it is cleared when a reply or failure arrives, and loadNext
	 * cancels it if it is still set.
	 */
	AsyncHttpClient							cinemagraphRequest;
	ServerBridge							serverBridge;
	/**
	 * Null until the first request; a null value counts as not refreshing in every check.
	 */
	CinemagraphDataSourceState				state;
	/**
	 * Only the remote constructor sets this, to true; loadNext asserts it on the remote path only,
	 * so local sources never check it.
	 */
	boolean									canRefresh;
	CinemagraphDataSourceType				type;
	AppUser									user;
	String									tagName;
	Cinemagraph								cinemagraph;
	String									customFeedId;
	/**
	 * Ids already delivered since the last refresh, used to drop repeats for the Home and Personal
	 * types only.
	 */
	Set<String>								seenCinemagraphsIds;
	
	public enum	CinemagraphDataSourceType
	{
		CinemagraphDataSourceTypeLocal,
		CinemagraphDataSourceTypeRemoteLatest,
		CinemagraphDataSourceTypeRemoteFeatured,
		CinemagraphDataSourceTypeRemotePersonal,
		CinemagraphDataSourceTypeRemoteHome,
		CinemagraphDataSourceTypeRemoteCreation,
		CinemagraphDataSourceTypeRemoteLike,
		CinemagraphDataSourceTypeRemoteTagged,		
		CinemagraphDataSourceTypeRemotePublicCreations,
		CinemagraphDataSourceTypeRemoteLocation,
		CinemagraphDataSourceTypeRemoteCustom
	}
	
	public enum	CinemagraphDataSourceState
	{
		CinemagraphDataSourceStateIdle,
		CinemagraphDataSourceStateRefreshing
	};
	
	/**
	 * serverBridge, state and the other remote fields stay null here, which is fine because both
	 * refresh and loadNext return the whole list for the Local type before touching them.
	 */
	public CinemagraphDataSource( List<Cinemagraph> used_cinemagraphs )
	{
		this.cinemagraphs = AppUtils.FactReverseArray(used_cinemagraphs);
		this.type = CinemagraphDataSourceType.CinemagraphDataSourceTypeLocal;
	}
	
	public CinemagraphDataSource( CinemagraphDataSourceType used_type, AppUser used_user, String tag_name, Cinemagraph reference_video, String used_custom_feed_id )
	{
		// The assertion accepts every type except Local.
		CineAssert.assertEquals(true,
			(used_type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteLatest || used_type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteFeatured || used_type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemotePersonal || used_type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteHome || used_type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteCreation || (used_type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteLike) || used_type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteTagged || used_type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemotePublicCreations || used_type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteLocation || used_type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteCustom));
		this.cinemagraphs = new ArrayList<Cinemagraph>();
		this.type = used_type;
		this.serverBridge = ServerBridge.bridge();
		this.canRefresh = true;
		this.user = used_user;
		this.tagName = tag_name;
		this.customFeedId = used_custom_feed_id;
		this.seenCinemagraphsIds = new HashSet<String>();
		this.cinemagraph = reference_video;
	}
	
	/**
	 * Default page size; packetSize raises it for tagged feeds.
	 */
	static int kCinemagraphDataSourcePacketSize = 30;
	
	public static CinemagraphDataSource dataSourceWithCinemagraphs( List<Cinemagraph> used_cinemagraphs )
	{
		return new CinemagraphDataSource( used_cinemagraphs );
	}
	
	/**
	 * Each dataSourceWithRemoteType overload fills one context (tag name, user, custom feed id
	 * with user, or reference cinemagraph) or none, and passes null for the rest.
	 */
	public static CinemagraphDataSource dataSourceWithRemoteType( CinemagraphDataSourceType used_type, String tag_name )
	{
		return new CinemagraphDataSource(used_type, null, tag_name, null, null);
	}
	
	public static CinemagraphDataSource dataSourceWithRemoteType( CinemagraphDataSourceType used_type, AppUser used_user )
	{
		return new CinemagraphDataSource(used_type, used_user, null, null, null);
	}

	public static CinemagraphDataSource dataSourceWithRemoteType( CinemagraphDataSourceType used_type, String used_feed_id, AppUser used_user )
	{
		return new CinemagraphDataSource(used_type, used_user, null, null, used_feed_id);
	}

	public static CinemagraphDataSource dataSourceWithRemoteType( CinemagraphDataSourceType used_type, Cinemagraph reference_video )
	{
		return new CinemagraphDataSource(used_type, null, null, reference_video, null);
	}
	
	public static CinemagraphDataSource dataSourceWithRemoteType( CinemagraphDataSourceType used_type )
	{
		return new CinemagraphDataSource(used_type, null, null, null, null);
	}
	
	public String feedId()
	{
		// Maps the type to the feed name sent to the server; Local gives null. For the Custom
		// type, refresh and loadNext send customFeedId instead of this value.
		return (type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteLatest ? "latest" :
			(type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteFeatured ? "newAndNoteworthy" :
				(type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteHome ? "homeNoFollow" :
						(type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemotePersonal ? "personal" : 
							(type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteCreation ? "creations" :
								(type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteLike ? "likes" :
									(type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteTagged ? "search" :
										(type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemotePublicCreations ? "publicCreations" :
											(type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteLocation ? "aroundCine" :
												(type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteCustom ? "null" : null))))))))));
	}
	
	int packetSize()
	{
		// Tagged feeds ask for 100 items per page; every other type asks for 30.
		return type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteTagged ? 100 : kCinemagraphDataSourcePacketSize;
	}
	
	public void refresh( CinemagraphDataSourceDelegate used_delegate )
	{
		this.delegate = used_delegate;
		if ( this.type == CinemagraphDataSourceType.CinemagraphDataSourceTypeLocal )
		{
			// A local source reports every item as inserted and nothing as deleted; for example, 5
			// items give Range(0, 5) and Range(0, 0).
			this.delegate.dataSource(this, new Range(0, this.cinemagraphs.size()), new Range(0, 0));
		}
		else
		{
			// While a request is pending this returns at once, but the delegate was already
			// replaced above, so the pending reply reaches the new delegate.
			if ( this.state == CinemagraphDataSourceState.CinemagraphDataSourceStateRefreshing )
			{
	            return;
	        }
			// A null cursor makes postRequestProcessingForUpToId replace the list instead of
			// appending to it.
			this.currentUpToId = null;
			this.state = CinemagraphDataSourceState.CinemagraphDataSourceStateRefreshing;
			// Starting a new set means items seen before the refresh can appear again.
			this.seenCinemagraphsIds = new HashSet<String>();
			final String used_feed_id = this.type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteCustom ? this.customFeedId : this.feedId();
			this.cinemagraphRequest = this.serverBridge.getCinemagraphsForFeedId(
				used_feed_id,
				null,
				null,
				this.packetSize(),
				this.user,
				this.tagName,
				this.cinemagraph,
				new ServerBridge.Callback() {
	                // Success is parsed off the main thread first; failure resets state directly.
	                public void onSuccess(Map<String, Object> userData) {
	                    asyncPostRequestProcessingForUserData( userData );
	                }
	                public void onFailure(Map<String, Object> userData) {
	                    networkFailureForUserData( userData );
	                }
	            }
			);
		}		
	}
	
	void search( String search_string )
	{
		
	}
	
	public void loadNext( CinemagraphDataSourceDelegate used_delegate )
	{
		this.delegate = used_delegate;
		if ( this.type == CinemagraphDataSourceType.CinemagraphDataSourceTypeLocal )
		{
			this.delegate.dataSource(this, new Range(0, this.cinemagraphs.size()), new Range(0, 0));
		}
		else
		{
			CineAssert.assertTrue(this.canRefresh);
			// With nothing held there is no last objectId to page from, so this falls back to a
			// full refresh.
			if ( this.cinemagraphs.size() == 0 )
			{
				this.refresh(used_delegate);
			}
			else
			{
				if ( this.state == CinemagraphDataSourceState.CinemagraphDataSourceStateRefreshing )
				{
		            return;
		        }
				// This is reached only when state is not Refreshing. cancelServerRequests, for
				// example, sets Idle but leaves this handle set, so any such handle is cancelled
				// before a new request replaces it.
				if ( this.cinemagraphRequest != null )
				{
					this.serverBridge.cancelRequest(this.cinemagraphRequest);
					this.cinemagraphRequest = null;
					this.state = CinemagraphDataSourceState.CinemagraphDataSourceStateIdle;
				}
				// The reply is appended later only if the list's last objectId still equals this
				// cursor, so a refresh that lands in between makes this page be dropped.
				this.currentUpToId = this.cinemagraphs.get( this.cinemagraphs.size() - 1 ).objectId;
				this.state = CinemagraphDataSourceState.CinemagraphDataSourceStateRefreshing;
				final String used_feed_id = this.type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteCustom ? this.customFeedId : this.feedId();
				this.cinemagraphRequest = this.serverBridge.getCinemagraphsForFeedId(
					used_feed_id,
					this.currentUpToId,
					null,
					this.packetSize(),
					this.user,
					this.tagName,
					this.cinemagraph,
					new ServerBridge.Callback() {
		                public void onSuccess(Map<String, Object> userData) {
		                    asyncPostRequestProcessingForUserData( userData );
		                }
		                public void onFailure(Map<String, Object> userData) {
		                    networkFailureForUserData( userData );
		                }
		            }
				);
			}
		}
	}
	
	/**
	 * This sets Idle without clearing cinemagraphRequest or notifying the delegate.
	 */
	public void cancelServerRequests()
	{
		if ( this.serverBridge != null )
		{
	        this.serverBridge.cancelAll();
	    }
	    this.state = CinemagraphDataSourceState.CinemagraphDataSourceStateIdle;
	}
	
	/**
	 * A null array gives a null result, which postRequestProcessingForUpToId reports as a failure;
	 * elements for which cinemagraphFromJSON returns null are skipped.
	 */
	ArrayList<Cinemagraph> parseCinemagraphs( Map<String, Object> user_data, JSONArray cinemagraphs_json_object )
	throws ExternalMediaException {
		ArrayList<Cinemagraph>	result = null;	
		
		if ( cinemagraphs_json_object != null )
		{
			result = new ArrayList<Cinemagraph>();
			for (int i = 0; i < cinemagraphs_json_object.length(); i++) 
			{
				JSONObject c = null;
				Cinemagraph cine_video;
				try {
					c = (JSONObject) cinemagraphs_json_object.get(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				cine_video = Cinemagraph.cinemagraphFromJSON(c);
				if ( cine_video != null )
				{
					result.add(cine_video);
				}
			}
		}	
		return result;
	}
	
	void postRequestProcessingForUpToId( String used_upToId, ArrayList<Cinemagraph> used_cinemagraphs_raw )
	{
		// The merge mutates the list and calls the delegate, so it must run on the main thread,
		// which onPostExecute provides.
		CineAssert.assertEquals( Looper.myLooper(), Looper.getMainLooper() );
		this.state = CinemagraphDataSourceState.CinemagraphDataSourceStateIdle;
		this.cinemagraphRequest = null;
		int old_length;
		if ( used_cinemagraphs_raw == null )
		{
			this.delegate.failedToInsertCinemagraphsForDataSource( this );
		}
		else
		{
			ArrayList<Cinemagraph> used_cinemagraphs = new ArrayList<Cinemagraph>();
			// Home and Personal feeds drop an item whose id was already delivered.
			boolean should_prune_for_duplicates = (this.type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteHome || this.type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemotePersonal);
			for ( Cinemagraph c : used_cinemagraphs_raw )
			{
				String c_id;
				// A repost is keyed by its original's objectId. For example, A, B and then a
				// repost of A keep only A and B.
				if ( c.originalCinemagraphContext != null )
				{
					c_id = c.originalCinemagraphContext.objectId;
				}
				else
				{
					c_id = c.objectId;
				}
				if ( !should_prune_for_duplicates )
				{
					used_cinemagraphs.add(c);
				}
				else if ( !this.seenCinemagraphsIds.contains(c_id) )
				{
					used_cinemagraphs.add(c);
					this.seenCinemagraphsIds.add(c_id);
				}
			}
			
			if ( this.type == CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteTagged && this.tagName != null )
			{
				AppUser app_user = AppUtils.FactAppUser();
				if ( app_user.getSavedSearches().contains(this.tagName) )
				{
					
				}
				else
				{
					
				}
			}
			// If the list was empty, or the request was a refresh, the list is replaced and the
			// old items are reported deleted; for example, 20 held and 30 new give inserted
			// Range(0, 30) and deleted Range(0, 20).
			if ( used_cinemagraphs.size() > 0 )
			{
				if ( used_upToId == null || this.cinemagraphs.size() == 0 )
				{
					old_length = this.cinemagraphs.size();
					this.cinemagraphs = used_cinemagraphs;
					this.delegate.dataSource(this, new Range(0, used_cinemagraphs.size()), new Range(0, old_length));
					return;
				}
				Cinemagraph last_current_cine = this.cinemagraphs.get(this.cinemagraphs.size() - 1);
				// Appends only when the cursor still matches the list's last item; for example, 30
				// held and 25 new give inserted Range(30, 25).
				if ( last_current_cine.objectId.equals(used_upToId) )
				{
					old_length = this.cinemagraphs.size();
					this.cinemagraphs.addAll(used_cinemagraphs);
					this.delegate.dataSource(this, new Range( old_length, used_cinemagraphs.size() ), new Range(0, 0));
					return;
				}
			}				
			// An empty page after pruning, or a cursor that no longer matches, leaves the list
			// unchanged and reports empty ranges; a refresh that returns nothing therefore keeps
			// the old items.
			this.delegate.dataSource(this, new Range(0, 0), new Range(0, 0));
		}
	}
	
	/**
	 * Carries either the parsed list or an error reason from doInBackground to onPostExecute.
	 */
	private class PostProcessingResponse
	{
		private List<Cinemagraph> cinemagraphs;
		
		private boolean error = false;
		
		private String errorReason;

		public List<Cinemagraph> getCinemagraphs() {
			return cinemagraphs;
		}

		public void setCinemagraphs(List<Cinemagraph> cinemagraphs) {
			this.cinemagraphs = cinemagraphs;
		}

		public boolean isError() {
			return error;
		}

		public void setError(boolean error) {
			this.error = error;
		}

		public String getErrorReason() {
			return errorReason;
		}

		public void setErrorReason(String errorReason) {
			this.errorReason = errorReason;
		}
		
	}
	
	/**
	 * Parsing and updateAllTags on every comment run in doInBackground; onPostExecute runs on the
	 * main thread and either merges the result or reports a storage failure.
	 */
	public void asyncPostRequestProcessingForUserData( Map<String, Object> user_data )
	{
		new AsyncTask<Object, Integer, PostProcessingResponse>() {
			
			// Set in doInBackground and read in onPostExecute; AsyncTask runs these two in that
			// order.
			Map<String, Object> userData;
			
			@Override
			protected PostProcessingResponse doInBackground(Object... params) {
				userData = (Map<String, Object>)params[0];	
				// A reply without a parsed JSON object becomes an error and goes to
				// storageFailureForUserData.
				JSONObject json_object_response = (JSONObject)AppUtils.FactSafeObjectForKey(userData, "jsonObjectResponse");
				PostProcessingResponse response;
				if(json_object_response == null)
				{
					response = new PostProcessingResponse();
					response.setError(true);
					response.setErrorReason("null returned from parsing json data");
					
				}
				else
				{
					// optJSONArray yields null when the key is absent or is not an array.
					JSONArray used_cinemagraphs_raw = json_object_response.optJSONArray("quavoriaList");
					response = new PostProcessingResponse();
					try {
						List<Cinemagraph> cines = parseCinemagraphs(userData, used_cinemagraphs_raw);
						if(cines != null && cines.size() > 0)
						{
							for(Cinemagraph c : cines)
							{
								if(c.comments != null && c.comments.size() > 0)
								{
									for(Comment comment : c.comments)
									{
										comment.updateAllTags();
									}
								}
							}
						}
						response.setCinemagraphs(cines);
					} catch (ExternalMediaException e) {
						response.setError(true);
						response.setErrorReason(e.getMessage());
					}
					
				}
				
				return response;
			}			
			
			@Override
			protected void onPostExecute(PostProcessingResponse response) {
				// Both a missing JSON object and an ExternalMediaException arrive here with their
				// reason text.
				if(response == null || response.isError())
				{
					storageFailureForUserData( userData, response.getErrorReason() );
				}
				else
				{
					// A reply without the list gives null, which postRequestProcessingForUpToId reports.
					Log.d(TAG, "number of cinemagraphs: " + (response.getCinemagraphs() != null ? response.getCinemagraphs().size() : 0));
					postRequestProcessingForUpToId( 
							(String)userData.get("upToId"), 
							(ArrayList<Cinemagraph>)response.getCinemagraphs()
					);
				}
			}
			
		}.execute(user_data);
	}
	
	public void networkFailureForUserData( Map<String, Object> user_data )
	{
		// The request is over, so state and the handle are cleared before the delegate is told,
		// letting it call refresh or loadNext again straight away.
		this.state = CinemagraphDataSourceState.CinemagraphDataSourceStateIdle;
		this.cinemagraphRequest = null;
		this.delegate.failedToInsertCinemagraphsForDataSource(this);
	}
	
	public void storageFailureForUserData( Map<String, Object> user_data, String error )
	{
		// This takes the same cleanup as a network failure but calls the delegate's storage
		// callback, passing the reason along.
		this.state = CinemagraphDataSourceState.CinemagraphDataSourceStateIdle;
		this.cinemagraphRequest = null;
		this.delegate.failedToInsertCinemagraphsStorage(this, error);
	}

	public CinemagraphDataSourceType getType() {
		return type;
	}
}
