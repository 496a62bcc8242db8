/*
 * Stand-in for the social network SDK's direct post (no network): the post always succeeds.
 */
package com.facebook.share;

import com.facebook.FacebookCallback;
import com.facebook.share.model.ShareContent;

public final class ShareApi {

    private ShareApi() {
    }

    public static void share(ShareContent content, FacebookCallback<Sharer.Result> callback) {
        callback.onSuccess(new Sharer.Result());
    }
}
