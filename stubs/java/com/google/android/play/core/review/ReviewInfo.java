// Stand-in for the Play Store in-app review: the token of one review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
}
