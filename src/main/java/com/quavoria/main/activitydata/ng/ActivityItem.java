/*
 * Lists the kinds of rows the activity feed can show and the clicks a row reports back to its
 * host. ActivityItemAdapter uses each constant's position in Type.values() as its view-type index,
 * so adding or reordering constants changes those indices.
 */
package com.quavoria.main.activitydata.ng;

import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.main.coredata.Comment;

import java.util.List;

public abstract class ActivityItem {

    public static enum Type {
        YOU_FOLLOW,
        YOU_LIKE,
        YOU_REPOST,
        YOU_TAG,
        FRIENDS_FOLLOW,
        FRIENDS_LIKE,
        MESSAGE_DIRECT,
        MESSAGE_COMMENT,
    }

    public static interface Callback {
        public void onUserProfileClicked(AppUser appUser);
        public void onUserListClicked(List<AppUser> users);
        public void onCineDetailsClicked(Cinemagraph cine);
        public void onCineListClicked(List<Cinemagraph> cines);
        /**
         * ActivityItemView passes a null cinemagraph here when the reply comes from a direct
         * message.
         */
        public void onMessageReplyClicked(Cinemagraph cine, Comment comment);
    }
}
