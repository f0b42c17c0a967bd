/*
 * Represents one app account: it parses server JSON into profile fields and runs the email,
 * Facebook and Twitter sign-in flows through ServerBridge. Each sign-in flow has the same shape. A
 * request is started, then the success callback feeds the response map's "jsonObjectResponse"
 * object to fromJSON and saves app data. Finally notifyDidCreateQuavoriaAccount checks that
 * objectId and authId are both set before calling AuthorizeCallback.onSuccess. Failures are mapped
 * to an AppUserAuthError. The object also holds device-side state such as saved searches, tutorial
 * flags, discovered email addresses and a local profile picture, and Gson considers only the
 * fields marked @Expose when set to honour that annotation.
 */
package com.quavoria.main.coredata;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Patterns;

import com.quavoria.main.AppUtils;
import com.quavoria.main.SerializableObject;
import com.quavoria.main.social.FacebookController;
import com.quavoria.utils.CineAssert;
import com.quavoria.utils.CineLocations;
import com.quavoria.utils.ExternalMediaException;
import com.google.gson.annotations.Expose;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUser extends SerializableObject {

    /**
     * Server id of the user; fromJSON sets it to null when the response has no "id", and
     * userFromJSON discards such users, so null means the server has not identified this user.
     */
    @Expose private String objectId;
    @Expose private String name;
    @Expose private String email;
    @Expose private String password;
    @Expose private String description;
    @Expose private String website;

    /**
     * Holds either the remote "thumb_url" from the server or, after updateProfilePicture, a file:
     * URL pointing at the local JPEG.
     */
    @Expose private URL profilePictureUrl;
    @Expose private boolean profilePictureDirty;

    /**
     * Filled by optInt in fromJSON, so a missing or non-numeric key gives 0; logoutFromQuavoria
     * also resets these counts to 0.
     */
    @Expose private int followersCount;
    @Expose private int friendsCount;
    @Expose private int publicCreationsCount;
    @Expose private int allCreationsCount;

    /**
     * A non-null value is what isAuthorizedWithTwitter reports as being linked to Twitter.
     */
    @Expose private String twitterAccountId;

    @Expose private String createdAtString;

    @Expose private boolean isVerified;

    @Expose private String phoneId;
    @Expose private boolean hasSeenCaptureTutorial, hasSeenIntroDialog;
    /**
     * Starts as NEEDS_CREATION in init and is only changed here through setSyncState.
     */
    @Expose private AppUserSyncState syncState;

    /**
     * Session token taken from "cg_token"; fromJSON overwrites it only when the key is present, so
     * a response without it keeps the earlier token.
     */
    @Expose private String authId;

    /**
     * Grows through updateUserEmails and getUserEmails and is only emptied by logoutFromQuavoria
     * setting it to null.
     */
    @Expose private HashSet<String> userEmails;
    @Expose private ArrayList<String> savedSearches;

    @Expose private String primaryEmail;

    @Expose private ServerBridge serverBridge;

    protected ArrayList<AppUserCallback> delegates;
    
    private UserFollowState isFollowedState = UserFollowState.IS_FOLLOWED_UNKNOWN;
    
    
    //MARK: - Initialization

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Accepts either a wrapper object {"user": {...}} or the bare user object, and parses
     * whichever is found. For example, {"user":{"id":"7"}} and {"id":"7"} both yield a user with
     * objectId "7".
     */
    public static AppUser userFromJSON(JSONObject jsonDict) {
        if (jsonDict == null) return null;
        final JSONObject userDict = jsonDict.optJSONObject("user");
        AppUser user = new AppUser();
        if (userDict != null) {
            user.fromJSON(userDict);
        } else {
            user.fromJSON(jsonDict);
        }

        // A parsed object without "id" is treated as no user, so callers get null rather than an
        // anonymous user.
        if (user.objectId == null) {
            user = null;
        }
        return user;
    }

    /**
     * Never returns null. Entries that are not JSON objects, or that lack "id", are skipped:
     * optJSONObject returns null for non-objects, and userFromJSON then returns null, so [
     * {"id":"1"}, 5, {} ] yields one user.
     */
    public static ArrayList<AppUser> usersFromJSONArray(JSONArray usersJSON) {
        ArrayList<AppUser> users = new ArrayList<AppUser>();
        if (usersJSON != null) {
            for (int i=0; i<usersJSON.length(); i++) {
                JSONObject jsonObject = usersJSON.optJSONObject(i);
                AppUser user = userFromJSON(jsonObject);
                if (user != null) {
                    users.add(user);
                }
            }
        }
        return users;
    }
    
    public AppUser() {
        init();
    }
    /**
     * Sets the defaults for a new, not yet synced user: empty name, email and password, a fresh
     * bridge, and NEEDS_CREATION.
     */
    private void init() {
        phoneId = null;
        name = "";
        profilePictureDirty = false;
        hasSeenCaptureTutorial = false;
        hasSeenIntroDialog = false;
        
        email = "";
        password = "";
        
        // Wraps Arrays.asList in an ArrayList because the list returned by asList has a fixed size
        // and callers may add or remove searches.
        savedSearches = new ArrayList<String>(Arrays.asList("#cool", "dog", "perfect"));
        
        serverBridge = ServerBridge.bridge();
        
        syncState = AppUserSyncState.NEEDS_CREATION;
    }

    /**
     * Overwrites the profile from a server object, and a null object leaves the user unchanged.
     * Keys read with optString and no fallback become the empty string when missing, so
     * description and website end up "" rather than null.
     */
    private void fromJSON(JSONObject jsonDict) {
        if (jsonDict == null) return;
        name = jsonDict.optString("name", "An Unknown User");
        description = jsonDict.optString("description");
        website = jsonDict.optString("website");
        // Uses a null default instead of the empty string so that isAuthorizedWithQuavoria and
        // userFromJSON can tell a missing id apart.
        objectId = jsonDict.optString("id", null);
        String newAuthId = jsonDict.optString("cg_token", null);
        if (newAuthId != null) {
            authId = newAuthId;
        }

        // optInt gives 0 for absent keys, so a partial response also zeroes any counts it omits.
        friendsCount = jsonDict.optInt("friends_count");
        followersCount = jsonDict.optInt("followers_count");
        publicCreationsCount = jsonDict.optInt("public_creations_count");        
        allCreationsCount = jsonDict.optInt("all_creations_count");
        
        createdAtString = jsonDict.optString("created_at");
        
        String thumbUrl = jsonDict.optString("thumb_url");
        // Cleared first so a response without a usable "thumb_url" does not leave the previous
        // picture in place; a malformed URL also ends as null.
        profilePictureUrl = null;
        if (thumbUrl != null && thumbUrl.length() > 0) {
            try {
                profilePictureUrl = new URL(thumbUrl);
            } catch (MalformedURLException e) {}
        }
                
        // optBoolean defaults to false, so a response without "verified_user" marks the user
        // unverified.
        isVerified = jsonDict.optBoolean("verified_user");

        JSONArray relationsObject = jsonDict.optJSONArray("relations");
        if (relationsObject != null) {
            // Only the first element of "relations" is consulted. The follow state changes only
            // when that element has "start_follows", otherwise the earlier state is kept.
            JSONObject relationsJson = relationsObject.optJSONObject(0);

            if (relationsJson != null && relationsJson.has("start_follows")) {
                boolean isFollowingAppUser = relationsJson.optBoolean("start_follows");
                isFollowedState = isFollowingAppUser ? UserFollowState.IS_FOLLOWED : UserFollowState.IS_NOT_FOLLOWED;
            }
        }
    }
    
    
    //MARK: - Profile Picture
    
    
    public void updateProfilePicture(final Bitmap newProfilePicture) {
        
        // A null bitmap leaves the file, URL and dirty flag untouched.
        if (newProfilePicture == null) {
            return;
        }
        
        try {
            
            // The file name depends on objectId, so the path used before and after sign-in differs
            // (see customProfilePictureFilePath).
            String localFilePath = customProfilePictureFilePath();
            
            File profilePicOutputFile = new File(localFilePath);
            // Deleting and recreating gives an empty file, so the JPEG written next replaces any
            // earlier picture instead of appending to it.
            profilePicOutputFile.delete();
            profilePicOutputFile.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(profilePicOutputFile);
            // JPEG at quality 70 out of 100.
            newProfilePicture.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
            
            try {
                
                // The cache key is the old URL's string form, so the thumbnail cached for the
                // previous picture is evicted before the URL changes. A NullPointerException
                // raised by this step is swallowed so the update still completes.
                String cacheKey = String.valueOf(profilePictureUrl);
                CineLocations.getThumbnailCache().removeFromCache(cacheKey);
            } catch (NullPointerException e) {}
            
            // From here on, getProfilePictureUrl points at the local file instead of the server
            // thumbnail.
            profilePictureUrl = profilePicOutputFile.toURI().toURL();
            outputStream.close();
            // Set last, only after the file is written and the URL switched; isProfilePictureDirty
            // exposes it.
            profilePictureDirty = true;
            
        } catch (ExternalMediaException e) {
            
            e.printStackTrace();
            
        } catch (FileNotFoundException e) {
            
            e.printStackTrace();
            
        } catch (IOException e) {
            
            e.printStackTrace();
        }
    }
    
    
    //MARK: - Social
    
    
    public void directMessage(Comment comment, ServerBridge.Callback callback) {

        // Without an objectId nothing is sent and the callback is never invoked. The call passes
        // this user as the first argument and AppUtils.FactAppUser() as the third.
        if (objectId != null) {
            serverBridge.addWallPostForOwner(this, comment, AppUtils.FactAppUser(), callback);
        }
    }
    
    
    //MARK: - Quavoria Authorization
    
    
    public void updateWithServer(final AppUserCallback callback) {
        
        // As in directMessage, a null objectId means no request and no callback at all.
        if (objectId != null) {
            serverBridge.userInfo(objectId, new ServerBridge.Callback() {
                
                @Override
                public void onSuccess(Map<String, Object> userData) {
                    // Fields are refreshed before the callback so the listener sees the new
                    // values.
                    userInfoDidSucceedForUserData(userData);
                    callback.didUpdateFromServerForAppUser(AppUser.this);
                }
                
                @Override
                public void onFailure(Map<String, Object> userData) {
                    callback.failedToUpdateFromServerForAppUser(AppUser.this);
                }
            });
        }
    }
    
    private void userInfoDidSucceedForUserData(Map<String, Object> userData) {
        // The cast expects a JSONObject under "jsonObjectResponse". A null result makes fromJSON
        // return early, leaving the user as it was.
        JSONObject jsonDict = (JSONObject)AppUtils.FactSafeObjectForKey(userData, "jsonObjectResponse");
        fromJSON(jsonDict);
    }
    
    
    private void notifyFailedToCreateQuavoriaAccount(AppUserAuthError error, AuthorizeCallback callback) {
        callback.failedWithError(this, error);
    }
    /**
     * The final gate for every sign-in success path. Both ids must be present; otherwise both are
     * cleared so isAuthorizedWithQuavoria stays false, and the caller gets INTERNAL instead of
     * onSuccess.
     */
    private void notifyDidCreateQuavoriaAccount(AuthorizeCallback callback) {
        CineAssert.assertNotNull(authId);
        if (objectId == null || authId == null) {
            authId = null;
            objectId = null;
            notifyFailedToCreateQuavoriaAccount(AppUserAuthError.INTERNAL, callback);
            return;
        }
        callback.onSuccess(this);
    }
    
    public void createAccountFacebookDidSucceedForUserData(Map<String, Object> userData, AuthorizeCallback callback) {
        
        JSONObject jsonDict = (JSONObject) userData.get("jsonObjectResponse");
        // Parse and save come before the check in notifyDidCreateQuavoriaAccount, so the saved
        // data already carries any token the server returned.
        fromJSON(jsonDict);
        AppUtils.FactAppData().save();
        
        String fbId = facebookUserData.get("id");
        String facebookPictureUrl = "http://graph.facebook.com/" + fbId + "/picture?type=large";
        
        notifyDidCreateQuavoriaAccount(callback);
    }

    public void createAccountFacebookDidFailForUserData(Map<String, Object> userData, AuthorizeCallback callback) {
        
        // Every Facebook creation failure is reported as INTERNAL, whatever the response contains.
        notifyFailedToCreateQuavoriaAccount(AppUserAuthError.INTERNAL, callback);
    }

    @SuppressWarnings("unchecked")
    public void createAccountTwitterDidSucceedForUserData(Map<String, Object> userData, AuthorizeCallback callback) {

        JSONObject jsonDict = (JSONObject) userData.get("jsonObjectResponse");
        fromJSON(jsonDict);
        AppUtils.FactAppData().save();
        
        String twitterPictureUrl = "https://api.twitter.com/1/users/profile_image?screen_name=" + twitterUserData.get("screen_name") + "&size=bigger";
        notifyDidCreateQuavoriaAccount(callback);
    }

    public void createAccountTwitterDidFailForUserData(Map<String, Object> userData, AuthorizeCallback callback) {

        // Like the Facebook case, Twitter creation failures always map to INTERNAL.
        notifyFailedToCreateQuavoriaAccount(AppUserAuthError.INTERNAL, callback);
    }    
    
    /**
     * This path is shared by email login success. Validation happens in
     * notifyDidCreateQuavoriaAccount, not here.
     */
    private void handleLoginViaEmailSuccessForUserData(Map<String, Object> userData, AuthorizeCallback callback) {
        
        JSONObject jsonDict = (JSONObject) userData.get("jsonObjectResponse");
        fromJSON(jsonDict);
        AppUtils.FactAppData().save();
        notifyDidCreateQuavoriaAccount(callback);
    }
    
    public void loginAccountEmailWithMoreErrorCodesDidSucceedForUserData(Map<String, Object> userData, AuthorizeCallback authorizeCallback) {

        handleLoginViaEmailSuccessForUserData(userData, authorizeCallback);
    }
    
    private void handleLoginEmailFailureForUserData(Map<String, Object> userData, AuthorizeCallback callback) {
        // Stays 0 when "responseStatusCode" is missing or not an Integer: the failed cast or the
        // unboxing of null is caught. That case falls through to INTERNAL.
        int errorCode = 0;
        try {
            errorCode = (Integer) userData.get("responseStatusCode");
        } catch (Exception e) {}
        
        // Maps HTTP status to the error: 401 gives NOT_AUTHORIZED, 404 gives NO_EMAIL, and
        // anything else, e.g. 500 or the 0 default, gives INTERNAL.
        if ( errorCode == 401 ) {
            
            notifyFailedToCreateQuavoriaAccount(AppUserAuthError.NOT_AUTHORIZED, callback);
        }
        else if ( errorCode == 404) {
            notifyFailedToCreateQuavoriaAccount(AppUserAuthError.NO_EMAIL, callback);
            
        }
        else {
            notifyFailedToCreateQuavoriaAccount(AppUserAuthError.INTERNAL, callback);
        }
    }
    
    public void loginAccountEmailWithMoreErrorCodesDidFailForUserData(Map<String, Object> userData, AuthorizeCallback authorizeCallback) {

        handleLoginEmailFailureForUserData(userData, authorizeCallback);
    }
    
    public List<String> defaultPermissionsForFacebook() {
        
        // Fixed-size list from Arrays.asList; callers cannot add permissions to it.
        return Arrays.asList("publish_actions","email");
    }
    
    //MARK: - State Getters
    
    
    public boolean isAuthorizedWithFacebookPost() {
        
        // Facebook state lives in the FacebookController singleton, not in this object, so this
        // value can change without any field here changing.
        return FacebookController.getInstance().hasPublishPermissions();
    }
    
    public boolean isAuthorizedWithFacebookRead() {

        return FacebookController.getInstance().isLoggedIn();
    }

    public boolean isAuthorizedWithTwitter() {

        return twitterAccountId != null;
    }

    /**
     * Records the Twitter id and turns on the default Twitter sharing option. Nothing is sent to
     * the server here.
     */
    public void didLoginTwitter(String twAccountId) {
        twitterAccountId = twAccountId;
        notifyDidLoginTwitter();
    }
    
    private void notifyDidLoginTwitter() {
        
        AppUtils.FactAppData().defaultSharingOptions.sharingOnTwitter = true;
    
        updateUserDataForTwitter();
    }
    
    /**
     * Clears only Twitter data, then saves app data. The default Twitter sharing option set at
     * login is left as it is.
     */
    public void logoutFromTwitter() {
        
        twitterAccountId = null;
        twitterUserData = null;

        AppUtils.FactAppData().save();
    }
    
    private void updateUserDataForTwitter() {
        
    }
    
    private Map<String, String> twitterUserData;
    @SuppressWarnings("unchecked")
    public void didGetTwitterUserData(final String screen_name, final String description, String id_str, final AuthorizeCallback callback) {
        
        Map<String, String> twitterUserData = new HashMap<String, String>();
        twitterUserData.put("screen_name", screen_name);
        twitterUserData.put("description", description);
        twitterUserData.put("id_str", id_str);
        
        this.twitterUserData = twitterUserData;
        
        boolean hasChanged = false;
        // A change is recorded whenever the incoming id differs. For example, a stored id of null,
        // or "12" against an incoming "34", both set hasChanged.
        if (twitterAccountId == null || !twitterAccountId.equals(id_str)) {
            hasChanged = true;
        }
        twitterAccountId = id_str;
        
        // update default sharing app options
        AppUtils.FactAppData().defaultSharingOptions.sharingOnTwitter = true;
        
        if (isAuthorizedWithQuavoria()) {
            // The name counts as unset when empty or equal to AppUtils.FactDefaultUserName(); only
            // then is it replaced by the Twitter screen name.
            if ( ( name.length() == 0 || name.equals(AppUtils.FactDefaultUserName()) ) ) {
                name = screen_name;
                hasChanged = true;
            }
            if (this.description == null || this.description.length() == 0) {
                this.description = description;
                hasChanged = true;
            }
            if (hasChanged) {
                AppUtils.FactAppData().updateUser(this, new AppData.UpdateCallback() {
                    
                    @Override
                    public void onSuccess() {
                        callback.onSuccess(AppUser.this);
                        
                    }
                    
                    @Override
                    public void onFailure() {
                        callback.onSuccess(AppUser.this);
                        
                    };
                });
            } else {
                callback.onSuccess(this);
            }
            // Runs once updateUser returns, whether or not its callback has fired by then.
            AppUtils.FactAppData().save();
        } else {
            // Creation goes through the Twitter handlers above, which parse, save and run the
            // objectId/authId check.
            serverBridge.createAccountTwitterForUser(this, new ServerBridge.Callback() {
                
                @Override
                public void onSuccess(Map<String, Object> userData) {
                    createAccountTwitterDidSucceedForUserData(userData, callback);
                }
                
                @Override
                public void onFailure(Map<String, Object> userData) {
                    createAccountTwitterDidFailForUserData(userData, callback);
                }
            });
        }
    }

    public void authorizeWithQuavoriaViaFacebook(final AuthorizeCallback callback) {

        CineAssert.assertTrue(isAuthorizedWithFacebookRead());
        // When Facebook reports no read login, no request is made and the callback is never
        // invoked.
        if ( isAuthorizedWithFacebookRead() ) {
            
            serverBridge.createAccountFacebookForUser(this, new ServerBridge.Callback() {
                
                @Override
                public void onSuccess(Map<String, Object> userData) {
                    createAccountFacebookDidSucceedForUserData(userData, callback);
                }
                
                @Override
                public void onFailure(Map<String, Object> userData) {
                    createAccountFacebookDidFailForUserData(userData, callback);
                }
            });
        };
    }

    public void authorizeWithQuavoriaViaEmail(boolean createAccount, final AuthorizeCallback callback) {
        
        // createAccount false logs in and true registers. Failures from both go through
        // handleLoginEmailFailureForUserData, so they share the same status-code mapping.
        if ( !createAccount) {
            
            serverBridge.loginAccountEmailWithMoreErrorCodesForUser(this, new ServerBridge.Callback() {
                
                @Override
                public void onSuccess(Map<String, Object> userData) {
                    loginAccountEmailWithMoreErrorCodesDidSucceedForUserData(userData, callback);
                }
                
                @Override
                public void onFailure(Map<String, Object> userData) {
                    loginAccountEmailWithMoreErrorCodesDidFailForUserData(userData, callback);
                }
            });
        } else {
            
            final AppUser user = this;
            serverBridge.createAccountEmailForUser(this, new ServerBridge.Callback() {
                
                @Override
                public void onSuccess(Map<String, Object> userData) {
                    // Does the same steps as handleLoginViaEmailSuccessForUserData, inlined for
                    // account creation; user is this object.
                    JSONObject jsonDict = (JSONObject)AppUtils.FactSafeObjectForKey(userData, "jsonObjectResponse");
                    user.fromJSON(jsonDict);
                    AppUtils.FactAppData().save();
                    
                    notifyDidCreateQuavoriaAccount(callback);
                }
                
                @Override
                public void onFailure(Map<String, Object> userData) {
                    handleLoginEmailFailureForUserData(userData, callback);
                }
            });
        }
        
    }
    
    /**
     * Both ids are needed; notifyDidCreateQuavoriaAccount clears both together when either is
     * missing.
     */
    public boolean isAuthorizedWithQuavoria() {
        return authId != null && objectId != null;
    }

    public void logoutFromQuavoria() {

        // Twitter is logged out first, and that step saves app data before the fields below are
        // cleared.
        logoutFromTwitter();
        
        // name becomes null here, not the "" that init uses. Website, tutorial flags, syncState,
        // the picture dirty flag and the follow state are kept.
        name = null;
        email = null;
        primaryEmail = null;
        description = null;
        password = null;
        followersCount = 0;
        friendsCount = 0;
        publicCreationsCount = 0;
        allCreationsCount = 0;
        profilePictureUrl = null;
        savedSearches = null;
        isVerified = false;
        authId = null;
        userEmails = null;
        facebookUserData = null;
        // Restores the same three default searches as init, as a mutable list.
        savedSearches = new ArrayList<String>(Arrays.asList("#cool", "dog", "perfect"));
        objectId = null;
        phoneId = null;
    }
    
    public boolean isAuthorizedWithTumblr() {
        return AppUtils.FactAppData().getTumblrController().isAuthorized();
    }
    
    /**
     * Turns on the default Facebook sharing option and saves app data.
     */
    public void postFBDidLogin()
    {
        AppUtils.FactAppData().defaultSharingOptions.sharingOnFacebook = true;
        AppUtils.FactAppData().save();
    }
    
    public void fbDidLogin(String accessToken, Date expirationDate) {
        
        postFBDidLogin();
    }
    
    @Expose private HashMap<String, String> facebookUserData;
    /**
     * Caches the Facebook profile, adopts a non-empty email and fills a blank or default name. It
     * then registers through Facebook when not yet signed in, or pushes the changed user through
     * updateUser when already signed in. In the signed-in case the callback gets onSuccess even if
     * the update fails.
     */
    public void facebookDidLogin(String email, String name, String id, String userName, final AuthorizeCallback callback)
    {
        HashMap<String, String> facebookUserData = new HashMap<String, String>();
        facebookUserData.put("email", email);
        facebookUserData.put("name", name);
        facebookUserData.put("userName", userName);
        facebookUserData.put("id", id);
        this.facebookUserData = facebookUserData;
        
        if (email.length() > 0)
        {
            this.email = email;
        }
        if (this.name == null || this.name.equals(AppUtils.FactDefaultUserName()) || this.name.length() == 0)
        {
            this.name = name;
        }
        // The first Facebook login creates the server account. Later logins only update the
        // existing one.
        if ( !isAuthorizedWithQuavoria() ) {
            authorizeWithQuavoriaViaFacebook(callback);
        } else {
            String fbId = id;
            String facebookPictureUrl = "http://graph.facebook.com/" + fbId + "/picture?type=large";
            
            AppUtils.FactAppData().updateUser(this, new AppData.UpdateCallback() {
                
                @Override
                public void onSuccess() {
                    callback.onSuccess(AppUser.this);
                    
                }
                
                @Override
                public void onFailure() {
                    callback.onSuccess(AppUser.this);
                    
                };
            });
            AppUtils.FactAppData().save();
        }
        
    }
    
    /**
     * Builds the path under AppUtils.FactLibraryPath() and declares ExternalMediaException. A user
     * with objectId "42" gets "<library>/42_localProfilePicture.jpg", one without an id gets
     * "<library>/localProfilePicture.jpg".
     */
    private String customProfilePictureFilePath() throws ExternalMediaException {
        
        String path;
        
        if ( this.objectId == null ) {
            
            path = AppUtils.FactLibraryPath() + File.separator + "localProfilePicture.jpg";
        } else {
            
            path = AppUtils.FactLibraryPath() + File.separator + this.objectId + "_localProfilePicture.jpg";
        }
        
        return path;
    }
    
    public String profilePictureLocalFilePath() throws ExternalMediaException {
                
        return customProfilePictureFilePath();
    }
        
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getObjectId() {
        return objectId;
    }
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public URL getProfilePictureUrl() {
        return profilePictureUrl;
    }
    public void setProfilePictureUrl(URL profilePictureUrl) {
        this.profilePictureUrl = profilePictureUrl;
    }
    
    private URL internalResizedPictureURL(String suffix) {
        if (profilePictureUrl != null) {
            String urlString = profilePictureUrl.toExternalForm();
            try {
                return new URL(urlString + suffix);
            } catch (MalformedURLException e) {
            }
        }
        return null;
    }
    
    public URL getSmallProfilePictureUrl() {
        return internalResizedPictureURL("_small.jpg");
    }
    
    public URL getMediumProfilePictureUrl() {
        return internalResizedPictureURL("_medium.jpg");
    }
    
    public URL getLargeProfilePictureUrl() {
        return internalResizedPictureURL("_large.jpg");        
    }

    public boolean isCurrentUser() {
        AppUser currentUser = AppUtils.FactAppUser();
        // False when either user lacks an objectId, or when there is no current user; otherwise
        // the ids are compared with equals.
        return (objectId != null && currentUser != null) ? this.objectId.equals(currentUser.objectId) : false;
    }
    public String getAuthId() {
        return authId;
    }
    public void setAuthId(String authId) {
        this.authId = authId;
    }
    public int getFriendsCount() {
        return friendsCount;
    }
    public void setFriendsCount(int friendsCount) {
        this.friendsCount = friendsCount;
    }
    public int getFollowersCount() {
        return followersCount;
    }
    public void setFollowersCount(int followersCount) {
        this.followersCount = followersCount;
    }
    public int getPublicCreationsCount() {
        return publicCreationsCount;
    }
    public void setPublicCreationsCount(int publicCreationsCount) {
        this.publicCreationsCount = publicCreationsCount;
    }
    public int getAllCreationsCount() {
        return allCreationsCount;
    }
    public void setAllCreationsCount(int allCreationsCount) {
        this.allCreationsCount = allCreationsCount;
    }
    public String getCreatedAtString() {
        return createdAtString;
    }
    public void setCreatedAtString(String createdAtString) {
        this.createdAtString = createdAtString;
    }
    public boolean isVerified() {
        return isVerified;
    }
    public void setVerified(boolean isVerified) {
        this.isVerified = isVerified;
    }
    public String getPhoneId() {
        return phoneId;
    }
    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }
    public ArrayList<String> getSavedSearches() {
        return savedSearches;
    }
    public void setSavedSearches(ArrayList<String> savedSearches) {
        this.savedSearches = savedSearches;
    }
    public AppUserSyncState getSyncState() {
        return syncState;
    }
    public void setSyncState(AppUserSyncState syncState) {
        this.syncState = syncState;
    }
    public boolean isProfilePictureDirty() {
        return profilePictureDirty;
    }
    public void setProfilePictureDirty(boolean profilePictureDirty) {
        this.profilePictureDirty = profilePictureDirty;
    }
    public HashMap<String, String> getFacebookUserData() {
        return facebookUserData;
    }
    public void setFacebookUserData(HashMap<String, String> facebookUserData) {
        this.facebookUserData = facebookUserData;
    }
    public String getFacebookAccessToken() {
        return FacebookController.getInstance().getAccessToken();
    }
    public Map<String, String> getTwitterUserData() {
        return twitterUserData;
    }
    public void setTwitterUserData(Map<String, String> twitterUserData) {
        this.twitterUserData = twitterUserData;
    }
    public String getWebsite() {
        return website;
    }
    public void setWebsite(String website) {
        this.website = website;
    }
    public UserFollowState getIsFollowed() {
        return isFollowedState;
    }
    public void setIsFollowed( UserFollowState state ) {
        isFollowedState = state;
    }
    public boolean hasSeenCaptureTutorial() {
        return hasSeenCaptureTutorial;
    }
    public void setHasSeenCaptureTutorial(boolean hasSeenCaptureTutorial) {
        this.hasSeenCaptureTutorial = hasSeenCaptureTutorial;
    }
    public boolean hasSeenIntroDialog() {
        return hasSeenIntroDialog;
    }
    public void setHasSeenIntroDialog(boolean hasSeenIntroDialog) {
        this.hasSeenIntroDialog = hasSeenIntroDialog;
    }

    public String getTwitterId() {
        return twitterAccountId;
    }
    
    /**
     * Adds every device account name that matches the email pattern, and never removes earlier
     * entries. A matching account whose type starts with "com.google" or "com.android" becomes the
     * primary guess; when several match, the last one wins.
     */
    public void updateUserEmails(Context context) {

        if (userEmails == null) {

            userEmails = new HashSet<String>();
        }
        
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccounts();
        String bestGuessPrimaryEmail = null;
        
        for (Account account : accounts) {

            String emailString = account.name;   
            if (emailPattern.matcher(emailString).matches()) {
                userEmails.add(emailString);
                
                try {
                    
                    // A null account type would throw here; the exception is logged and the loop
                    // continues.
                    if (account.type.startsWith("com.google") ||
                        account.type.startsWith("com.android") ) {
                            
                        bestGuessPrimaryEmail = account.name;
                    }
                } catch (Exception e) {
                    
                    AppUtils.logException(e);
                }
            }
        }
        
        if (bestGuessPrimaryEmail != null) {
            
            primaryEmail = bestGuessPrimaryEmail;
        } else {
            
            // With no preferred account, the first element the HashSet yields becomes primary, and
            // a HashSet has no defined order. An empty set leaves primaryEmail unchanged.
            for (String email : userEmails) {
            
                primaryEmail = email;
                break;
            }
        }
    }
    
    public String getPrimaryEmail() {
        
        return primaryEmail;
    }
    
    /**
     * Returns the internal set, not a copy, so callers' changes affect this user. The
     * Facebook-derived addresses are added again on each call, which is harmless for a set.
     */
    public HashSet<String> getUserEmails() {

        if (userEmails == null) {

            userEmails = new HashSet<String>(0);
        }
        
        addFacebookDefaultEmail(userEmails);
        
        return userEmails;
    }
    
    private void addFacebookDefaultEmail(HashSet<String> emails) {
        
        // Facebook addresses are added only while FacebookController reports a read login and
        // cached Facebook data exists.
        if (facebookUserData != null && emails != null && isAuthorizedWithFacebookRead()) {
            
            String userNameString = facebookUserData.get("userName");
            String emailString = facebookUserData.get("email");
            
            if (userNameString != null) {
                
                emails.add(userNameString+"@facebook.com");
            }
            
            if (emailString != null) {
                
                emails.add(emailString);
            }
        }
    }
    
    /**
     * INTERNAL covers every failure without a specific status; NOT_AUTHORIZED and NO_EMAIL come
     * only from the 401 and 404 email responses.
     */
    public static enum AppUserAuthError {
        
        INTERNAL,
        NOT_AUTHORIZED,
        NO_EMAIL
    }
    /**
     * init always starts a user at NEEDS_CREATION; only setSyncState moves it in this class.
     */
    public static enum AppUserSyncState {
        
        NEEDS_CREATION,
        NEEDS_UPDATE,
        DONE
    }
    /**
     * IS_FOLLOWED_UNKNOWN is the default until fromJSON sees "start_follows" or setIsFollowed is
     * called.
     */
    public static enum UserFollowState {
        
        IS_FOLLOWED_UNKNOWN,
        IS_FOLLOWED,
        IS_NOT_FOLLOWED
    }

    /**
     * Each flow reports through one of these two methods. The updateUser paths in the Facebook and
     * Twitter handlers only ever call onSuccess, and some paths with no request made call neither.
     */
    public static interface AuthorizeCallback {
        
        void onSuccess( AppUser user );
        void failedWithError( AppUser user, AppUserAuthError error );
    }

    
}
