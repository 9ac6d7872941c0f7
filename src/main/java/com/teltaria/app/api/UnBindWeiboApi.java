/*
 * Describes a POST request to the /platform/weibo_unbind path, with no parameters and no response
 * handling of its own.
 */
package com.teltaria.app.api;

public class UnBindWeiboApi extends AbstractApi {
    @Override
    protected String getPath() {
        return "/platform/weibo_unbind";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }
}
