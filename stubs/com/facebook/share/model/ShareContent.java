/*
 * Stand-in for the social network SDK: content that can be shared.
 */
package com.facebook.share.model;

public abstract class ShareContent {
}
