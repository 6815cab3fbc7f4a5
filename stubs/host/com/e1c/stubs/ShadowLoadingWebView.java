package com.e1c.stubs;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Device stand-in: Robolectric's WebView renders nothing and never tells its client of a page.
 * This one tells the client that each page it is given starts and finishes loading, as a
 * browser engine would once the page is in.
 */
@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {
	@RealObject
	WebView mView;

	@Implementation
	@Override
	protected void loadUrl(String aUrl) {
		super.loadUrl(aUrl);
		// The client is told before loadUrl returns, not later as on Android.
		pageLoaded(aUrl);
	}

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String aBaseUrl, String aData, String aMimeType, String aEncoding, String aHistoryUrl) {
		super.loadDataWithBaseURL(aBaseUrl, aData, aMimeType, aEncoding, aHistoryUrl);
		pageLoaded(aBaseUrl != null ? aBaseUrl : "about:blank");
	}

	void pageLoaded(String aUrl) {
		WebViewClient client = getWebViewClient();
		if (client != null) {
			client.onPageStarted(mView, aUrl, null);
			client.onPageFinished(mView, aUrl);
		}
	}
}
