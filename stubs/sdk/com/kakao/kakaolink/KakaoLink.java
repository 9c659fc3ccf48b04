// Stand-in for the Kakao SDK 1.x com.kakao.kakaolink.KakaoLink. KakaoTalk is not installed here, so a
// message is built but not sent.
package com.kakao.kakaolink;

import android.content.Context;

import com.kakao.util.KakaoParameterException;

public class KakaoLink {

    private KakaoLink() {
    }

    public static KakaoLink getKakaoLink(Context context) throws KakaoParameterException {
        return new KakaoLink();
    }

    public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
        return new KakaoTalkLinkMessageBuilder();
    }

    public void sendMessage(String linkMessage, Context context) throws KakaoParameterException {
        throw new KakaoParameterException("KakaoTalk is not installed");
    }
}
