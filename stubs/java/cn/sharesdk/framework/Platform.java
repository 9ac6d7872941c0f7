// Stand-in for a ShareSDK platform (cn.sharesdk.framework.Platform), e.g. Weibo or QQ sign-in. No real service is
// asked: authorize() takes the account from the stand-in settings, the system properties
//   sharesdk.<name>.userId, sharesdk.<name>.token, sharesdk.<name>.userName, sharesdk.<name>.expiresTime (epoch ms)
// where <name> is SinaWeibo.NAME or QZone.NAME. With no userId set, the sign-in counts as cancelled by the user.
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {

    /** The action code passed to the listener for a sign-in. */
    private static final int ACTION_AUTHORIZING = 1;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Signs in off the calling thread, as the SDK did, and reports to the listener. */
    public void authorize() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String prefix = "sharesdk." + name + ".";
                String userId = System.getProperty(prefix + "userId");
                PlatformActionListener l = listener;
                // This stub never calls onError, unlike ShareSDK, which reports failed sign-ins
                // there.
                if (userId == null || userId.isEmpty()) {
                    if (l != null) l.onCancel(Platform.this, ACTION_AUTHORIZING);
                    return;
                }
                long expiresTime = Long.parseLong(System.getProperty(prefix + "expiresTime", "0"));
                db.set(userId, System.getProperty(prefix + "token", ""), System.getProperty(prefix + "userName", ""),
                        expiresTime);
                if (l != null) l.onComplete(Platform.this, ACTION_AUTHORIZING, new HashMap<String, Object>());
            }
        }, "sharesdk-" + name).start();
    }

    /** Forgets the signed-in account. */
    public void removeAccount() {
        db.clear();
    }

    public PlatformDb getDb() {
        return db;
    }
}
