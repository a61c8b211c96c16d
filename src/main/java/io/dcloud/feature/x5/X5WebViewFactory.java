package io.dcloud.feature.x5;

/**
 * The factory of X5 web views, recorded by WebViewFactory once the X5 core has started.
 */
public class X5WebViewFactory {
    /**
     * One instance, created eagerly; the constructor is private.
     */
    private static final X5WebViewFactory sInstance = new X5WebViewFactory();

    private X5WebViewFactory() {
    }

    public static X5WebViewFactory getInstance() {
        return sInstance;
    }
}
