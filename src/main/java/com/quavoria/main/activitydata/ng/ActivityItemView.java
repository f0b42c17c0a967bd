/*
 * Row view for the activity feed. It inflates its layout once; then setData fills in the time, a
 * clickable sentence, an avatar and an optional cinemagraph thumbnail for one activity and type.
 * The sentence is built in a SpannableStringBuilder in which names, cinemagraph titles and message
 * text carry ClickableSpans. LinkMovementMethod on the text view delivers taps to those spans, and
 * each span or image click goes to the shared ActivityItem.Callback when one is set. The avatar
 * and thumbnail hold their AppUser or Cinemagraph in the view tag so their click listeners know
 * what to open. setImageFetcher must be called before setData, which loads images through it.
 */
package com.quavoria.main.activitydata.ng;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavoria.imageCache.ImageFetcher;
import com.quavoria.main.AppUtils;
import com.quavoria.main.R;
import com.quavoria.main.activitydata.Activity;
import com.quavoria.main.activitydata.CommentActivity;
import com.quavoria.main.activitydata.DirectMessageActivity;
import com.quavoria.main.coredata.AppUser;
import com.quavoria.main.coredata.Cinemagraph;
import com.quavoria.main.coredata.Comment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ActivityItemView extends LinearLayout {

    private ImageView mUserImage;
    private ImageView mCineImage;
    private TextView mTimeString;
    private TextView mText;

    private ImageFetcher mImageFetcher;
    private ActivityItem.Callback mCallback;

    /**
     * Drawn once in init and reused on every bind; the two overlays and the loading bitmap are
     * passed to ImageFetcher.loadImage with the avatar and the thumbnail.
     */
    private Drawable userOverlay;
    private Drawable cineOverlay;
    private Bitmap loadingBitmap;

    /**
     * Covers a cinemagraph title, drawn in the regular activity text color without underline. A
     * tap opens that cinemagraph's details.
     */
    private class CineSpan extends ClickableSpan {

        private Cinemagraph mCine;

        public CineSpan(Cinemagraph cine) {
            mCine = cine;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // getResources() here is the enclosing view's, because this is a non-static inner
            // class.
            ds.setColor(getResources().getColor(R.color.activity_text_regular));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            if (mCine != null && mCallback != null) {
                mCallback.onCineDetailsClicked(mCine);
            }
        }
    }

    /**
     * Covers one user's name in orange. A tap opens that user's profile.
     */
    private class UserSpan extends ClickableSpan {

        private AppUser mUser;

        public UserSpan(AppUser user) {
            mUser = user;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.activity_text_orange));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            if (mUser != null && mCallback != null) {
                mCallback.onUserProfileClicked(mUser);
            }
        }
    }

    /**
     * Covers the grouped "others" text that constructMultipleUserSpan writes. A tap opens the list
     * of users it stands for.
     */
    private class UserListSpan extends ClickableSpan {

        private List<AppUser> mUsers;

        public UserListSpan(List<AppUser> users) {
            mUsers = users;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.activity_text_orange));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            if (mUsers != null && mCallback != null) {
                mCallback.onUserListClicked(mUsers);
            }
        }
    }

    /**
     * Covers the text of a direct message. A tap reports a reply with a null cinemagraph and the
     * message's comment.
     */
    private class MessageSpan extends ClickableSpan {

        private Comment mComment;

        public MessageSpan(Comment comment) {
            mComment = comment;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.activity_text_regular));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            if (mComment != null && mCallback != null) {
                mCallback.onMessageReplyClicked(null, mComment);
            }
        }
    }

    /**
     * Covers the text of a comment on a cinemagraph. Only the underline is removed, so the text
     * keeps the TextPaint's existing color. A tap fires only when both the cinemagraph and the
     * comment are present.
     */
    private class CommentSpan extends ClickableSpan {

        private Cinemagraph mCine;
        private Comment mComment;

        public CommentSpan(Cinemagraph cine, Comment comment) {
            mCine = cine;
            mComment = comment;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            if (mCine != null && mComment != null && mCallback != null) {
                mCallback.onMessageReplyClicked(mCine, mComment);
            }
        }
    }

    public ActivityItemView(Context context) {
        super(context);
        init(context);
    }

    public ActivityItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflating into this view must come before the findViewById calls, because the children exist
     * only after it.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.activity_item, this);
        setBackgroundResource(R.drawable.activity_item_background);

        userOverlay = context.getResources().getDrawable(R.drawable.overlay_shadow);
        cineOverlay = context.getResources().getDrawable(R.drawable.overlay_shadow_grid);
        loadingBitmap =
                ((BitmapDrawable)context.getResources().getDrawable(
                        R.drawable.icon_cine_loading)).getBitmap();

        mUserImage = (ImageView)findViewById(R.id.activity_item_user_image);
        mText = (TextView)findViewById(R.id.activity_item_text);
        // Without this movement method the ClickableSpans in mText would not receive taps.
        mText.setMovementMethod(LinkMovementMethod.getInstance());
        mTimeString=(TextView)findViewById(R.id.activity_item_time);
        mCineImage = (ImageView)findViewById(R.id.activity_item_cine_image);

        mUserImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is set only by setData, so a tap before any data is bound does nothing.
                if (mUserImage.getTag() != null && mCallback != null)
                    mCallback.onUserProfileClicked((AppUser) mUserImage.getTag());
            }
        });

        mCineImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCineImage.getTag() != null && mCallback != null)
                    mCallback.onCineDetailsClicked((Cinemagraph) mCineImage.getTag());
            }
        });
    }

    public void setImageFetcher(ImageFetcher imageFetcher) {
        mImageFetcher = imageFetcher;
    }

    public void setCallback(ActivityItem.Callback callback) {
        mCallback = callback;
    }

    /**
     * One try block covers both sentence building and choosing the images. A missing actee,
     * cinemagraph or comment is only logged, and the images are then chosen from whatever was
     * assigned before the failure. For example, YOU_FOLLOW with no actees builds a sentence but
     * fails on get(0), leaving both images hidden.
     */
    public void setData(ActivityItem.Type activityType, Activity activity) {

        mTimeString.setText(activity.getTimeAsString());
        Cinemagraph cine = null;

        AppUser profileUser = null;
        try {
            mText.setText(constructSpans(activityType, activity));
            // YOU_ rows show the first actee's avatar; the others show the actor. For example,
            // YOU_LIKE with actees [A, B] and one cinemagraph gets A's avatar and that
            // cinemagraph's thumbnail.
            switch (activityType) {
                case YOU_FOLLOW:
                    profileUser = activity.getActees().get(0);
                    break;
                case YOU_LIKE:
                    profileUser = activity.getActees().get(0);
                    cine = activity.getCines().get(0);
                    break;
                case YOU_REPOST:
                    profileUser = activity.getActees().get(0);
                    cine = activity.getCines().get(0);
                    break;
                case YOU_TAG:
                    profileUser = activity.getActees().get(0);
                    cine = activity.getCines().get(0);
                    break;
                case FRIENDS_FOLLOW:
                    profileUser = activity.getActor();
                    break;
                case FRIENDS_LIKE:
                    profileUser = activity.getActor();
                    cine = activity.getCines().get(0);
                    break;
                case MESSAGE_DIRECT:
                    profileUser = activity.getActor();
                    break;
                case MESSAGE_COMMENT:
                    profileUser = activity.getActor();
                    cine = activity.getCines().get(0);
                    break;
            }
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            AppUtils.log(e.getMessage());
        }

        if (profileUser != null) {
            mUserImage.setVisibility(View.VISIBLE);
            // The tag is reset on every bind, so a recycled view's click opens the current row's
            // user rather than an earlier one.
            mUserImage.setTag(profileUser);
            mImageFetcher.loadImage(profileUser.getProfilePictureUrl(), mUserImage, userOverlay);
        } else {
            // INVISIBLE keeps the avatar's layout space, while the thumbnail below uses GONE and
            // gives up its space.
            mUserImage.setVisibility(View.INVISIBLE);
        }

        if (cine != null) {
            mCineImage.setVisibility(View.VISIBLE);
            mCineImage.setTag(cine);
            mImageFetcher.loadImage(cine.getThumbUrl(), mCineImage, cineOverlay, loadingBitmap);
        } else {
            mCineImage.setVisibility(View.GONE);
        }
    }

    /**
     * Each clickable piece records the builder length before it is appended, so its span covers
     * exactly that text. For example, with YOU_LIKE, one actee whose name has 3 characters, and a
     * cinemagraph named "Sky", the name spans 0 to 3. " liked " brings the length to 10, and the
     * CineSpan covers 10 to 13.
     */
    private CharSequence constructSpans(ActivityItem.Type activityType, Activity activity) {
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        int start = 0;

        switch (activityType) {
            case YOU_FOLLOW:
                constructMultipleUserSpan(spannableString, activity.getActees(), true);
                spannableString.append(" started following you.");
                break;
            case YOU_LIKE:
                Cinemagraph cine = activity.getCines().get(0);
                constructMultipleUserSpan(spannableString, activity.getActees(), true);
                spannableString.append(" liked ");
                start = spannableString.length();
                spannableString.append(cine.name)
                               .setSpan(new CineSpan(cine), start, start + cine.name.length(),
                                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                break;
            case YOU_REPOST:
                constructMultipleUserSpan(spannableString, activity.getActees(), true);
                spannableString.append(" reposted ");
                start = spannableString.length();
                cine = activity.getCines().get(0);
                spannableString.append(cine.name)
                               .setSpan(new CineSpan(cine), start, start + cine.name.length(),
                                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                break;
            case YOU_TAG:
                // Only the first actee is named, even if folding merged several. start is still 0
                // here, so the span begins at the start of the sentence.
                AppUser user = activity.getActees().get(0);
                spannableString.append(user.getName())
                               .setSpan(new UserSpan(user), start, start + user.getName().length(),
                                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableString.append(" mentioned you in ");
                start = spannableString.length();
                cine = activity.getCines().get(0);
                spannableString.append(cine.name)
                               .setSpan(new CineSpan(cine), start, start + cine.name.length(),
                                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableString.append(": ").append("\"");
                // placeholder text in place of the tagged text
                spannableString.append("Text with tags mentioning user");
                spannableString.append("\"");
                break;
            case FRIENDS_FOLLOW:
                // The actor is wrapped in a one-element list so it gets the same UserSpan as the
                // actees. The actees are then grouped after two names.
                constructMultipleUserSpan(spannableString, Collections.singletonList(activity.getActor()), false);
                spannableString.append(" started following ");
                constructMultipleUserSpan(spannableString, activity.getActees(), true);
                break;
            case FRIENDS_LIKE:
                cine = activity.getCines().get(0);
                constructMultipleUserSpan(spannableString, Collections.singletonList(activity.getActor()), false);
                spannableString.append(" liked ").append(cine.name);
                // The span is found from the end: length minus the title length up to length
                // covers the title just appended.
                spannableString.setSpan(new CineSpan(cine), spannableString.length() - cine.name.length(),
                                        spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                break;
            case MESSAGE_DIRECT:
                // This is the first text appended, so start is still 0. The cast below relies on
                // the adapter choosing MESSAGE_DIRECT only for DirectMessageActivity.
                user = activity.getActor();
                spannableString.append(user.getName())
                               .setSpan(new UserSpan(user), start, start + user.getName().length(),
                                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableString.append(" messaged you: ").append("\"");
                start = spannableString.length();
                Comment comment = ((DirectMessageActivity) activity).getComment();
                spannableString.append(comment.text)
                               .setSpan(new MessageSpan(comment), start, start + comment.text.length(),
                                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableString.append("\"");
                break;
            case MESSAGE_COMMENT:
                user = activity.getActor();
                spannableString.append(user.getName())
                               .setSpan(new UserSpan(user), start, start + user.getName().length(),
                                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableString.append(" commented on ");
                start = spannableString.length();
                cine = activity.getCines().get(0);
                spannableString.append(cine.name)
                               .setSpan(new CineSpan(cine), start, start + cine.name.length(),
                                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableString.append(": ").append("\"");
                start = spannableString.length();
                // The cast relies on the adapter choosing MESSAGE_COMMENT only for
                // CommentActivity.
                comment = ((CommentActivity) activity).getComment();
                // The span carries the cinemagraph too, so a reply knows which cinemagraph the
                // comment belongs to.
                spannableString.append(comment.text)
                               .setSpan(new CommentSpan(cine, comment), start, start + comment.text.length(),
                                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableString.append("\"");
                break;
        }

        return spannableString;
    }

    /**
     * Appends a list of user names, each covered by its own span. An empty list appends nothing,
     * and one user appends just the name. Two users are joined by the connector. Three or more are
     * either listed as "A, B, C" plus connector plus last name, or, when groupOthers is set,
     * written as the first name, the connector and an "others" text for the rest.
     */
    private void constructMultipleUserSpan(SpannableStringBuilder spannableString,
                                           List<AppUser> actees,
                                           boolean groupOthers) {
        int start;
        // The resource text is padded with one space on each side so it sits between two names.
        String connector = String.format(" %s ", getContext().getString(R.string.activity_and));

        if (actees.size() == 0) return;

        start = spannableString.length();
        spannableString.append(actees.get(0).getName())
                .setSpan(new UserSpan(actees.get(0)), start,
                        start + actees.get(0).getName().length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        start = spannableString.length();
        if (actees.size() == 1) {
            return;
        } else if (actees.size() == 2){
            spannableString.append(connector);
            start = spannableString.length();
            spannableString.append(actees.get(1).getName())
                    .setSpan(new UserSpan(actees.get(1)), start,
                            start + actees.get(1).getName().length(),
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            return;
        } else if (!groupOthers) {
            final int size = actees.size();
            // Covers the middle indices 1..size-2. For 4 users this appends ", B, C", then the
            // connector and D.
            for (int i = 1; i < size - 1; ++i) {
                spannableString.append(", ");
                start = spannableString.length();
                spannableString.append(actees.get(i).getName())
                               .setSpan(new UserSpan(actees.get(i)), start,
                                        start + actees.get(i).getName().length(),
                                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            spannableString.append(connector);
            start = spannableString.length();
            spannableString.append(actees.get(size - 1).getName())
                    .setSpan(new UserSpan(actees.get(size - 1)), start,
                            start + actees.get(size - 1).getName().length(),
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            return;
        } else {
            spannableString.append(connector);
            start = spannableString.length();

            // The count excludes the first user already shown; for example, 4 users give the
            // format the number 3.
            String othersText = String.format(Locale.getDefault(),
                                              getContext().getString(R.string.activity_other_users),
                                              actees.size() - 1);
            // Copying before removing the first user leaves the caller's list unchanged. The
            // span's list then holds exactly the users the "others" text stands for.
            List<AppUser> othersList = new ArrayList<AppUser>(actees);
            othersList.remove(0);
            spannableString.append(othersText)
                           .setSpan(new UserListSpan(othersList), start,
                                    start + othersText.length(),
                                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

}
