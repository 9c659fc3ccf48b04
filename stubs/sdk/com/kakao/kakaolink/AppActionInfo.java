// Stand-in for the Kakao SDK 1.x app action info (what AppActionInfoBuilder.build() gives).
package com.kakao.kakaolink;

public class AppActionInfo {

    final String os;
    final String marketParam;

    AppActionInfo(String os, String marketParam) {
        this.os = os;
        this.marketParam = marketParam;
    }
}
