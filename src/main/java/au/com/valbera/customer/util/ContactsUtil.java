/*
 * Reads contacts through the ContentResolver. getSystemContacts walks the phone-number rows in
 * sort-key order, merges the rows of one contact into a single ContactsBean and sorts the beans by
 * index letter. queryEmails then fills one bean's email list with a second query on that bean's
 * id, as set by getSystemContacts. Calling queryEmails twice adds no duplicate addresses.
 */
package au.com.valbera.customer.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import au.com.valbera.customer.bean.ContactsBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the phone's contacts (needs READ_CONTACTS).
 */
public class ContactsUtil {

    /**
     * One bean per contact with a phone number, numbers without spaces or punctuation. Its
     * namePinyin is the index letter (first letter of the sort key, which is pinyin for Chinese
     * names; "#" when that is not A-Z). Sorted "#" first, then by letter, in the phone's order
     * within a letter.
     */
    public static List<ContactsBean> getSystemContacts(Context context) {
        // Keyed by contact id, so a contact with several numbers gets one bean. Insertion order
        // keeps the sort-key order of the query, and the stable sort later keeps that order within
        // each letter.
        Map<String, ContactsBean> contacts = new LinkedHashMap<>();
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.RAW_CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER,
                        ContactsContract.Contacts.SORT_KEY_PRIMARY},
                null, null, ContactsContract.Contacts.SORT_KEY_PRIMARY);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    String number = cursor.getString(3);
                    // Rows without a number are skipped before any bean is made, so a contact
                    // whose rows all lack numbers never appears.
                    if (TextUtils.isEmpty(number)) continue;
                    ContactsBean bean = contacts.get(id);
                    if (bean == null) {
                        bean = new ContactsBean();
                        bean.setId(id);
                        bean.setRawId(cursor.getString(1));
                        String name = cursor.getString(2);
                        bean.setName(name == null ? "" : name);
                        String sortKey = cursor.getString(4);
                        // An empty sort key falls back to the display name. For example "zhang
                        // san" gives "Z" and "3D Printing" gives "#".
                        bean.setNamePinyin(getLetter(TextUtils.isEmpty(sortKey) ? name : sortKey));
                        contacts.put(id, bean);
                    }
                    // Keeps only '+' and digits, so "+61 (4) 12-345" becomes "+61412345".
                    bean.getNumList().add(number.replaceAll("[^+0-9]", ""));
                }
            } finally {
                cursor.close();
            }
        }
        List<ContactsBean> list = new ArrayList<>(contacts.values());
        for (ContactsBean bean : list) {
            bean.setNationCode();
        }
        // String compareTo puts "#" (0x23) before "A"-"Z".
        Collections.sort(list, (a, b) -> a.getNamePinyin().compareTo(b.getNamePinyin()));
        return list;
    }

    /**
     * Adds the contact's email addresses to its email list.
     */
    public static void queryEmails(Context context, ContactsBean contact) {
        Cursor cursor = context.getContentResolver().query(Email.CONTENT_URI,
                new String[]{Email.ADDRESS}, Email.CONTACT_ID + " = ?", new String[]{contact.getId()}, null);
        if (cursor == null) return;
        try {
            while (cursor.moveToNext()) {
                String address = cursor.getString(0);
                if (!TextUtils.isEmpty(address) && !contact.getEmailList().contains(address)) {
                    contact.getEmailList().add(address);
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Only ASCII A-Z counts after upper-casing. Digits, symbols, accented or non-Latin first
     * characters, and null or empty text all give "#".
     */
    private static String getLetter(String text) {
        if (!TextUtils.isEmpty(text)) {
            String letter = text.substring(0, 1).toUpperCase(Locale.ENGLISH);
            if (letter.charAt(0) >= 'A' && letter.charAt(0) <= 'Z') {
                return letter;
            }
        }
        return "#";
    }
}
