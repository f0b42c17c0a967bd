/*
 * Repost activity that takes all construction and behavior from LikeActivity and differs only in
 * reporting the kind "repost".
 */
package com.quavoria.main.activitydata;

import org.json.JSONObject;

public class RepostActivity extends LikeActivity {

    public RepostActivity(Source source, JSONObject jsonDict) {
        super(source, jsonDict);
    }

    public static String getKind() {
        return "repost";
    }
}
