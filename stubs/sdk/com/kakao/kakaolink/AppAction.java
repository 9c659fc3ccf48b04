// Stand-in for the Kakao SDK 1.x app button action (what AppActionBuilder.build() gives).
package com.kakao.kakaolink;

import java.util.List;

public class AppAction {

    final List<AppActionInfo> infos;

    AppAction(List<AppActionInfo> infos) {
        this.infos = infos;
    }
}
