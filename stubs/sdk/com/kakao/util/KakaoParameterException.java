// Stand-in for the Kakao SDK 1.x com.kakao.util.KakaoParameterException: a KakaoLink message that
// can't be built or sent.
package com.kakao.util;

public class KakaoParameterException extends Exception {

    public KakaoParameterException(String message) {
        super(message);
    }
}
