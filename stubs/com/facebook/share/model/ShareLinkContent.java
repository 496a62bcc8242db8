/*
 * Stand-in for the social network SDK: a link to share, with title, description and image.
 */
package com.facebook.share.model;

import android.net.Uri;

/**
 * Unlike the SDK, build() returns the builder's single instance, so later setter calls change
 * content already built.
 */
public final class ShareLinkContent extends ShareContent {

    private String contentTitle;
    private String contentDescription;
    private Uri contentUrl;
    private Uri imageUrl;

    public static final class Builder {
        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentTitle(String contentTitle) {
            content.contentTitle = contentTitle;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            content.contentDescription = contentDescription;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            content.contentUrl = contentUrl;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            content.imageUrl = imageUrl;
            return this;
        }

        public ShareLinkContent build() {
            return content;
        }
    }
}
