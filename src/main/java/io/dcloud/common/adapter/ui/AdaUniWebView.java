package io.dcloud.common.adapter.ui;

import io.dcloud.common.DHInterface.IWebview;

/**
 * A page of a uni-app: its paths are relative to the app's root, not to its url.
 */
public abstract class AdaUniWebView implements IWebview {
}
