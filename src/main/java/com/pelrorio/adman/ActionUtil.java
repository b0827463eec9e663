package com.pelrorio.adman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents for the actions an ad answer can take: open a link, dial a phone, write an SMS.
 */
public class ActionUtil {

    public static Intent getIntentOpenUrl(String url) {
        // Uri.parse does not check the URL. If no app can handle the intent, startActivity throws
        // ActivityNotFoundException.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static Intent getIntentByPhone(String phone) {
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
    }

    /**
     * arguments are the phone number and, optionally, the message text.
     */
    public static Intent getIntentBySMS(String[] arguments) {
        // arguments must hold at least the number, or this throws. Items after the second are
        // ignored.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + arguments[0]));
        if (arguments.length > 1) {
            intent.putExtra("sms_body", arguments[1]);
        }
        return intent;
    }

    public static void openUrl(Context context, String url) {
        startActivityWithFirst(context, getIntentOpenUrl(url));
    }

    public static void callByPhone(Context context, String phone) {
        startActivityWithFirst(context, getIntentByPhone(phone));
    }

    public static void sendSMS(Context context, String[] arguments) {
        startActivityWithFirst(context, getIntentBySMS(arguments));
    }

    /**
     * Starts the intent's activity in front; from a context that is not an activity it opens in a
     * new task.
     */
    public static void startActivityWithFirst(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity needs a new task. The
            // flag is added to the caller's own intent object.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
