/*
 * Keeps the user's and device's settings in a private preferences file through PreferencesHelper,
 * behind a lazily created singleton. init must run before nearly every other call, since it
 * creates the preferences helper. The device id and the nonce are made once, saved and then cached
 * in fields, and the phone number and the e-mail list are cached in memory only. Many getters fall
 * back to a value taken from the device or to a built-in default when nothing is stored. clear
 * empties both the caches and the whole file.
 */
package com.calnotro.mobile.common.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.calnotro.mobile.common.Constants;
import com.calnotro.mobile.common.utils.ByteUtils;
import com.calnotro.mobile.common.utils.DeviceUtils;
import com.calnotro.mobile.common.utils.MathUtils;
import com.calnotro.mobile.common.utils.PreferencesHelper;
import com.calnotro.mobile.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class UserManager {
    private final String TAG = getClass().getSimpleName();

    // 설정
    private static final String PREF_NAME = "UserManagerPref";
    /**
     * The preferences file can be read only by this app.
     */
    private static final int PREF_MODE = Context.MODE_PRIVATE;

    private static final String PREF_DEVICE_ID = "PREF_DEVICE_ID";
    private static final String PREF_NONCE_ID = "PREF_NONCE_ID";

    // 초기화/자료
    private static UserManager sInstance;

    private Context mContext;
    private PreferencesHelper mPrefs;

    /**
     * Cached device id; null means it has not been loaded yet in this process.
     */
    private String mDevicdId;
    private String mNonce;
    private String mPhoneNumber;
    /**
     * Cached e-mail accounts, built on first use and reset only by clear.
     */
    private List<String> mEmailList;

    /**
     * Held in memory only and never saved, so after a process restart getMainServerHost gives its
     * default until setMainServerHost is called again.
     */
    public static String sServerHost;

    public static synchronized UserManager getInstance() {
        if (sInstance == null) {
            sInstance = new UserManager();
        }
        return sInstance;
    }

    /**
     * Must run before any getter or setter that touches mPrefs.
     */
    public void init(Context context) {
        mContext = context;
        mPrefs = new PreferencesHelper(context, PREF_NAME, PREF_MODE);
    }

    /**
     * Loads the saved id, and when it is the empty string makes a new one from the device and
     * saves it, so the id stays the same across launches. The method is synchronized so two first
     * calls cannot make and save two different ids.
     */
    public synchronized String getDeviceId() {
        if (mDevicdId == null) {
            // 읽기
            mDevicdId = mPrefs.getPreferences(PREF_DEVICE_ID);

            // 신규 생성
            if (mDevicdId.equals("")) {
                mDevicdId = DeviceUtils.generateDeviceId(mContext);

                // 저장
                mPrefs.savePreferences(PREF_DEVICE_ID, mDevicdId);
            }
        }

        return mDevicdId;
    }

    public String getDeviceIdCrc() {
        return MathUtils.getCrc32(getDeviceId());
    }

    /**
     * Works like getDeviceId, but the new value is a generated unique id that does not depend on
     * the device.
     */
    public synchronized String getNonce() {
        if (mNonce == null) {
            // 읽기
            mNonce = mPrefs.getPreferences(PREF_NONCE_ID);

            // 신규 생성
            if (mNonce.equals("")) {
                mNonce = DeviceUtils.generateUniqueId();

                // 저장
                mPrefs.savePreferences(PREF_NONCE_ID, mNonce);
            }
        }

        return mNonce;
    }

    public String getNonceHash() {
        return MathUtils.getSha1To64String(getNonce());
    }

    /**
     * The device lookup is cached for the life of the process and is not saved.
     */
    public String getPhoneNumber() {
        if (mPhoneNumber == null) {
            mPhoneNumber = DeviceUtils.getPhoneNumber(mContext);
        }

        return mPhoneNumber;
    }

    /**
     * A country code saved with setCountryCode overrides the one read from the device; a null or
     * empty stored value falls back to the device.
     */
    public String getCountryCode() {
        String countryCode = mPrefs.getPreferences("USER_COUNTRY_CODE");
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = DeviceUtils.getCountryCode(mContext);
        }

        return countryCode;
    }

    public boolean setCountryCode(String value) {
        return mPrefs.savePreferences("USER_COUNTRY_CODE", value);
    }

    /**
     * Uses the effective country code, so a saved code changes the prefix.
     */
    public String getCountryPrefix() {
        String countryCode = getCountryCode();
        return DeviceUtils.getCountryPrefix(mContext, countryCode);
    }

    /**
     * Returns the first e-mail-shaped account, or an empty string when there is none.
     */
    public String getEmail() {
        String email = "";

        // 등록된 이메일이 있는 경우
        List<String> emails = getEmailList();
        if (emails.size() > 0) {
            email = emails.get(0);
        }

        return email;
    }

    /**
     * Keeps only the account names that match the platform's e-mail pattern. The list is built
     * once, so accounts added later are not seen until clear resets the cache.
     */
    public List<String> getEmailList() {
        if (mEmailList == null) {
            mEmailList = new ArrayList<String>();

            // 이메일패턴설정
            Pattern pattern = Patterns.EMAIL_ADDRESS;
            AccountManager manager = AccountManager.get(mContext);
            Account[] accounts = manager.getAccounts();

            // 계정등록
            for (Account account : accounts) {
                // 이메일주소체크
                if (pattern.matcher(account.name).matches()) {
                    mEmailList.add(account.name);
                }
            }
        }

        return mEmailList;
    }

    /**
     * Only Chinese gets a script or region tag: zh_CN gives "zh-Hans", zh_TW "zh-Hant", zh_HK
     * "zh-HK". Any other Chinese locale, such as zh_SG, returns Locale.toString() as it is, and
     * every other language returns only its language code, such as "en".
     */
    public String getLanguageCode() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();

        if ("zh".equalsIgnoreCase(language)) {
            language = Locale.getDefault().toString();

            if ("zh_CN".equalsIgnoreCase(language)) {
                language = "zh-Hans";
            } else if ("zh_TW".equalsIgnoreCase(language)) {
                language = "zh-Hant";
            } else if ("zh_HK".equalsIgnoreCase(language)) {
                language = "zh-HK";
            }
        }

        return language;
    }

    public boolean setPushId(String value) {
        return mPrefs.savePreferences("USER_PUSH_ID", value);
    }

    public String getPushId() {
        return mPrefs.getPreferences("USER_PUSH_ID");
    }

    public boolean setChinaPushId(String value) {
        return mPrefs.savePreferences("USER_CHINA_PUSH_ID", value);
    }

    public String getChinaPushId() {
        return mPrefs.getPreferences("USER_CHINA_PUSH_ID");
    }

    /**
     * The key is stored as hex text; setNetAuthKey writes it in the same form that this method
     * decodes.
     */
    public byte[] getNetAuthKey() {
        String key = mPrefs.getPreferences("NET_AUTH_KEY");
        return ByteUtils.hexToByteArray(key);
    }

    public boolean setNetAuthKey(byte[] value) {
        String key = ByteUtils.byteArrayToHex(value);
        return mPrefs.savePreferences("NET_AUTH_KEY", key);
    }

    public boolean clearNetAuthKey() {
        return mPrefs.removePreferences("NET_AUTH_KEY");
    }

    /**
     * False until setRegistered(true) is saved.
     */
    public boolean isRegistered() {
        return mPrefs.getPreferences("USER_REGISTERED", false);
    }

    public boolean setRegistered(boolean value) {
        return mPrefs.savePreferences("USER_REGISTERED", value);
    }

    public String getMid() {
        return mPrefs.getPreferences("USER_MID");
    }

    public boolean setMid(String value) {
        return mPrefs.savePreferences("USER_MID", value);
    }

    public String getSessionId() {
        return mPrefs.getPreferences("USER_SESSION_ID");
    }

    public boolean setSessionId(String value) {
        return mPrefs.savePreferences("USER_SESSION_ID", value);
    }

    public String getSimpleAuthKey() {
        return mPrefs.getPreferences("USER_SIMPLE_AUTH_KEY");
    }

    public boolean setSimpleAuthKey(String value) {
        return mPrefs.savePreferences("USER_SIMPLE_AUTH_KEY", value);
    }

    /**
     * Hashes the stored key the same way as getNonceHash and getServerNonceHash.
     */
    public String getSimpleAuthKeyHash() {
        String value = getSimpleAuthKey();
        return MathUtils.getSha1To64String(value);
    }

    public boolean setGlobalPhoneNumber(String value) {
        return mPrefs.savePreferences("USER_PHONE_NUMBER", value);
    }

    /**
     * A saved number wins; otherwise one is built from the device's phone number and the effective
     * country code.
     */
    public String getGlobalPhoneNumber() {
        String value = mPrefs.getPreferences("USER_PHONE_NUMBER");
        if (TextUtils.isEmpty(value)) {
            String countryCode = getCountryCode();
            value = DeviceUtils.getGlobalPhoneNumber(mContext, getPhoneNumber(), countryCode);
        }

        return value;
    }

    public boolean setAuthPhoneNumber(String value) {
        return mPrefs.savePreferences("USER_PHONE_AUTH_NUMBER", value);
    }

    /**
     * Unlike the other getters, this one returns null instead of failing when init has not run.
     */
    public String getAuthPhoneNumber() {
        String value = null;
        if (mPrefs != null) {
            value = mPrefs.getPreferences("USER_PHONE_AUTH_NUMBER");
        }

        return value;
    }

    public String getServerNonce() {
        return mPrefs.getPreferences("USER_SERVER_NONCE_KEY");
    }
    public boolean setServerNonce(String value) {
        return mPrefs.savePreferences("USER_SERVER_NONCE_KEY", value);
    }

    public String getServerNonceHash() {
        String serverNonce = getServerNonce();
        return MathUtils.getSha1To64String(serverNonce);
    }

    /**
     * Falls back to the built-in host when the static field is null or empty.
     */
    public String getMainServerHost() {
        String value = sServerHost;
        if (TextUtils.isEmpty(value)) {
            value = "fs.chatapp.example";
        }

        return value;
    }

    public void setMainServerHost(String value) {
        sServerHost = value;
    }
    
    /**
     * A saved value wins; a null or empty one gives the built-in host.
     */
    public String getImageServerIp() {
        String value = mPrefs.getPreferences("SERVER_IMAGE_IP_KEY");
        if (TextUtils.isEmpty(value)) {
            value = "i.chatapp.example";
        }

        return value;
    }

    public boolean setImageServerIp(String value) {
        return mPrefs.savePreferences("SERVER_IMAGE_IP_KEY", value);
    }

    /**
     * 0 counts as unset and gives Constants.PICTURE_PORT, so a saved port of 0 cannot be told
     * apart from no value.
     */
    public int getImageServerPort() {
        int value = mPrefs.getPreferences("SERVER_IMAGE_PORT_KEY", 0);
        if (value == 0) {
            value = Constants.PICTURE_PORT;
        }

        return value;
    }

    public boolean setImageServerPort(int value) {
        return mPrefs.savePreferences("SERVER_IMAGE_PORT_KEY", value);
    }

    /**
     * A saved value wins; a null or empty one gives the built-in URL.
     */
    public String getWebServerUrl() {
        String value = mPrefs.getPreferences("SERVER_WEB_URL_KEY");
        if (TextUtils.isEmpty(value)) {
            value = "http://bbs.chatapp.example";
        }

        return value;
    }

    public boolean setWebServerURL(String value) {
        return mPrefs.savePreferences("SERVER_WEB_URL_KEY", value);
    }

    public String getUpdateSkipDate() {
        return mPrefs.getPreferences("USER_UPDATE_SKIP_DATE");
    }

    public boolean setUpdateSkipDate(String value) {
        return mPrefs.savePreferences("USER_UPDATE_SKIP_DATE", value);
    }

    public String getUpdateInfo() {
        return mPrefs.getPreferences("USER_UPDATE_INFO");
    }

    public boolean setUpdateInfo(String value) {
        return mPrefs.savePreferences("USER_UPDATE_INFO", value);
    }

    /**
     * 0 when no upload time has been saved.
     */
    public long getContactsFirstUploadTime() {
        long time = mPrefs.getPreferences("USER_CONTACTS_FIRST_UPLOAD_TIME", 0L);
        return time;
    }

    public boolean setContactsFirstUploadTime(long value) {
        return mPrefs.savePreferences("USER_CONTACTS_FIRST_UPLOAD_TIME", value);
    }

    public boolean isContactsSetup() {
        return mPrefs.getPreferences("USER_CONTACTS_SETUP", false);
    }

    public boolean setContactsSetup(boolean value) {
        return mPrefs.savePreferences("USER_CONTACTS_SETUP", value);
    }

    public boolean isChatFileCuide() {
        return mPrefs.getPreferences("USER_CHATS_FILE_GUIDE", false);
    }

    public boolean setChatFileCuide(boolean value) {
        return mPrefs.savePreferences("USER_CHATS_FILE_GUIDE", value);
    }

    /**
     * Lock codes are saved only as hashes, so setLockCode("") stores the hash of an empty input,
     * which is treated here as no lock. Lock mode is on only when a hash is stored and it differs
     * from that one.
     */
    public boolean isLockMode() {
        String lockCode = getLockCode();
        String emptyHash = MathUtils.getSha1To64String("");

        return !TextUtils.isEmpty(lockCode) && !lockCode.equals(emptyHash);
    }

    public String getLockCode() {
        return mPrefs.getPreferences("USER_SETTING_LOCK_CODE");
    }

    /**
     * Only the hash is saved, so getLockCode gives the hash; a code the user enters has to be
     * hashed the same way before it is compared.
     */
    public boolean setLockCode(String value) {
        String code = MathUtils.getSha1To64String(value);
        return mPrefs.savePreferences("USER_SETTING_LOCK_CODE", code);
    }

    /**
     * Needs the completion flag and a non-empty sex, age and job.
     */
    public boolean isAdviceProfileAllComplete() {
        return isAdviceProfileComplete()
            && !TextUtils.isEmpty(getAdviceProfileSex())
            && !TextUtils.isEmpty(getAdviceProfileAge())
            && !TextUtils.isEmpty(getAdviceProfileJob());
    }

    public boolean isAdviceProfileComplete() {
        return mPrefs.getPreferences("USER_ADVICE_PROFILE_COMPLETE", false);
    }

    public boolean setAdviceProfileComplete(boolean value) {
        return mPrefs.savePreferences("USER_ADVICE_PROFILE_COMPLETE", value);
    }

    public String getAdviceProfileSex() {
        return mPrefs.getPreferences("USER_ADVICE_PROFILE_SEX");
    }

    public boolean setAdviceProfileSex(String value) {
        return mPrefs.savePreferences("USER_ADVICE_PROFILE_SEX", value);
    }

    public String getAdviceProfileAge() {
        return mPrefs.getPreferences("USER_ADVICE_PROFILE_AGE");
    }

    public boolean setAdviceProfileAge(String value) {
        return mPrefs.savePreferences("USER_ADVICE_PROFILE_AGE", value);
    }

    /**
     * Gives 0 when no age is stored or it is not a whole number: "27" gives 27, while "abc" fails
     * to parse, logs the exception and gives 0.
     */
    public int getAdviceProfileAgeNumber() {
        int age = 0;

        String userAge = getAdviceProfileAge();
        if (StringUtils.isNotNull(userAge)) {
            try {
                age = Integer.parseInt(userAge);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return age;
    }

    public String getAdviceProfileJob() {
        return mPrefs.getPreferences("USER_ADVICE_PROFILE_JOB");
    }

    public boolean setAdviceProfileJob(String value) {
        return mPrefs.savePreferences("USER_ADVICE_PROFILE_JOB", value);
    }

    /**
     * With no saved country, falls back to the effective country code from getCountryCode.
     */
    public String getAdviceProfileCountry() {
        String country = mPrefs.getPreferences("USER_ADVICE_PROFILE_COUNTRY");
        if (TextUtils.isEmpty(country)) {
            country = getCountryCode();
        }

        return country;
    }

    public boolean setAdviceProfileCountry(String value) {
        return mPrefs.savePreferences("USER_ADVICE_PROFILE_COUNTRY", value);
    }

    public boolean isAdviceReplyCuide() {
        return mPrefs.getPreferences("USER_ADVICE_REPLY_GUIDE", false);
    }

    public boolean setAdviceReplyCuide(boolean value) {
        return mPrefs.savePreferences("USER_ADVICE_REPLY_GUIDE", value);
    }

    public boolean isAdviceWriteCuide() {
        return mPrefs.getPreferences("USER_ADVICE_WRITE_GUIDE", false);
    }

    public boolean setAdviceWriteCuide(boolean value) {
        return mPrefs.savePreferences("USER_ADVICE_WRITE_GUIDE", value);
    }

    public boolean isVoteStartComplete() {
        return mPrefs.getPreferences("USER_VOTE_START_COMPLETE", false);
    }

    public boolean setVoteStartComplete(boolean value) {
        return mPrefs.savePreferences("USER_VOTE_START_COMPLETE", value);
    }

    public boolean isAccountComplete() {
        return mPrefs.getPreferences("USER_ACCOUNT_COMPLETE", false);
    }

    public boolean setAccountComplete(boolean value) {
        return mPrefs.savePreferences("USER_ACCOUNT_COMPLETE", value);
    }

    public String getAccountId() {
        return mPrefs.getPreferences("USER_ACCOUNT_ID");
    }

    public boolean setAccountId(String value) {
        return mPrefs.savePreferences("USER_ACCOUNT_ID", value);
    }

    public String getAccountNickname() {
        return mPrefs.getPreferences("USER_ACCOUNT_NICKNAME");
    }

    public boolean setAccountNickname(String value) {
        return mPrefs.savePreferences("USER_ACCOUNT_NICKNAME", value);
    }

    /**
     * 0 when no request code has been saved.
     */
    public int getPushRequestCode() {
        int time = mPrefs.getPreferences("USER_PUSH_LAST_REQUEST_CODE", 0);
        return time;
    }

    public boolean setPushRequestCode(int value) {
        return mPrefs.savePreferences("USER_PUSH_LAST_REQUEST_CODE", value);
    }

    /**
     * Notifications are on by default until false is saved.
     */
    public boolean useAlarmNotification() {
        return mPrefs.getPreferences("USER_ALARM_NOTIFICATION", true);
    }

    public boolean setAlarmNotification(boolean value) {
        return mPrefs.savePreferences("USER_ALARM_NOTIFICATION", value);
    }

    /**
     * Sound is on by default until false is saved.
     */
    public boolean useAlarmSound() {
        return mPrefs.getPreferences("USER_ALARM_SOUND", true);
    }

    public boolean setAlarmSound(boolean value) {
        return mPrefs.savePreferences("USER_ALARM_SOUND", value);
    }

    /**
     * 0 when no action has been saved.
     */
    public int getFileLastAction() {
        return mPrefs.getPreferences("USER_FILE_LAST_ACTION", 0);
    }

    public boolean setFileLastAction(int value) {
        return mPrefs.savePreferences("USER_FILE_LAST_ACTION", value);
    }

    /**
     * Resets every in-memory cache and removes all saved preferences, so the next getDeviceId and
     * getNonce make and save new values. sServerHost is static and is not reset here.
     */
    public boolean clear() {
        mDevicdId = null;
        mNonce = null;
        mPhoneNumber = null;
        mEmailList = null;

        return mPrefs.removeAllPreferences();
    }
}
