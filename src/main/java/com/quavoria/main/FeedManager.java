/*
 * Fetches the user's feed list from the server, parses it off the main thread and keeps the parsed
 * list in a single shared instance. getFeedList cancels any request still running, then either
 * hands back the cached list at once or asks ServerBridge for the "explore" list. A successful
 * response is parsed in an AsyncTask, and the outcome goes to the delegate stored by the latest
 * call, because every call overwrites that shared field.
 */
package com.quavoria.main;

import android.os.AsyncTask;

import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.ServerBridge;
import com.loopj.android.http.AsyncHttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedManager 
{
	public static FeedManager getInstance() {
		return FeedManager.instance;
	}
	
	private FeedManager() {
	}
	
	ServerBridge serverBridge = ServerBridge.bridge();
	private AsyncHttpClient httpRequest;
	private FeedManagerDelegate feedManagerDelegate = null;
	private List<CustomFeed> feedList = new ArrayList<CustomFeed>();  
	private static FeedManager instance = new FeedManager();
	
	
	public interface FeedManagerDelegate {
		public void onFailure( );
		public void onSuccess( List<CustomFeed> customFeedList );
	}
	
	/**
	 * Caps how many feeds are parsed from a response, so a response with three feeds yields a
	 * one-item list.
	 */
	private static int MAX_MULTIPLE_FEEDS = 1;
	
	public void getFeedList( AppUser appUser, boolean excludeFeaturedFeeds, FeedManagerDelegate delegate ) {
		if( delegate == null || serverBridge == null ) {
			return;
		}
		
		feedManagerDelegate = delegate;
		
		if( httpRequest != null ) {
			serverBridge.cancelRequest( httpRequest );
			httpRequest = null; 
		}
		
		// The cache is used only when featured feeds are not excluded and an earlier parse stored
		// at least one feed; otherwise the server is queried again.
		if( !excludeFeaturedFeeds && feedList.size() > 0 ) {
			feedManagerDelegate.onSuccess( feedList );
		}
		else {
			httpRequest = serverBridge.getFeedList( "explore", appUser, new ServerBridge.Callback() {
				
				@Override
				public void onSuccess( Map<String, Object> resultHash ) {
					asyncPostRequestProcessingForUserData( resultHash );
				}
				
				@Override
				public void onFailure( Map<String, Object> resultHash ) {
					httpRequest = null;
					feedManagerDelegate.onFailure();
				}
			} );
		}
	}
	
	private void asyncPostRequestProcessingForUserData( Map<String, Object> resultHash ) {
		new AsyncTask<Object, Void, List<CustomFeed>>() {

			private Map<String, Object> resultHash;

			@Override
			protected List<CustomFeed> doInBackground(Object... params) {
				resultHash = (Map<String, Object>) params[0];
				
				JSONObject responseJsonObject;
				JSONArray jFeedsList;
				int feedCounter = 0;
				String feedName = null;
				String feedUrl = null;				
				List<CustomFeed> processedFeedList;
				
				try {
					responseJsonObject = new JSONObject( (String)resultHash.get( "responseData" ) );
					jFeedsList = responseJsonObject.getJSONArray( "feeds" );	
					
					processedFeedList = new ArrayList<CustomFeed>();
				} catch (Exception e) {
					return null;
				}
				
				try {
					feedCounter = jFeedsList.length();
					// Clamps the loop count to MAX_MULTIPLE_FEEDS, so a response of 3 feeds gives
					// min(3, 1) = 1 iteration.
					feedCounter = (feedCounter > MAX_MULTIPLE_FEEDS) ? MAX_MULTIPLE_FEEDS : feedCounter; 
					
					for (int i = 0; i < feedCounter; i++) {
						// get a JSON object representing one feed
						JSONObject jsonObject = jFeedsList.getJSONObject(i);
						
						feedName = jsonObject.getString("name");
						feedUrl = jsonObject.getString("url");
						
						// One feed with an empty name or url ends the whole parse with null,
						// dropping the feeds already built.
						if( feedName == null || feedUrl == null || feedName.length() == 0 || feedUrl.length() == 0 )
							throw new Exception();
						
						// A leading slash is removed, so "/news" is stored as "news".
						if( feedUrl.charAt( 0 ) == '/' ) {
							feedUrl = feedUrl.substring( 1 ); 
						}
						
						CustomFeed item = new CustomFeed( feedName, feedUrl );
						processedFeedList.add( item );
					}
				} catch (Exception e) {
					return null;
				}
				
				return processedFeedList;
			}

			@Override
			protected void onPostExecute( List<CustomFeed> result ) {
				// A null result keeps the previous cache, and onSuccess still fires with that
				// older list, which may be empty.
				if( result != null ) {
					feedList = result;
				}
				
				feedManagerDelegate.onSuccess( feedList );
			}
			
		}.execute( resultHash );
	}
}
