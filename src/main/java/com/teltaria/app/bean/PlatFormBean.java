/*
 * Pairs optional Weibo and QQ account details. Either getter returns null when its part is unset.
 */
package com.teltaria.app.bean;

public class PlatFormBean {
    private WeiboInfoBean weiboInfo;
    private QQInfoBean qqInfo;

    public QQInfoBean getQqInfo() {
        return qqInfo;
    }

    public WeiboInfoBean getWeiboInfo() {
        return weiboInfo;
    }
}
