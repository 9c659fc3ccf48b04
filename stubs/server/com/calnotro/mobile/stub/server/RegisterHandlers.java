// Stand-in for the app's main server (see MainServer): phone number registration, device
// confirmation and the profile (SV_TRY_VERIFY_PN, SV_CONFIRM_VERIFY_PN, SV_ALLOW_MULTI_DEVICE_AUTH,
// SV_CONFIRM_VERIFY_DEVICE, SV_TRY_VERIFY_EMAIL, SP_UPDATE_PROFILE). No SMS or e-mail can be sent
// from here: the SMS code travels in SV_TRY_VERIFY_PN_ACK.debug_sms, which the client reads.
package com.calnotro.mobile.stub.server;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RegisterHandlers implements HandlerArea {
    /** Seconds an SMS code lives: the client counts down the same 90 seconds. */
    static final long SMS_CODE_LIFE = 90;
    /** Seconds a multi-device code lives (the client shows mm:ss). */
    static final long DEVICE_CODE_LIFE = 180;

    /** Advice categories: code, English name, color, icon (the app's CategoryType arrays), then the server-only anonymity. */
    private static final String[][] CATEGORIES = {
            {"every_day_life", "Daily life", "#F39C12", "ico_cate_day"},
            {"date_n_love", "Dating and love", "#E74C3C", "ico_cate_love"},
            {"male_only", "Men only", "#2E86C1", "ico_cate_man"},
            {"female_only", "Women only", "#D35400", "ico_cate_woman"},
            {"beauty", "Beauty", "#C0392B", "ico_cate_beauty"},
            {"lgbt", "LGBT", "#8E44AD", "ico_cate_lgbt"},
            {"middle_school", "Middle school", "#16A085", "ico_cate_school"},
            {"high_school", "High school", "#27AE60", "ico_cate_study"},
            {"university", "University", "#2980B9", "ico_cate_book"},
            {"office_worker", "Office life", "#34495E", "ico_cate_office"},
            {"self_employed", "Own business", "#7D6608", "ico_cate_shop"},
            {"lady_married", "Married life", "#A93226", "ico_cate_mom"},
            {"bum", "Between jobs", "#6C3483", "ico_cate_game"},
            {"marriage", "Marriage", "#B03A2E", "ico_cate_marry"},
            {"health", "Health", "#1E8449", "ico_cate_healty"},
            {"sex", "Sex", "#922B21", "ico_cate_sex"},
            {"family_n_friends", "Family and friends", "#1F618D", "ico_cate_family"},
            {"money", "Money", "#9A7D0A", "ico_cate_money"},
            {"anonymity", "Anonymous", "#7F8C8D", "ico_cate_anonymity"},
    };

    private static final SecureRandom RANDOM = new SecureRandom();

    /** An SMS or device code and the epoch second it ends. */
    static class Code {
        final String code;
        final long timeEnd;

        Code(String code, long timeEnd) {
            this.code = code;
            this.timeEnd = timeEnd;
        }
    }

    /** ipn -> the last SMS code sent to it. */
    private final Map<String, Code> mSmsCodes = new HashMap<String, Code>();
    /** mid -> the code the user's device shows for a new device. */
    private final Map<String, Code> mDeviceCodes = new HashMap<String, Code>();
    /** mid -> the device ids the number was confirmed on. */
    private final Map<String, Set<String>> mDevices = new HashMap<String, Set<String>>();
    /** e-mail -> the code mailed to it. */
    private final Map<String, String> mEmailCodes = new HashMap<String, String>();

    @Override
    public void register(final MainServer server) {
        final ServerState state = server.state;
        mSmsCodes.clear();
        mDeviceCodes.clear();
        mDevices.clear();
        mEmailCodes.clear();

        // A fresh code per request, kept per number. A number that a user already holds on
        // another device goes to device confirmation instead of an SMS.
        server.on("SV_TRY_VERIFY_PN_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                String ipn = internationalNumber(params.optString("nation_code"), params.optString("pn"));
                if (ipn == null) {
                    return failure("invalid_pn", "This phone number is not valid.");
                }
                JSONObject reply = new JSONObject();
                reply.put("ipn", ipn);

                User user = state.usersByIpn.get(ipn);
                if (user != null && !isKnownDevice(state, user, session.deviceId)) {
                    reply.put("opcode", "sent_auth_code_next_to_confirm_verify_device");
                    return reply;
                }

                String code = newCode();
                mSmsCodes.put(ipn, new Code(code, now() + SMS_CODE_LIFE));
                reply.put("opcode", "server_sent_sms");
                reply.put("debug_sms", code);
                return reply;
            }
        });

        // The right code registers the number: a new user (or the number's user, re-verified on
        // its own device), logged in on this session as SB_LOGIN would do for its mid.
        server.on("SV_CONFIRM_VERIFY_PN_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                String ipn = params.optString("ipn");
                Code sent = mSmsCodes.get(ipn);
                if (sent == null || !sent.code.equals(params.optString("sms"))) {
                    return failure("mismatch", "The code does not match.");
                }
                if (now() > sent.timeEnd) {
                    mSmsCodes.remove(ipn);
                    return failure("time_over", "The code has expired. Tap resend to get a new one.");
                }
                mSmsCodes.remove(ipn);

                User user = state.usersByIpn.get(ipn);
                if (user == null) {
                    user = new User();
                    user.mid = state.newId();
                    user.ipn = ipn;
                    state.addUser(user);
                }
                devicesOf(user).add(session.deviceId);
                session.user = user;

                JSONObject reply = new JSONObject();
                reply.put("opcode", "verified");
                reply.put("ipn", ipn);
                reply.put("mid", user.mid);
                reply.put("temp_session_id", session.tempSessionId);
                return reply;
            }
        });

        // A code, with its end time, that a new device of the logged-in user's number enters.
        server.on("SV_ALLOW_MULTI_DEVICE_AUTH_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                if (session.user == null) {
                    return failure("not_registered", null);
                }
                Code code = new Code(newCode(), now() + DEVICE_CODE_LIFE);
                mDeviceCodes.put(session.user.mid, code);

                JSONObject reply = new JSONObject();
                reply.put("opcode", "ok");
                reply.put("auth_code", code.code);
                reply.put("time_end", code.timeEnd);
                return reply;
            }
        });

        // ok (with the mid) when the code is the one the number's user was given and is still
        // running; the device is then one of the number's devices.
        server.on("SV_CONFIRM_VERIFY_DEVICE_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                User user = state.usersByIpn.get(params.optString("ipn"));
                Code code = user == null ? null : mDeviceCodes.get(user.mid);
                if (code == null || now() > code.timeEnd || !code.code.equals(params.optString("auth_code"))) {
                    return failure("not_match", "The code does not match the one on your other device.");
                }
                mDeviceCodes.remove(user.mid);
                devicesOf(user).add(session.deviceId);

                JSONObject reply = new JSONObject();
                reply.put("opcode", "ok");
                reply.put("mid", user.mid);
                return reply;
            }
        });

        // The mail can't be sent from here: the code is kept for the address.
        server.on("SV_TRY_VERIFY_EMAIL_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                String email = params.optString("email");
                if (email.indexOf('@') <= 0) {
                    return failure("invalid_email", "This e-mail address is not valid.");
                }
                mEmailCodes.put(email, newCode());
                return MainServer.opcode("sent_auth_email");
            }
        });

        // Stores the fields sent (a nickname alone, or sex, age and occupation) and answers with
        // the whole profile and the categories it opens.
        server.on("SP_UPDATE_PROFILE_REQ", new Handler() {
            @Override
            public JSONObject handle(Session session, JSONObject params) throws Exception {
                User user = session.user;
                if (user == null) {
                    return failure("not_registered", null);
                }
                if (params.has("nick_name")) {
                    user.nickName = params.optString("nick_name");
                }
                if (params.has("sex")) {
                    user.sex = params.optString("sex");
                }
                if (params.has("occupation")) {
                    user.occupation = params.optString("occupation");
                }
                if (params.optInt("age") > 0) {
                    user.age = params.optInt("age");
                }

                JSONObject reply = new JSONObject();
                reply.put("opcode", "ok");
                reply.put("nick_name", user.nickName);
                reply.put("sex", user.sex);
                reply.put("age", user.age);
                reply.put("occupation", user.occupation);
                reply.put("category_list", categoryList(user).toString());
                return reply;
            }
        });
    }

    /**
     * The advice categories open to a user's profile, in the form the client keeps
     * (ResourceTypeHelper.getCategoryList): category, category_local{lang: name}, order, icon,
     * color, status ("feed", or "in_menu" for write-only categories).
     */
    public static JSONArray categoryList(User user) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < CATEGORIES.length; i++) {
            String[] c = CATEGORIES[i];
            if (!opensTo(c[0], user.sex, user.age, user.occupation)) {
                continue;
            }
            JSONObject category = new JSONObject();
            category.put("category", c[0]);
            category.put("category_local", new JSONObject().put("en", c[1]));
            category.put("order", i);
            category.put("color", c[2]);
            category.put("icon", c[3]);
            category.put("status", "anonymity".equals(c[0]) ? "in_menu" : "feed");
            list.put(category);
        }
        return list;
    }

    /** The client's own fallback rules (ResourceTypeHelper.getCategoryList(job, sex, age)). */
    private static boolean opensTo(String code, String sex, int age, String job) {
        if ("male_only".equals(code)) {
            return "male".equals(sex);
        } else if ("female_only".equals(code) || "beauty".equals(code)) {
            return "female".equals(sex);
        } else if ("lgbt".equals(code)) {
            return "lgbt".equals(sex);
        } else if ("middle_school".equals(code) || "high_school".equals(code)) {
            return age >= 13 && age <= 19;
        } else if ("university".equals(code)) {
            return age >= 19 && age <= 29;
        } else if ("office_worker".equals(code)) {
            return "salaryman".equals(job);
        } else if ("self_employed".equals(code)) {
            return "self-employed".equals(job);
        } else if ("lady_married".equals(code)) {
            return "maam".equals(job);
        } else if ("bum".equals(code)) {
            return "bum".equals(job);
        } else if ("marriage".equals(code)) {
            return age >= 23;
        }
        return true;
    }

    /** A device the number was confirmed on, or one that is logged in as its user now. */
    private boolean isKnownDevice(ServerState state, User user, String deviceId) {
        if (devicesOf(user).contains(deviceId)) {
            return true;
        }
        for (Session s : state.sessionsOf(user.mid)) {
            if (deviceId != null && deviceId.equals(s.deviceId)) {
                return true;
            }
        }
        return false;
    }

    private Set<String> devicesOf(User user) {
        Set<String> devices = mDevices.get(user.mid);
        if (devices == null) {
            devices = new HashSet<String>();
            mDevices.put(user.mid, devices);
        }
        return devices;
    }

    /** The number in E.164 digits without "+" (as the client's DeviceUtils.getGlobalPhoneNumber), or null. */
    static String internationalNumber(String nationCode, String pn) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            String region = util.getRegionCodeForCountryCode(Integer.parseInt(nationCode.trim()));
            Phonenumber.PhoneNumber number = util.parse(pn, region);
            if (!util.isPossibleNumber(number)) {
                return null;
            }
            return util.normalizeDigitsOnly(util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164));
        } catch (NumberFormatException e) {
            return null;
        } catch (NumberParseException e) {
            return null;
        }
    }

    /** A failed reply: a non-zero responseCode makes the client toast opcode_text (else opcode). */
    static JSONObject failure(String opcode, String text) throws Exception {
        JSONObject reply = MainServer.opcode(opcode);
        reply.put("responseCode", 1);
        if (text != null) {
            reply.put("opcode_text", text);
        }
        return reply;
    }

    static String newCode() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }
}
