package dc.squareup.cookie;

/**
 * Holds the cookie store that the app's web views use, as registered by the web core.
 */
public class CookieCenter {
    public interface ICookieProvider {
        String getCookieByUrl(String url);

        boolean addCookie(String url, String cookies);

        boolean removeAllCookie();

        boolean removeSessionCookie();
    }

    /**
     * Only the last registered provider is kept; getCookieProvider returns null until one has been
     * registered.
     */
    private static ICookieProvider sProvider;

    public static void registerProvider(ICookieProvider provider) {
        sProvider = provider;
    }

    public static ICookieProvider getCookieProvider() {
        return sProvider;
    }
}
