/*
 * Requests one page of users of a given kind through ServerBridge and hands the parsed list to a
 * caller's callback. Each Kind maps to a call id for the request and to the JSON key that holds
 * the list in the reply. Local has neither mapping, so refresh sends nothing for it. mState is
 * final and set to Idle, so the idle check in refresh always passes.
 */
package com.quavoria.main.coredata;

import android.util.Log;

import com.quavoria.main.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDataSource {
    /**
     * Sent as the page size on every refresh, so at most this many users are requested per call.
     */
    private final int mPageSize = 500;
    private static String TAG = "UserDataSource";

    public enum Kind {
        Local,
        Friends,
        Followers,
        Search,
        Likers,
        Featured
    }

    /**
     * Local returns null, which refresh treats as "no request".
     */
    public static String kindToCallId(Kind type) {
        String callId = null;

        switch (type) {
            case Friends:
                callId = "friends";
                break;
            case Followers:
                callId = "followers";
                break;
            case Search:
                callId = "searchUser";
                break;
            case Likers:
                callId = "likers";
                break;
            case Featured:
                callId = "featuredUsers";
                break;
        }

        return callId;
    }

    /**
     * Search results are read from the same "friends" key as Friends.
     */
    public static String kindToResponseKey(Kind type) {
        String responseKey = null;

        switch (type) {
            case Friends:
                responseKey = "friends";
                break;
            case Followers:
                responseKey = "followers";
                break;
            case Search:
                responseKey = "friends";
                break;
            case Likers:
                responseKey = "likersList";
                break;
            case Featured:
                responseKey = "featured";
                break;
        }

        return responseKey;
    }

    public enum State {
        Idle,
        Active
    }

    public interface Callback {
        public void onSuccess(List<AppUser> users);
        public void onFailure();
    }

    private final Kind   mKind;
    private final AppUser mUser;
    private final String mSearchString;
    private final ServerBridge mBridge;
    private final State  mState;
    /**
     * Starts empty and is replaced by each successful response that has a JSON body.
     */
    private List<AppUser> mUsers;

    public UserDataSource(Kind kind, AppUser user, String searchString) {
        mKind = kind;
        mBridge = new ServerBridge();
        mState = State.Idle;
        mUsers = new ArrayList<AppUser>();
        mUser = user;
        mSearchString = searchString;
    }

    public UserDataSource(Kind kind, AppUser user) {
        this(kind, user, null);
    }

    /**
     * When the kind has no call id, neither callback method is ever invoked.
     */
    public void refresh(final Callback callback) {
        if (mState == State.Idle) {
            final String callId = kindToCallId(mKind);

            if (callId != null) {
                mBridge.getUsers(mUser, callId, mPageSize, mSearchString, new ServerBridge.Callback() {
                    @Override
                    public void onSuccess(Map<String, Object> userData) {
                        // If the response has no JSON object, the callback still gets success with
                        // the previous list, which is empty before any fetch.
                        JSONObject object = (JSONObject)userData.get("jsonObjectResponse");
                        if (object != null) {
                            JSONArray array = object.optJSONArray(kindToResponseKey(mKind));
                            mUsers = AppUser.usersFromJSONArray(array);
                            AppUtils.log(TAG, "User callback success " + callId + ". Num users " + mUsers.size());
                        }
                        callback.onSuccess(mUsers);
                    }

                    @Override
                    public void onFailure(Map<String, Object> userData) {
                        Log.e(TAG, "User callback failure " + callId);
                        // The failure carries no details back to the caller; only the call id is
                        // logged.
                        callback.onFailure();
                    }
                });
            }
        }
    }
}
