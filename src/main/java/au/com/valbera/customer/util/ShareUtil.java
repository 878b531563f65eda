package au.com.valbera.customer.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import au.com.valbera.customer.R;

/**
 * Shares the app, or a text, through the apps the user picks.
 */
public class ShareUtil {

    public static void shareApp(Context context) {
        shareApp(context, getAppText(context));
    }

    public static void shareApp(Context context, String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * An invitation email to the address, with the app's name and store link.
     */
    public static void sendMail(Context context, String email) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, getAppText(context));
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * An invitation SMS to the number, with the app's name and store link.
     */
    public static void sendSms(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intent.putExtra("sms_body", getAppText(context));
        context.startActivity(Intent.createChooser(intent, null));
    }

    private static String getAppText(Context context) {
        return context.getString(R.string.app_name) + " https://play.google.com/store/apps/details?id="
                + context.getPackageName();
    }
}
