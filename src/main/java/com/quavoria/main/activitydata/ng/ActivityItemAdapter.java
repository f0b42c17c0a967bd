/*
 * List adapter that turns each Activity into a row of one ActivityItem.Type and draws it with an
 * ActivityItemView. The type is chosen from the activity's class and its source, and
 * getItemViewType reports it as the enum index so the list recycles views per type. The image
 * fetcher and callback are handed to a view only when it is first created. For that reason
 * setCallback must be called before rows are built, or those rows never report clicks.
 */
package com.quavoria.main.activitydata.ng;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.quavoria.imageCache.ImageFetcher;
import com.quavoria.main.R;
import com.quavoria.main.activitydata.Activity;
import com.quavoria.main.activitydata.CommentActivity;
import com.quavoria.main.activitydata.DirectMessageActivity;
import com.quavoria.main.activitydata.FollowActivity;
import com.quavoria.main.activitydata.LikeActivity;
import com.quavoria.main.activitydata.RepostActivity;
import com.quavoria.main.activitydata.TagActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityItemAdapter extends ArrayAdapter<Activity> {

    private final ImageFetcher mImageFetcher;
    private ActivityItem.Callback mCallback;


    public ActivityItemAdapter(Context context,
                               ImageFetcher imageFetcher) {
        this(context, imageFetcher, new ArrayList<Activity>());
    }

    public ActivityItemAdapter(Context context,
                               ImageFetcher imageFetcher,
                               List<Activity> objects) {
        // The layout id only satisfies the ArrayAdapter constructor; getView builds its own
        // ActivityItemView and never inflates it.
        super(context, R.layout.activity_item_you_follow, objects);
        mImageFetcher = imageFetcher;
    }

    public void setCallback(ActivityItem.Callback callback) {
        mCallback = callback;
    }

    @Override
    public int getViewTypeCount() {
        // There is one view type per enum constant, so every index getItemViewType returns other
        // than -1 falls in 0..count-1.
        return ActivityItem.Type.values().length;
    }

    /**
     * The message classes are checked before the source. RepostActivity is tested before
     * LikeActivity because it extends LikeActivity and would otherwise be shown as a like. A
     * friend's repost also maps to YOU_REPOST. Combinations not listed, such as a friend's tag,
     * return null.
     */
    private ActivityItem.Type getActivityItemType(int position) {
        Activity activity = getItem(position);

        if (activity instanceof DirectMessageActivity) {
            return ActivityItem.Type.MESSAGE_DIRECT;
        } else if (activity instanceof CommentActivity) {
            return ActivityItem.Type.MESSAGE_COMMENT;
        } else if (activity.getSource() == Activity.Source.USER) {
            if (activity instanceof FollowActivity){
                return ActivityItem.Type.YOU_FOLLOW;
            } else if (activity instanceof RepostActivity) {
                return ActivityItem.Type.YOU_REPOST;
            } else if (activity instanceof LikeActivity) {
                return ActivityItem.Type.YOU_LIKE;
            } else if (activity instanceof TagActivity) {
                return ActivityItem.Type.YOU_TAG;
            }

        } else if (activity.getSource() == Activity.Source.FRIEND) {
            if (activity instanceof FollowActivity){
                return ActivityItem.Type.FRIENDS_FOLLOW;
            } else if (activity instanceof RepostActivity) {
                return ActivityItem.Type.YOU_REPOST;
            } else if (activity instanceof LikeActivity) {
                return ActivityItem.Type.FRIENDS_LIKE;
            }
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        ActivityItem.Type activityItemType = getActivityItemType(position);
        if (activityItemType != null) {
            // The loop finds the constant's index in values(), which is its ordinal; for example,
            // YOU_TAG gives 3. A null type gives -1, which Android's list treats as a view type it
            // should not recycle.
            for (int i = 0; i < ActivityItem.Type.values().length; ++i) {
                if (ActivityItem.Type.values()[i] == activityItemType) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Fetcher and callback are bound only here, so a recycled view keeps the ones it was
        // created with.
        if (view == null) {
            ActivityItemView actView = new ActivityItemView(getContext());
            actView.setImageFetcher(mImageFetcher);
            actView.setCallback(mCallback);
            view = actView;
        }

        // A null type is passed through; setData's switch then throws a NullPointerException,
        // which it catches, so the row gets no avatar or thumbnail.
        ActivityItem.Type activityItemType = getActivityItemType(position);
        Activity activity = getItem(position);
        ((ActivityItemView)view).setData(activityItemType, activity);

        return view;
    }

    @Override
    public void addAll(Activity... items) {
        for (Activity i : items) {
            add(i);
        }
    }

    @Override
    public void clear() {
        // The explicit notify refreshes the list even when automatic notification has been turned
        // off.
        super.clear();
        notifyDataSetChanged();
    }
}
