/*
 * Decides at startup whether to bring up the X5 web engine and reports that decision to an
 * optional callback: code 0 means initialization starts now, code 1 means nothing was started.
 * Initialization is wrapped in a runnable that registers the engine with WebViewFactory, forwards
 * kernel download and install events to WebViewFactory's install listener, and then calls
 * initX5Environment. Only when view initialization succeeds are CookieCenter's cookie operations
 * routed to the X5 CookieManager.
 */
package io.dcloud.feature.x5;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

import dc.squareup.cookie.CookieCenter;

import io.dcloud.common.DHInterface.ICallBack;
import io.dcloud.common.adapter.ui.webview.WebViewFactory;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.AppRuntime;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.NetworkTypeUtil;

public class X5InitImpl {

	public static void init(final Application pContext, Boolean allowDownloadWithoutWifi, ICallBack allowCallBack) {
		Logger.e("X5InitImpl", "x5 init");
		Runnable openX5 = new Runnable() {
			@Override
			public void run() {
				WebViewFactory.initOther(true, BaseInfo.timeOut);
				// 隐私政策尚未同意时，禁用敏感API
				if (AppRuntime.hasPrivacyForNotShown(pContext)) {
					// This runs before initX5Environment, so the restriction is already in place
					// when the SDK starts.
					QbSdk.disableSensitiveApi();
				}
				QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

					@Override
					public void onViewInitFinished(boolean isInitOK) {
						Logger.e("X5InitImpl", " onViewInitFinished is " + isInitOK + "  TbsSdkVersion=" + QbSdk.getTbsSdkVersion());
						// The outcome is recorded in WebViewFactory whether it is true or false.
						WebViewFactory.setOtherState(isInitOK, X5WebViewFactory.getInstance());
						if (isInitOK) {
							// The cookie provider is registered only after a successful init.
							CookieCenter.registerProvider(new CookieCenter.ICookieProvider() {

								@Override
								public String getCookieByUrl(String url) {
									return CookieManager.getInstance().getCookie(url);
								}

								@Override
								public boolean addCookie(String pUrl, String pCookies) {
									try {
										CookieManager ncookie = CookieManager.getInstance();
										// An empty URL or empty cookie string returns false
										// without writing, and any exception also ends in false.
										if (!TextUtils.isEmpty(pUrl) && !TextUtils.isEmpty(pCookies)) {
											ncookie.setCookie(pUrl, pCookies);
											ncookie.flush();
											return true;
										}
									} catch (Exception e) {
									}
									return false;
								}

								@Override
								public boolean removeAllCookie() {
									CookieManager ncookie = CookieManager.getInstance();
									ncookie.removeAllCookie();
									ncookie.flush();
									return true;
								}

								@Override
								public boolean removeSessionCookie() {
									CookieManager ncookie = CookieManager.getInstance();
									ncookie.removeSessionCookie();
									ncookie.flush();
									return true;
								}

							});
						}
					}

					@Override
					public void onCoreInitFinished() {
					}
				};
				QbSdk.setTbsListener(new TbsListener() {

					@Override
					public void onDownloadFinish(int code) {
						Log.d("X5InitImpl", "onDownloadFinish()" + code);
						// Without an install listener, events are only logged.
						if (WebViewFactory.getWebViewInstallListener() == null) {
							return;
						}
						// 下载完成监听
						WebViewFactory.getWebViewInstallListener().onDownloadFinish(code);
					}

					@Override
					public void onInstallFinish(int code) {
						Log.d("X5InitImpl", "onInstallFinish()" + code);
						if (WebViewFactory.getWebViewInstallListener() == null) {
							return;
						}
						// 安装完成监听
						WebViewFactory.getWebViewInstallListener().onInstallFinish(code);
					}

					@Override
					public void onDownloadProgress(int num) {
						Log.d("X5InitImpl", "onDownloadProgress()" + num);
						// 内核下载已被触发，取消定时尝试
						WebViewFactory.removeDelayRunnable();
						if (WebViewFactory.getWebViewInstallListener() == null) {
							return;
						}
						// 下载进度监听
						WebViewFactory.getWebViewInstallListener().onDownloadProgress(num);
					}

				});
				QbSdk.initX5Environment(pContext.getApplicationContext(), cb);
			}
		};
		
	
		// Boolean.TRUE.equals treats a null flag the same as false.
		if (Boolean.TRUE.equals(allowDownloadWithoutWifi)) {
			QbSdk.setDownloadWithoutWifi(true);
			if (allowCallBack != null) {
				// The callback fires before openX5.run, so the caller learns the decision before
				// initialization begins.
				allowCallBack.onCallBack(0, null);
			}
			openX5.run();
		} else if (NetworkTypeUtil.getNetworkType(pContext) == NetworkTypeUtil.NETWORK_TYPE_WIFI) {
			if (allowCallBack != null) {
				allowCallBack.onCallBack(0, null);
			}
			openX5.run();
		} else {
			if (allowCallBack != null) {
				allowCallBack.onCallBack(1, null);//只有走到这里才是需要用户主动触发下载X5 tbs 内核的
			}
		}
		
	}
}
