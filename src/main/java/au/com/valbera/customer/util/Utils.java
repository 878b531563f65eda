/*
 * General helpers: debug-gated logging that splits long messages, placeholder formatting, SHA-256
 * and hex conversion, regex checks, package and channel lookups, number rounding, date formatting,
 * account masking, clipboard copy and cache file URIs. The static DEBUG flag is the only shared
 * state; passing ignoreSwitch true to log bypasses it. The date helpers create a new
 * SimpleDateFormat on every call and take their patterns from Const, and getDate(long) round-trips
 * through DATE_FORMAT_NORMAL.
 */
package au.com.valbera.customer.util;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import au.com.valbera.customer.Const;

import java.io.File;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.DateFormatUtils;

public class Utils {
    /**
     * Gate for log and println. It defaults to false, so nothing is written until it is set.
     */
    public static boolean DEBUG;

    /**
     * Largest piece that logMsg writes in a single Log.v call.
     */
    private static int LOG_MAXLENGTH = 4000;

    public static void log(String tag, String msg) {
        if (DEBUG) {
            log(tag, msg, false);
        }
    }

    public static void println(String msg) {
        if (DEBUG) {
            System.out.println(msg);
        }
    }

    /**
     * With ignoreSwitch true the message is logged even when DEBUG is false.
     */
    public static void log(String tag, String msg, boolean ignoreSwitch) {
        if (ignoreSwitch) {
            logMsg(tag, msg);
        } else {
            if (DEBUG) {
                logMsg(tag, msg);
            }
        }
    }

    /**
     * Splits msg into LOG_MAXLENGTH pieces: each full piece is tagged with tag plus its index, and
     * the remainder uses the plain tag. Example: 9000 chars gives tag0 for 0-4000, tag1 for
     * 4000-8000 and tag for 8000-9000. The loop stops after 100 passes, so at most 400000
     * characters are written.
     */
    private static void logMsg(String tag, String msg) {
        int strLength = msg.length();
        int start = 0;
        int end = LOG_MAXLENGTH;
        for (int i = 0; i < 100; i++) {
            //剩下的文本还是大于规定长度
            if (strLength > end) {
                Log.v(tag + i, msg.substring(start, end));
                start = end;
                end = end + LOG_MAXLENGTH;
            } else {
                Log.v(tag, msg.substring(start, strLength));
                break;
            }
        }
    }

    /**
     * Logs under a fixed tag, only when DEBUG is set.
     */
    public static void log(String msg) {
        log("RPay+", msg, false);
    }

    public static String format(String input, String... params) {
        return format(input, false, params);
    }

    /**
     * Replaces each {i} with params[i]; a null or empty param becomes "0" when prefix is true,
     * otherwise "". Example: format("{0} of {1}", "3", "") gives "3 of ". Placeholders with no
     * matching param stay as they are, and with no params the input is returned unchanged.
     */
    public static String format(String input, boolean prefix, String... params) {

        if (params == null || params.length == 0) {
            return input;
        }
        String replace = prefix ? "0" : "";

        for (int i = 0; i < params.length; i++) {
            input = input.replace("{" + i + "}", TextUtils.isEmpty(params[i]) ? replace : params[i]);
        }
        return input;
    }


    /**
     * Hashes msg's bytes in the platform default charset and returns 64 uppercase hex characters.
     * Returns "" if SHA-256 is unavailable.
     */
    public static String sha256(String msg) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytes = md.digest(msg.getBytes());

            return toHex(bytes);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Masks each byte with 0xFF to drop sign extension and pads single digits, giving two
     * uppercase characters per byte. Example: -1 becomes "FF" and 10 becomes "0A".
     */
    public static String toHex(byte[] bytes) {
        String hash = "";
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                hash += "0";
            }
            hash += hex.toUpperCase();
        }
        return hash;
    }

    /**
     * Inverse of toHex: each pair of hex digits, in either case, becomes one byte, so "0AFF" gives
     * {10, -1}. The length must be even, or charAt reads past the end on the last pair.
     */
    public static byte[] hex2Byte(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * 判断内容sub是否完全匹配正则str
     *
     * @param str
     * @param sub
     * @return true:匹配；false:不匹配
     */
    private static boolean match(String str, String sub) {
        // matches() requires the whole of sub to fit the pattern, not just part of it. The pattern
        // is compiled on every call.
        Pattern pattern = Pattern.compile(str);
        Matcher matcher = pattern.matcher(sub);
        return matcher.matches();
    }

    /**
     * 是否是数字
     *
     * @param str
     * @return
     */
    public static boolean isNumberStr(String str) {
        // Null and empty are rejected first, so the string must be one or more ASCII digits. "007"
        // passes; "-1" and "1.5" do not.
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        String rgex = "[0-9]*";
        return match(rgex, str);
    }

    /**
     * 是否是合法的Email
     *
     * @param str
     * @return
     */
    public static boolean isEmailFormat(String str) {
        String rgex = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        return match(rgex, str);
    }

    /**
     * Returns null on any failure; getVersionName turns that into "".
     */
    public static PackageInfo getAppInfo(Context context) {
        try {
            String pkName = context.getPackageName();
            return context.getPackageManager().getPackageInfo(pkName, 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the "channel" entry from the application meta-data. The result stays "" when the
     * lookup fails or there is no meta-data bundle, and is null when the bundle lacks that key.
     */
    public static String getChannel(Context context) {
        String channel = "";
        try {
            channel = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getString("channel");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return channel;
    }

    /**
     * "0.00" always shows two decimals, so 3.5 gives "3.50". "#" drops decimals using
     * DecimalFormat's default half-even rounding, so 2.5 gives "2" and 3.5 gives "4".
     */
    public static String getFormat(double money, boolean hasDecimal) {
        DecimalFormat format;
        if (hasDecimal) {
            format = new DecimalFormat("0.00");
        } else {
            format = new DecimalFormat("#");
        }
        return format.format(money);
    }

    public static String getVersionName(Context context) {
        PackageInfo packageInfo = Utils.getAppInfo(context);
        if (packageInfo != null) {
            return packageInfo.versionName;
        } else {
            return "";
        }
    }

    /**
     * Cuts org to at most length characters. Null or empty input is returned as is.
     */
    public static String subString(String org, int length) {
        if (TextUtils.isEmpty(org)) {
            return org;
        }

        int toLength = org.length() - length;
        if (toLength > 0) {
            org = org.substring(0, length);
        }
        return org;
    }

    /**
     * Longer strings keep length - 1 characters plus "...", so "abcdef" with length 4 gives
     * "abc...". Strings no longer than length are returned unchanged.
     */
    public static String getSubString(String org, int length) {
        if (TextUtils.isEmpty(org)) {
            return org;
        }

        int toLength = org.length() - length;
        if (toLength > 0) {
            org = org.substring(0, length - 1) + "...";
        }
        return org;
    }

    /**
     * Formats with the default locale and time zone. A fresh formatter is created per call, so no
     * SimpleDateFormat instance is shared between callers.
     */
    public static String getDateString(long date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(date));
    }

    public static String getDateString(Date date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    public static String getDateString(Date date) {
        return getDateString(date, Const.DATE_FORMAT_NORMAL);
    }

    /**
     * Returns null for empty input or text that does not parse with format. Otherwise it returns a
     * default-time-zone Calendar set to the parsed moment.
     */
    public static Calendar getDate(String startDate, String format) {
        try {

            if (TextUtils.isEmpty(startDate)) {
                return null;
            }
            SimpleDateFormat format1 = new SimpleDateFormat(format);
            Calendar calendar = Calendar.getInstance();

            Date start = format1.parse(startDate);
            calendar.setTime(start);
            return calendar;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Calendar getDate(String startDate) {
        return getDate(startDate, Const.DATE_FORMAT_NORMAL);
    }

    /**
     * Formats the millis with DATE_FORMAT_NORMAL and parses them back, so any detail that pattern
     * omits is dropped from the result.
     */
    public static Calendar getDate(long date) {
        String startDate = getDateString(date, Const.DATE_FORMAT_NORMAL);
        return getDate(startDate);
    }

    /**
     * True only when both year and month match; day and time are ignored.
     */
    public static boolean isSameMonth(Calendar calendar1, Calendar calendar2) {
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH);
    }

    public static String getDayTimeOfDate(long date) {
        return DateFormatUtils.format(date, Const.DATE_FORMAT_DAY_TIME_US);
    }
    
    /**
     * date must be a decimal string of epoch millis; otherwise Long.valueOf throws
     * NumberFormatException.
     */
    public static String getShortDate(String date){
    		return DateFormatUtils.format(Long.valueOf(date), Const.DATE_FORMAT_US);
    }

    public static String getDateLong(long date) {
        return DateFormatUtils.format(date, Const.DATE_FORMAT_DATE_US, Locale.getDefault());
    }

    public static String getDateLongSimple(long date) {
        return DateFormatUtils.format(date, Const.DATE_FORMAT_DATE_US_S, Locale.getDefault());
    }

    /**
     * num is 1-based: 1 gives the default locale's name for the first month, because the symbol
     * array is 0-based.
     */
    public static String getMonthOfDate(int num) {
        DateFormatSymbols symbols = new DateFormatSymbols();
        String[] monthSymbols = symbols.getMonths();

        return monthSymbols[num - 1];
    }

    /**
     * On API 19 and above, asks the media scanner to scan the external storage root path. Older
     * versions do nothing.
     */
    public static void notifySystem(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(context, new String[]{Environment.getExternalStorageDirectory().toString()}, null, null);

        }
    }

    /**
     * Rounds half up to count decimals, then formats with thousands grouping and exactly count
     * decimals. Example: "1234.565" with 2 gives "1,234.57". Empty input gives Const.NULL_FLOAT
     * when empty is true, otherwise "". Text that is not a number is returned unchanged.
     */
    public static String round(String amount, int count, boolean empty) {
        if (TextUtils.isEmpty(amount)) {
            return empty ? Const.NULL_FLOAT : "";
        }

        try {
            BigDecimal decimal = new BigDecimal(amount).setScale(count, BigDecimal.ROUND_HALF_UP);

            DecimalFormat format = new DecimalFormat("###,###.##");

            format.setMaximumFractionDigits(count);

            format.setMinimumFractionDigits(count);

            return format.format(decimal);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return amount;
    }

    public static String round(String amount, boolean empty) {
        return round(amount, 2, empty);
    }

    public static String round(String amount) {
        return round(amount, 2, false);
    }

    /**
     * Any currency name other than Const.CNY, including null, maps to the AUD unit.
     */
    public static String getCurrencyUnit(String currencyName) {
        if (Const.CNY.equals(currencyName)) {
            return Const.UNIT_CNY;
        } else {
            return Const.UNIT_AUD;
        }
    }

    /**
     * Plain file URI to the temporary avatar file in the app cache. getCameraUri points at the
     * same file.
     */
    public static Uri getCacheImageUri(Context context) {
        File file = new File(context.getCacheDir(), Const.PIC_USER_AVATAR_TMP);
        return Uri.fromFile(file);
    }

    /**
     * From API 24 a file URI cannot be handed to another app, so a content URI is built with the
     * authority packageName + ".FileProvider". Older versions get the plain file URI.
     */
    public static Uri getCameraUri(Context context) {
        File file = new File(context.getCacheDir(), Const.PIC_USER_AVATAR_TMP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    public static String getPrivateStr(String account, boolean phone) {
        if (TextUtils.isEmpty(account)) {
            return "";
        }
        if (account.contains("*")) {
            return account;
        }

        int length = account.length();
        if (length <= 4) {
            return "**" + account.substring(length - 2, length);
        }
        StringBuilder builder = new StringBuilder();

        if (phone) {
            for (int i = 0; i < length; i++) {
                if (i > 2 && i < length - 3) {
                    builder.append("*");
                } else {
                    builder.append(account.charAt(i));
                }
            }
            return builder.toString();
        } else {
            String[] split = account.split("@");
            if (split == null || split.length != 2) {
                return account;
            }

            if (split[0].length() < 4) {
                for (int i = 0; i < split[0].length(); i++) {
                    builder.append("*");
                }
                return builder.append("@" + split[1]).toString();
            } else {
                builder.append(split[0].substring(0, 2));

                for (int i = 2; i < split[0].length(); i++) {
                    builder.append("*");
                }

                return builder.append("@" + split[1]).toString();
            }
        }
    }

    /**
     * Uses the resource display metrics, unlike UIUtils.getScreenWidth, which queries the default
     * display through WindowManager.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 复制文本
     *
     * @param context context
     * @param text text
     */
    public static void copy(Context context, String text) {
        // 得到剪贴板管理器
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Trims surrounding whitespace before placing the text on the clipboard.
        cmb.setText(text.trim());
    }

    /**
     * Decides by length and prefix only. Exactly 11 characters maps to the CN region, and exactly
     * 10 starting with Const.MOBILE_PREFIX maps to AU. Anything else returns "".
     */
    public static String getNationCode(String account) {
        if (!TextUtils.isEmpty(account) && account.length() == 11) {
            return Const.Region.REGION_CN;
        } else if (!TextUtils.isEmpty(account) && account.length() == 10 && account.startsWith(Const.MOBILE_PREFIX)) {
            return Const.Region.REGION_AU;
        }
        return "";
    }

}
