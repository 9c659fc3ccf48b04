/*
 * Watches incoming SMS broadcasts for a six-digit verification code and delivers the first one
 * found to RegisterPhoneAuthActivity as an SMS_RECEIVED message. Each PDU in the broadcast is
 * decoded in turn. getAuthCode collects the sender's raw and display addresses plus their
 * local-format variants, then extracts the first run of six digits from the body. The match
 * against the number under verification from UserManager only decides which of two identical
 * extraction attempts runs, so any SMS containing six digits yields a code.
 */
package com.calnotro.mobile.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.message.MessageManager;
import com.calnotro.mobile.common.message.MessageType;
import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.common.utils.DeviceUtils;
import com.calnotro.mobile.ui.RegisterPhoneAuthActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsReceiver extends BroadcastReceiver {

    private final String TAG = getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // SMS 수신을 체크
        Bundle bundle = intent.getExtras();
        // Stays null until some PDU yields a code; nothing is sent if it is still null at the end.
        String extractCode = null;

        if (bundle != null)
        {
            // Any exception while decoding, such as a missing pdus extra, is logged, and the code
            // found so far is kept.
            try {
                // SMS 수신시 확인 할 사항들
                Object[] pdusObj = (Object[]) bundle.get("pdus");
                // PDUs are tried in order, and the loop stops at the first that yields a code, so
                // a later PDU never replaces an earlier match.
                for (int i = 0; i < pdusObj.length; i++) {
                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);

                    if (currentMessage != null)
                    {
                        extractCode = getAuthCode(context, currentMessage);
                    }

                    if(extractCode != null)
                    {
                        break;
                    }
                }
            } catch (Exception e) {
                Debug.e("SmsReceiver", "Exception smsReceiver" +e);

            }
        }

        if(extractCode != null)
        {
            // RegisterPhoneAuthActivity에 인증번호를 전달
            MessageManager.getInstance().send(MessageType.SMS_RECEIVED, extractCode, RegisterPhoneAuthActivity.class);
        }
    }


    /**
     * 메세지에서 인증번호 추출하기
     *
     * @return 잘못된 경우에는 null을 반환
     */
    private static String getAuthCode(Context context, SmsMessage currentMessage) {
        String body = null;

        if(context == null)
        {
            return null;
        }

        String originatingAddress = currentMessage.getOriginatingAddress();
        String displayOriginatingAddress = currentMessage.getDisplayOriginatingAddress();

        // phoneNumber와 displayPhoneNumber모두 체크하기
        if(TextUtils.isEmpty(originatingAddress) && TextUtils.isEmpty(displayOriginatingAddress))
        {
            return null;
        }
        else
        {
            // Candidate numbers are collected without duplicates: an originating address and its
            // local form from DeviceUtils both go in, and a display address equal to either is
            // skipped.
            List<String> phoneNumberList = new ArrayList<String>();

            // Phone Number
            if(TextUtils.isEmpty(originatingAddress) == false)
            {
                phoneNumberList.add(originatingAddress);

                String originPhoneNumber = DeviceUtils.getLocalPhoneNumber(context, originatingAddress);

                if(TextUtils.isEmpty(originPhoneNumber) == false)
                {
                    if(phoneNumberList.contains(originPhoneNumber) == false)
                        phoneNumberList.add(originPhoneNumber);
                }
            }

            // DisplayPhone Number
            if(TextUtils.isEmpty(displayOriginatingAddress) == false)
            {
                if(phoneNumberList.contains(displayOriginatingAddress) == false)
                    phoneNumberList.add(displayOriginatingAddress);

                String displayPhoneNumber = DeviceUtils.getLocalPhoneNumber(context, displayOriginatingAddress);

                if(TextUtils.isEmpty(displayPhoneNumber) == false)
                {
                    if(phoneNumberList.contains(displayPhoneNumber) == false)
                        phoneNumberList.add(displayPhoneNumber);
                }
            }

            // An empty body ends the search with null.
            body = currentMessage.getDisplayMessageBody();
            if(TextUtils.isEmpty(body))
                return null;

            // 내 번호로 수신시 인증번호를 먼저 찾아보고, 찾을 수 없을 때는 발신 번호와 상관없이 한번더 찾아본다.
            UserManager userInfo = UserManager.getInstance();

            // 현재 진행 되고 있는 전화번호 가져오기
            String currentPhoneNumber = userInfo.getAuthPhoneNumber();

            // If a candidate equals the number under verification, the code is extracted here;
            // otherwise, or on no match, the same extraction runs again below for any sender, so
            // the result for a given body is the same either way.
            if(isMyNumber(phoneNumberList, currentPhoneNumber))
            {
                String resultAuthNumber = extractCode(body);
                if(TextUtils.isEmpty(resultAuthNumber) == false)
                    return resultAuthNumber;
            }

            try
            {
                String resultAuthNumber = extractCode(body);
                if(TextUtils.isEmpty(resultAuthNumber) == false)
                    return resultAuthNumber;
            }
            catch (Exception e)
            {
            }
        }

        return null;
    }

    /**
     * Returns the first run of six consecutive digits anywhere in the text, or null; for "code
     * 12345678" the result is "123456", because \d{6} also matches inside longer digit runs.
     */
    private static String extractCode(String smsContents) {

        // 6자리 인증번호 추출
        String authCode = null;
        Pattern authCodePattern = Pattern.compile("\\d{6}");

        Matcher matcher = authCodePattern.matcher(smsContents);
        if (matcher.find()) {
            authCode = matcher.group();
        }

        // 6자리(인증번호 자리)가 정확하지 않으면 코드로 사용하지 않음
        if (authCode != null && authCode.length() != 6) {
            authCode = null;
        }

        return authCode;
    }

    // 전화번호 체크
    private static boolean isMyNumber(List<String> phoneNumberList, String myPhoneNumber) {
        boolean result = false;
        if (TextUtils.isEmpty(myPhoneNumber) == false)
        {
            for (String number : phoneNumberList)
            {
                if (myPhoneNumber.equals(number))
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    // 전화번호 체크
    private static boolean isSenderNumber(List<String> phoneNumberList, String senderNumber) {
        boolean result = false;
        if (TextUtils.isEmpty(senderNumber) == false)
        {
            for (String number : phoneNumberList)
            {
                if (senderNumber.indexOf(number) != -1)
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

}
