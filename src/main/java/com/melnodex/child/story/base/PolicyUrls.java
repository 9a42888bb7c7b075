/*
 * Reads the user agreement and privacy policy addresses from string resources through the given
 * context.
 */
package com.melnodex.child.story.base;

import android.content.Context;

import shoujiduoduo.duovideolib.R;

public class PolicyUrls {

    public static String userAgreementUrl(Context context) {
        return context.getString(R.string.user_agreement_url);
    }

    public static String privacyPolicyUrl(Context context) {
        return context.getString(R.string.privacy_policy_url);
    }
}
