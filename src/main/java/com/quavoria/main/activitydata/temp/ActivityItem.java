/*
 * Groups the callback interfaces through which activity row views report taps on users,
 * cinemagraphs and messages to their host. The adapter hands the same instances to each row it
 * builds.
 */
package com.quavoria.main.activitydata.temp;

import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.main.coredata.Comment;

import java.util.List;

public abstract class ActivityItem
{
	public interface UserProfileCallback
	{
		void onUserProfileClicked(AppUser user);
	}

	public interface UserListCallback
	{
		void onUserListClicked(List<AppUser> users);
	}

	public interface CineDetailsCallback
	{
		void onCineDetailsClicked(Cinemagraph cine);
	}

	public interface CineListCallback
	{
		void onCineListClicked(List<Cinemagraph> cines);
	}

	public interface MessageReplyCallback
	{
		void onMessageReplyClicked(Cinemagraph cine, Comment message);
	}
}
