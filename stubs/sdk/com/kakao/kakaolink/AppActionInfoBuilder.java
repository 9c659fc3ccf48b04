// Stand-in for the Kakao SDK 1.x com.kakao.kakaolink.AppActionInfoBuilder: one platform's part of an
// app button.
package com.kakao.kakaolink;

public class AppActionInfoBuilder {

    private final String mOs;
    private String mMarketParam;

    private AppActionInfoBuilder(String os) {
        mOs = os;
    }

    public static AppActionInfoBuilder createAndroidActionInfoBuilder() {
        return new AppActionInfoBuilder("android");
    }

    public static AppActionInfoBuilder createiOSActionInfoBuilder() {
        return new AppActionInfoBuilder("ios");
    }

    /**
     * Only the market parameter can be set here; the Kakao SDK builder also takes an execute
     * parameter.
     */
    public AppActionInfoBuilder setMarketParam(String marketParam) {
        mMarketParam = marketParam;
        return this;
    }

    public AppActionInfo build() {
        return new AppActionInfo(mOs, mMarketParam);
    }
}
