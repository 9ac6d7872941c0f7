// Stand-in for ShareSDK's PlatformDb (cn.sharesdk.framework.PlatformDb): the account a Platform stand-in signed in,
// kept in memory.
package cn.sharesdk.framework;

public class PlatformDb {

    private String userId;
    private String token;
    private String userName;
    private long expiresTime;

    synchronized void set(String userId, String token, String userName, long expiresTime) {
        this.userId = userId;
        this.token = token;
        this.userName = userName;
        this.expiresTime = expiresTime;
    }

    synchronized void clear() {
        set(null, null, null, 0);
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized String getToken() {
        return token;
    }

    public synchronized String getUserName() {
        return userName;
    }

    /** When the token expires, epoch ms. */
    public synchronized long getExpiresTime() {
        return expiresTime;
    }
}
