/*
 * String helpers for '|'-joined lists, file names, byte sizes, text wrapping, ordinal suffixes,
 * phone-number display, line counts and replier labels. All methods are static; only
 * getPhoneNumberString depends on other state, the user's country prefix from UserManager.
 */
package com.calnotro.mobile.common.utils;

import android.graphics.Paint;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.calnotro.mobile.common.manager.UserManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtils {
    /**
     * Items from startIndex onward are joined with SEPARATOR, and null items leave empty slots, so
     * ["a", null, "c"] from 0 gives "a||c". A startIndex at or past the end gives EMPTY.
     */
    public static String join(List<String> list, final int startIndex) {
        int endIndex = 0;

        Object[] array = list.toArray();
        if (array == null) {
            return null;
        }

        endIndex = array.length;
        int noOfItems = endIndex - startIndex;

        if (noOfItems <= 0) {
            return StringUtils.EMPTY;
        }

        StringBuilder buf = new StringBuilder(noOfItems * 16);
        for (int i = startIndex; i < endIndex; i++) {
            if (i > startIndex) {
                buf.append(SEPARATOR);
            }
            if (array[i] != null) {
                buf.append(array[i]);
            }
        }
        return buf.toString();
    }

    /**
     * StringTokenizer drops empty tokens, so "a||c" splits to [a, c], and this does not exactly
     * reverse join when items were empty or null.
     */
    public static List<String> split(String str) {
        List<String> items = new ArrayList<String>();

        if (!TextUtils.isEmpty(str)) {
            StringTokenizer tokenizer = new StringTokenizer(str,
                    String.valueOf(SEPARATOR));

            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                items.add(token);
            }
        }
        return items;
    }

    public static final String EMPTY = "";

    /** The separator character used by join and split. */
    public static final char SEPARATOR = '|';

    /**
     * Only the forward slash is treated as a separator; a path ending in "/" gives an empty name.
     */
    public static String getFilename(String filename) {
        if (filename == null) {
            return null;
        }

        int index_unix = filename.lastIndexOf("/");

        if (index_unix != -1) {
            return filename.substring(index_unix + 1);
        }

        return filename;
    }

    /**
     * The last dot anywhere in the path is used, so "a.tar.gz" gives "gz" and a dotted folder such
     * as "x.d/file" gives "d/file".
     */
    public static String getFileExtension(String filePathName) {
        String extension = EMPTY;
        if (filePathName == null) {
            return extension;
        }

        int index = filePathName.lastIndexOf(".");

        if (index != -1) {
            extension = filePathName.substring(index + 1);
        }

        return extension;
    }

    public static String readableFileSize(long size) {
        if (size <= 0)
            return "0B";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        // This counts whole powers of 1024: for 1536, log ratio ≈ 1.06 → 1, so the output is "1.5
        // kB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size
                / Math.pow(1024, digitGroups))
                + " " + units[digitGroups];
    }

    /**
     * Paint.breakText returns how many characters fit in width, and each fitting chunk becomes one
     * line. The loop stops when nothing fits, so any text left at that point is not appended.
     */
    public static String breakText(Paint textPaint, String strText, float width){
        int endValue;
        StringBuilder sb = new StringBuilder();
        do{
            endValue = textPaint.breakText(strText, true, width, null);
            if(endValue > 0){
                sb.append(strText.substring(0, endValue)).append("\n");
                strText = strText.substring(endValue);
            }
        }while(endValue > 0);
        if(sb.length() == 0){
            return "";
        }
        // drop the trailing line break
        return sb.toString().substring(0, sb.length()-1);
    }

    /**
     * Only the case values get st, nd or rd; every other number, including 11 to 13, gets th.
     */
    public static String getEnglishNumbers(int number) {
        String ret = null;
        switch (number) {
        case 1:
        case 21:
        case 31:
            ret = String.format("%dst", number);
            break;
        case 2:
        case 22:
            ret = String.format("%dnd", number);
            break;
        case 3:
        case 23:
            ret = String.format("%drd", number);
            break;

        default:
            break;
        }

        if (TextUtils.isEmpty(ret)) {
            ret = String.format("%dth", number);
        }
        return ret;
    }

    public static String getPhoneNumberString(String strNumber,
            String strCountryIso) {
        if (TextUtils.isEmpty(strNumber)) {
            return "";
        }

        String ret = strNumber;
        // A leading "+" is added so the digits are parsed as a full international number; the ISO
        // code is only a region hint.
        String strPhoneNumber = "+" + strNumber;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            phoneNumber = phoneUtil.parseAndKeepRawInput(strPhoneNumber,
                    strCountryIso);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        // If parsing fails, the unformatted input is returned.
        if (phoneNumber != null) {
            int countryCode = phoneNumber.getCountryCode();

            String myCountryCode = UserManager.getInstance().getCountryPrefix();
            int nCountryCode = Integer.parseInt(myCountryCode);

            String strNationalNumber = phoneUtil.format(phoneNumber,
                    PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

            // A number from the user's own country shows in national format only; others get a
            // prefix, for example country code 44 gives "+44 " followed by the national form.
            if (countryCode == nCountryCode) {
                ret = strNationalNumber;
            } else {
                ret = String.format("+%d %s", countryCode, strNationalNumber);
            }
        }
        return ret;
    }

    public static boolean isNotNull(String sString) {
        return (sString != null) && (sString.length() > 0);
    }

    public static int getLineCount(String str) {
        // "\r\n" is listed first so a Windows line break counts once. split drops trailing empty
        // strings, so "a\n" counts as 1 line.
        String lines[] = str.split("\r\n|\r|\n");
        return lines.length;
    }

    /**
     * Values 1 to 26 map to "A" to "Z", and higher values restart as digits: 27 gives "1", 28
     * gives "2". Zero or negative gives "".
     */
    public static String getReplierNumber(int nReplierNumber){
        String ret = "";

        int nValue = nReplierNumber - 1;
        if(nValue < 0){
            return ret;
        }

        char[] arrays = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        int nSize = arrays.length;

        if(nValue < arrays.length){
            ret = String.valueOf(arrays[nValue]);
        }else {
            ret = String.valueOf(nReplierNumber - nSize);
        }

        return ret;
    }
}
