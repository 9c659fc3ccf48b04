/*
 * Displays a privacy page in a WebView under a header whose back button finishes the activity. The
 * setup runs only when the BaseActivity flag mIsRestart is false.
 */
package com.calnotro.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.calnotro.mobile.R;

/**
 * Shows the privacy text from RegisterStartActivity. The text is a page bundled with the app
 * (assets/privacy.html), so it shows before any server is known.
 */
public class RegisterPrivacyActivity extends BaseActivity {

    private static final String PRIVACY_URL = "file:///android_asset/privacy.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!mIsRestart) {
            setContentView(R.layout.activity_register_privacy);
            initCommonView();
        }
    }

    private void initCommonView() {
        // header
        findViewById(R.id.btn_header_left).setOnClickListener(mClickListener);
        TextView txt_title = (TextView) findViewById(R.id.txt_header_title);
        txt_title.setText(getString(R.string.register_privacy_title));

        // body
        WebView webview = (WebView) findViewById(R.id.webview);
        // loadUrl returns at once, and the WebView loads and draws the page asynchronously.
        webview.loadUrl(PRIVACY_URL);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only the back button is handled; any other id falls to default and does nothing.
            switch (v.getId()) {
                case R.id.btn_header_left:
                    doBack();
                    break;
                default:
                    break;
            }
        }
    };

    private void doBack() {
        finish();
    }
}
