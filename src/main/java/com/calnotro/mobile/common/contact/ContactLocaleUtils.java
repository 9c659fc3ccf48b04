package com.calnotro.mobile.common.contact;

import android.icu.text.AlphabeticIndex;
import android.icu.text.Transliterator;

import java.util.Locale;

/**
 * Section labels, bucket order and search keys of names for indexed lists, after the locale's
 * alphabetic index (ICU AlphabeticIndex). Names that start with a digit go to the "#" bucket,
 * after the letters. In Chinese, the search key is the pinyin of the name.
 */
public class ContactLocaleUtils {

    private static final String NUMBER_STRING = "#";

    private static final Locale[] EXTRA_LOCALES = {
            Locale.ENGLISH, Locale.KOREAN, Locale.JAPANESE,
            new Locale("th"), new Locale("ar"), new Locale("iw"), new Locale("el"), new Locale("uk"), new Locale("sr")
    };

    private static ContactLocaleUtils sInstance;

    private final Locale mLocale;
    private final AlphabeticIndex.ImmutableIndex mIndex;
    private final int mIndexBucketCount;
    private final int mNumberBucketIndex;
    private final Transliterator mPinyin;

    /**
     * The instance for locale, or for the default locale when locale is null. It is made again
     * when the locale changes.
     */
    public static synchronized ContactLocaleUtils getInstance(Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        if (sInstance == null || !sInstance.mLocale.equals(locale)) {
            sInstance = new ContactLocaleUtils(locale);
        }
        return sInstance;
    }

    private ContactLocaleUtils(Locale locale) {
        mLocale = locale;

        AlphabeticIndex index = new AlphabeticIndex(locale).setMaxLabelCount(300);
        index.addLabels(EXTRA_LOCALES);
        mIndex = index.buildImmutableIndex();
        mIndexBucketCount = mIndex.getBucketCount();
        // The number bucket takes the place of the last (overflow) bucket, which moves up one.
        mNumberBucketIndex = mIndexBucketCount - 1;

        if ("zh".equals(locale.getLanguage())) {
            mPinyin = Transliterator.getInstance("Han-Latin/Names; Latin-Ascii; Any-Upper");
        } else {
            mPinyin = null;
        }
    }

    /**
     * The label of the name's bucket, such as "A", "ㄱ" or "#". "" for a null name.
     */
    public String getLabel(String name) {
        return getBucketLabel(getBucketIndex(name));
    }

    /**
     * The bucket's place in the index, in the order of the labels. -1 for a null name.
     */
    public int getBucketIndex(String name) {
        if (name == null) {
            return -1;
        }

        // Phone number separators before the first digit are skipped.
        int length = name.length();
        int offset = 0;
        while (offset < length) {
            int codePoint = Character.codePointAt(name, offset);
            if (Character.isDigit(codePoint)) {
                return mNumberBucketIndex;
            }
            if (!Character.isSpaceChar(codePoint) && codePoint != '+' && codePoint != '('
                    && codePoint != ')' && codePoint != '.' && codePoint != '-' && codePoint != '#') {
                break;
            }
            offset += Character.charCount(codePoint);
        }

        int bucket = mIndex.getBucketIndex(name.substring(offset));
        if (bucket >= mNumberBucketIndex) {
            return bucket + 1;
        }
        return bucket;
    }

    /**
     * The text to search the name by: the name itself, or in Chinese its pinyin.
     */
    public String getSortKey(String name) {
        if (name == null || mPinyin == null) {
            return name;
        }
        synchronized (mPinyin) {
            return mPinyin.transliterate(name);
        }
    }

    private String getBucketLabel(int bucketIndex) {
        if (bucketIndex < 0 || bucketIndex > mIndexBucketCount) {
            return "";
        } else if (bucketIndex == mNumberBucketIndex) {
            return NUMBER_STRING;
        } else if (bucketIndex > mNumberBucketIndex) {
            bucketIndex--;
        }
        return mIndex.getBucket(bucketIndex).getLabel();
    }
}
