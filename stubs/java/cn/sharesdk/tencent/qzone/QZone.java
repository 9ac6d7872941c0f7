// Stand-in for ShareSDK's QQ (QZone) platform (cn.sharesdk.tencent.qzone.QZone): only its name, for ShareSDK.getPlatform.
package cn.sharesdk.tencent.qzone;

public class QZone {
    public static final String NAME = "QZone";
}
