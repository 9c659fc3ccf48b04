/*
 * Checks strings against three formats: Android's built-in email and phone patterns, and a rule of
 * 6 to 32 ASCII letters or digits.
 */
package com.calnotro.mobile.common.utils;

import android.util.Patterns;

import java.util.regex.Pattern;

public class ValidationUtils {

    /**
     * For example, "abc12" (5 characters) fails, "abc123" passes, and any underscore or space
     * fails. A null input throws from matcher.
     */
    private static final Pattern SOME_ID = Pattern.compile("^[A-Za-z0-9]{6,32}$");

    public static boolean checkEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean checkPhoneNumber(String phone) {
        return Patterns.PHONE.matcher(phone).matches();
    }

    public static boolean checkSomeId(String someid) {
        boolean ret = false;
        if (SOME_ID.matcher(someid).matches()) {
            ret = true;
        }
        return ret;
    }

}
