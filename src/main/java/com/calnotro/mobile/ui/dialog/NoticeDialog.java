/*
 * Shows a dimmed dialog whose body is a WebView loading either a URL or an HTML string from
 * PopupData, with one close button. setPopupData must be called before the dialog is first shown,
 * because onCreate reads the data once; with no data the dialog dismisses itself at once. Closing
 * dismisses the dialog and then hands the same PopupData to the listener.
 */
package com.calnotro.mobile.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.calnotro.mobile.R;
import com.calnotro.mobile.ui.data.PopupData;

public class NoticeDialog extends Dialog {
	/** 닫기 */
	public final static int BUTTON_CLOSE = 1;
	private WebView mWebView;
	private PopupData mPopupData;
	private OnNoticeDialogListener mListener;

	public NoticeDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.5f;
		getWindow().setAttributes (lpWindow);
		setContentView(R.layout.dialog_notice);
		initComponents();
		updateLayout();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initComponents() {
		mWebView = (WebView)findViewById(R.id.webview);
		mWebView.setWebViewClient(new WebClient());
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		WebSettings set = mWebView.getSettings();
		set.setJavaScriptEnabled(true);
		set.setBuiltInZoomControls(false);
		Button btn_close = (Button)findViewById(R.id.btn_close);
		btn_close.setTag(BUTTON_CLOSE);
		btn_close.setOnClickListener(mClickListener);
	}
	
	public void setPopupData(PopupData popupData) {
		mPopupData = popupData;
	}
	
	public void setOnNoticeDialogListener(OnNoticeDialogListener listener) {
		mListener = listener;
	}
	
	private void updateLayout() {
		if(mPopupData == null) {
			dismiss();
			return;
		}
		
		// Content types other than "url" and "html" leave the page empty.
		if("url".equals(mPopupData.contents_type)){
			mWebView.loadUrl(mPopupData.url);
		}
		else if("html".equals(mPopupData.contents_type)){
			mWebView.loadData(mPopupData.html, "text/html", "utf-8"); 
		}
	}
	
	private void dispatchOnClickEvent(int which) {
		// The listener receives the popup data, not the button code.
		if(mListener != null) mListener.onNoticeClose(mPopupData);
	}
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag was set to BUTTON_CLOSE in initComponents; the cast expects every view using
			// this listener to carry an Integer tag.
			int type = (Integer)v.getTag();
			dismiss();
			dispatchOnClickEvent(type);
		}
	};
	
	private class WebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
	
	public interface OnNoticeDialogListener {
		/**
		 * NoticeDialog closed.
		 */
		public void onNoticeClose(PopupData popupData);
	}
}
