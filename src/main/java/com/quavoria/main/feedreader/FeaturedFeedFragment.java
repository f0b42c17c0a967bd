package com.quavoria.main.feedreader;

import com.quavoria.main.AppUtils;
import com.quavoria.main.CinemagraphDataSource;
import com.quavoria.main.Range;
import com.quavoria.main.coredata.AppUser;

public class FeaturedFeedFragment extends FeedFragment
{	
	
	@Override
	public CinemagraphDataSource getCinemagraphDataSource() 
	{
		AppUser user = AppUtils.FactAppUser();
		// A signed-in user gets their own home feed; before login the featured feed is requested
		// as this fixed user's home feed.
		if (!user.isAuthorizedWithQuavoria())
		{
			user = new AppUser();
			user.setObjectId("5644318");
		}
		
		return CinemagraphDataSource.dataSourceWithRemoteType(CinemagraphDataSource.CinemagraphDataSourceType.CinemagraphDataSourceTypeRemoteHome, user);
	}	
	
	@Override
	public void onResume()
	{
		super.onResume();
		if (getUserVisibleHint() && AppUtils.FactAppData().isNeedToShowHint())
			showHint();
	}
	
	@Override
	protected void onDataSourceCalled(CinemagraphDataSource dataSource, Range addedItems, Range removedItems)
	{
		super.onDataSourceCalled(dataSource, addedItems, removedItems);
		// The newest cine shown here is the one the camera's new-content badge counts from.
		if (dataSource.cinemagraphs.size() > 0)
		{
			AppUtils.FactAppData().setLastSeenCineInHomeFeed(dataSource.cinemagraphs.get(0).objectId);
			AppUtils.FactAppData().save();
		}
	}
}
