package com.quavoria.main.feedreader;

import com.quavoria.main.CinemagraphDataSource;
import com.quavoria.main.coredata.AppUser;

public class FeaturedFeedFragment extends FeedFragment
{	
	
	@Override
	public CinemagraphDataSource getCinemagraphDataSource() 
	{
		AppUser user = new AppUser();
		// The featured feed is always requested as this fixed user's home feed.
		user.setObjectId("5644318");
		
		return CinemagraphDataSource.dataSourceWithRemoteType(CinemagraphDataSource.CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteHome, user);
	}	
	
}
