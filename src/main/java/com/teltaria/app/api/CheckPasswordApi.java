/*
 * Request object with no fields of its own, posted to the password check path.
 */
package com.teltaria.app.api;

public class CheckPasswordApi extends AbstractApi {

    @Override
    protected String getPath() {
        return "/user/check_password";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }
}
