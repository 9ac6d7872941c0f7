// Stand-in for ShareSDK's entry point (cn.sharesdk.framework.ShareSDK): no social service is reached. The accounts
// that sign-in "authorizes" come from local stand-in settings, see Platform.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {

    private static final Map<String, Platform> platforms = new HashMap<String, Platform>();

    /**
     * Empty here, unlike ShareSDK's initSDK, which sets the SDK up.
     */
    public static void initSDK(Context context) {
    }

    /** The one Platform of that name; never null. */
    public static synchronized Platform getPlatform(Context context, String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            platform = new Platform(name);
            platforms.put(name, platform);
        }
        return platform;
    }
}
