// Stand-in for the Kakao SDK 1.x com.kakao.kakaolink.KakaoTalkLinkMessageBuilder: builds the
// kakaolink:// message from its text, web link and app button.
package com.kakao.kakaolink;

import android.net.Uri;

import com.kakao.util.KakaoParameterException;

public class KakaoTalkLinkMessageBuilder {

    private String mText;
    private String mWebLinkText;
    private String mWebLinkUrl;
    private String mButtonText;
    private AppAction mButtonAction;

    KakaoTalkLinkMessageBuilder() {
    }

    /**
     * A second call just replaces the text here; the real builder throws KakaoParameterException
     * when the same kind of object is added twice.
     */
    public KakaoTalkLinkMessageBuilder addText(String text) throws KakaoParameterException {
        mText = text;
        return this;
    }

    public KakaoTalkLinkMessageBuilder addWebLink(String text, String url) throws KakaoParameterException {
        mWebLinkText = text;
        mWebLinkUrl = url;
        return this;
    }

    public KakaoTalkLinkMessageBuilder addAppButton(String text, AppAction appAction) throws KakaoParameterException {
        mButtonText = text;
        mButtonAction = appAction;
        return this;
    }

    public String build() throws KakaoParameterException {
        Uri.Builder builder = new Uri.Builder().scheme("kakaolink").authority("send");
        if (mText != null) {
            builder.appendQueryParameter("text", mText);
        }
        if (mWebLinkUrl != null) {
            builder.appendQueryParameter("link_text", mWebLinkText);
            builder.appendQueryParameter("link_url", mWebLinkUrl);
        }
        if (mButtonText != null) {
            builder.appendQueryParameter("button", mButtonText);
            for (AppActionInfo info : mButtonAction.infos) {
                builder.appendQueryParameter(info.os + "_execparam", info.marketParam == null ? "" : info.marketParam);
            }
        }
        return builder.build().toString();
    }
}
