/*
 * Models a user's comment, built from a JSON object and rejected when it carries neither text nor
 * an attached cinemagraph id. The plain text supplies hashtags. The XML form in textXML supplies
 * user mentions as user elements. allTags parses both on first call and caches the merged list
 * until updateAllTags clears it, while makeReferencedText produces that XML from plain text and a
 * list of users. The creation time is stored as a string and parsed into a Date only when
 * getCreatedAt is first asked for it.
 */
package com.quavoria.main.coredata;

import android.graphics.PointF;

import com.quavoria.main.AppUtils;
import com.quavoria.main.Range;
import com.quavoria.main.SerializableObject;
import com.quavoria.utils.XmlDomParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// A comment can be linked to the comment it replies to.
public class Comment extends SerializableObject {
    /**
     * Shared by every instance; the trailing Z pattern expects a numeric zone offset such as
     * +0000.
     */
    private static SimpleDateFormat dateFormatYMD = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    /**
     * Parsed form of createdAtString, filled lazily by getCreatedAt.
     */
    private Date createdAt;
    public String createdAtString; // string description in format yyyy-MM-dd'T'HH:mm:ssZ
    public String text;
    public String textXML;      // used for extracting the user references

    public boolean isTitle;

    public Cinemagraph attachedCinemagraph;
    public AppUser commenter;

    public Comment repliedComment;

    /**
     * Cache for allTags; null means the list has not been built since the last updateAllTags.
     */
    private ArrayList<Tag> allTags;

    public static class Tag {
        public String text;
        public Range range;          // indicates the range this tag has within the superstring; optional.

        public Tag(String text, Range range) {
            this.text  = text;
            this.range = range;
        }
    }

    /**
     * A user mention; text holds the user's name without the '@', and range, once filled by
     * allTags, spans the '@' plus the name.
     */
    public static class Reference extends Tag {
        public AppUser user;

        public Reference(String text, Range range, AppUser user) {
            super(text, range);
            this.user = user;
        }
    }

    ArrayList commentReduxCellViewHeightInfo;
    PointF commentsListViewCachedSize;


    @Override
    public void setDefaultValues() {
        text                          = "";
        // An empty comment element still parses, so allTags finds no mentions rather than failing.
        textXML                      = "<comment></comment>";
        commentsListViewCachedSize           = new PointF(-1, -1);
        commentReduxCellViewHeightInfo         = null;
    }


    public Comment(AppUser commenter) {
        super();
        initWithCommenter(commenter);
    }


    private void initWithCommenter(AppUser commenter) {
        //doesnt need to be called explicitly
        this.commenter = commenter;
    }


    // Forces the tag list to be rebuilt and returns the number of tags
    public int updateAllTags() {
        // Dropping the cache makes allTags re-read the current text and textXML.
        allTags = null;
        allTags();
        return allTags.size();
    }

    public static Comment commentWithCommenter(AppUser commenter) {
        return new Comment(commenter);
    }


    public static Comment commentFromJSON(JSONObject jsonDict, AppUser commenter) {
        // A commenter passed in takes precedence over the "user" object in the JSON; if neither
        // yields a user, no comment is built.
        if (commenter == null)
            commenter = AppUser.userFromJSON(jsonDict.optJSONObject("user"));
        if (commenter == null)
            return null;

        Comment comment = Comment.commentWithCommenter(commenter);
        comment.objectId = jsonDict.optString("id", null);
        comment.createdAtString = jsonDict.optString("created_at", null);
        // optString without a fallback returns an empty string for a missing key, so text is never
        // null here.
        comment.text = jsonDict.optString("commentString");
        // Newlines are removed, not replaced, so "a\nb" becomes "ab".
        comment.text = comment.text.replaceAll("\n", "");
        comment.textXML = jsonDict.optString("comment_string_xml");

        // Only the id is known, so the attached Cinemagraph is a bare object carrying just its
        // objectId.
        String cinemagraphObjectId = jsonDict.optString("cine_id", null);
        if (cinemagraphObjectId != null) {
            Cinemagraph cinemagraph = new Cinemagraph();
            cinemagraph.objectId = cinemagraphObjectId;
            comment.attachedCinemagraph = cinemagraph;
        }

        // don't return invalid comments
        if ((comment.createdAtString == null) ||
            ((comment.text == null || comment.text.length() <= 0) &&
                    (comment.attachedCinemagraph == null || comment.attachedCinemagraph.objectId == null))) {
            // Rejected when created_at is missing, or when the text is empty and there is no
            // cinemagraph id; an empty text with cine_id present is kept.
            return null;
        }

        return comment;
    }

    public static Comment commentFromJSON(JSONObject jsonDict) {
        return commentFromJSON(jsonDict, null);
    }


    /**
     * A null or empty array yields null rather than an empty list; non-object elements and invalid
     * comments are dropped, so the result may be shorter than the input or even empty.
     */
    public static ArrayList<Comment> commentsFromJSONArray(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() <= 0)
            return null;

        ArrayList<Comment> mutableArray = new ArrayList<Comment>(jsonArray.length());

        for (int ind = 0; ind < jsonArray.length(); ind++) {
            JSONObject curCommentJSON = null;
            try {
                curCommentJSON = jsonArray.getJSONObject(ind);
            } catch (JSONException e) {
                e.printStackTrace();
                // An element that is not an object is skipped.
                continue;
            }
            Comment comment = Comment.commentFromJSON(curCommentJSON, null);
            if (comment != null)
                mutableArray.add(comment);
        }

        return mutableArray;
    }


    // Builds the XML form of the text, turning "@name" mentions of the given users into user elements
    public static String makeReferencedText(String text, List<AppUser> users) {
        StringBuilder newText = new StringBuilder("<comment>");

        int cursor = 0;
        int lastLoc = 0;

        // Each '@' is tried against the users in list order and the first whose name follows it
        // wins, e.g. "hi @bob!" with user bob gives "hi ", a user element for bob, then "!". An
        // '@' that matches no user stays in the text, since lastLoc is not moved past it.
        while ((cursor = text.indexOf('@', cursor)) >= 0) {
            boolean flFound = false;

            for (AppUser user : users) {
                // Empty names are skipped because startsWith with an empty string would match at
                // every '@'.
                if ((user.getName().length() > 0) && text.startsWith(user.getName(), cursor + 1)) {
                    newText.append(AppUtils.escapeXml(text.substring(lastLoc, cursor)));
                    newText.append(Comment.getXmlUserReference(user));
                    // The '@' is consumed along with the name, so the user element holds the bare
                    // name.
                    cursor += user.getName().length() + 1;
                    lastLoc = cursor;
                    flFound = true;
                    break;
                }
            }

            if (!flFound) {
                cursor ++;
            }
        }


        // Appends whatever follows the last mention, or the whole text when there was none.
        if (lastLoc < text.length())
            newText.append(AppUtils.escapeXml(text.substring(lastLoc)));

        newText.append("</comment>");

        return newText.toString();
    }


    /**
     * Produces a fragment like <user id='ID'>name</user>, with only the name XML-escaped.
     */
    private static String getXmlUserReference(AppUser user) {
        return "<user id='" + user.getObjectId() +
                "'>" + AppUtils.escapeXml(user.getName()) +
                "</user>";
    }


    // Returns both the hashtags and the user references in the comment text
    public synchronized ArrayList<Tag> allTags() {
        // Synchronized so concurrent callers build the list once and then share the same cached
        // list.
        if (allTags == null) {
            allTags = new ArrayList<Tag>();

            // Empty text returns an empty list without parsing textXML, and that empty list stays
            // cached.
            if (text == null || text.length() == 0) {
                return allTags;
            }
            // Words are split on single spaces, so a hashtag keeps any trailing punctuation, as in
            // "#fun!".
            String[] words = text.split(" ");
            int start_pos = 0;

            for (String word : words) {
                if (word.length() > 0 && word.charAt(0) == '#') {
                    // Searching from start_pos gives repeated hashtags successive positions: "#a x
                    // #a" yields ranges (0,2) and (5,2).
                    Range tagRange = new Range(text.indexOf(word, start_pos), word.length());
                    start_pos = tagRange.location + tagRange.length;
                    Tag tag = new Tag(word, tagRange);
                    allTags.add(tag);
                }
            }

            // Any exception below discards every mention but keeps the hashtags, because
            // references are only added at the end.
            try {
                List<Reference> references = new ArrayList<Reference>();

                Document docXml = XmlDomParser.getInstance().getDocument(textXML);
                NodeList commentNodes = docXml.getElementsByTagName("comment");

                for (int i = 0; i < commentNodes.getLength(); i++) {
                    if (!(commentNodes.item(i) instanceof Element)) {
                        continue;
                    }
                    Element comment = (Element) (commentNodes.item(i));

                    NodeList userTags = comment.getElementsByTagName("user");
                    for (int j = 0; j < userTags.getLength(); j++) {
                        Node userNode = userTags.item(j);

                        if (!(userNode instanceof Element)) {
                            continue;
                        }

                        Element userTag = (Element) (userNode);
                        String objectId = userTag.getAttribute("id");
                        // An empty user element has no first child, and the resulting exception
                        // drops all mentions via the outer catch.
                        String name = userTag.getFirstChild().getNodeValue();

                        AppUser user = new AppUser();
                        try {
                            // An empty name makes charAt throw, which is caught here and turns
                            // into an empty name.
                            if (name.charAt(0) == '@') { //just to be on the safe side
                                name = name.substring(1);
                            }
                            user.setName(name);
                        } catch (Exception e) {
                            user.setName("");
                        }
                        user.setObjectId(objectId);

                        references.add(new Reference(user.getName(), null, user));
                    }
                }

                //Although there is no index information in the xml comment, we need to
                //fill Ranges for Tags because caller expects that
                int textOffset = 0;
                // Names are searched in XML order from the end of the previous match; e.g. "hey
                // @bob" gives indexOf 5, pos 4, len 4, range (4,4). A name that is not found, or
                // one at index 0, makes pos negative and aborts all mentions.
                for (Reference ref : references) {
                    //Search for an '@' before the user name
                    int pos = text.indexOf(ref.user.getName(), textOffset) - 1;
                    if (pos < 0) {
                        throw new Exception("manual Exception while filling Ranges for Tags");
                    }

                    int len = ref.text.length() + 1;
                    ref.range = new Range(pos, len);

                    textOffset = pos + len;
                }

                allTags.addAll(references);
            } catch (Exception e) { }

        }

        return allTags;
    }

    public Date getCreatedAt() {
        // A failed parse leaves createdAt null, so the next call tries again.
        if (createdAt == null && createdAtString != null) {
            try {
                createdAt = dateFormatYMD.parse(createdAtString);
            }
            catch (Exception e) {
                createdAt = null;
            }
        }

        return createdAt;
    }

    /**
     * Does not update createdAtString.
     */
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

}
