// Stand-in for the Kakao SDK 1.x com.kakao.kakaolink.AppActionBuilder: the app button's action.
package com.kakao.kakaolink;

import java.util.ArrayList;
import java.util.List;

public class AppActionBuilder {

    private final List<AppActionInfo> mInfos = new ArrayList<AppActionInfo>();

    public AppActionBuilder addActionInfo(AppActionInfo info) {
        mInfos.add(info);
        return this;
    }

    public AppAction build() {
        return new AppAction(mInfos);
    }
}
