/*
 * Declares an Activity with no members, so only the inherited platform behaviour applies.
 */
package com.privinex.coletto.review;

import android.app.Activity;

public class ReviewRecommendActivity extends Activity {
}
