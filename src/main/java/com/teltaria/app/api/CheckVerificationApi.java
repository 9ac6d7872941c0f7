/*
 * Request object posted to the verification check path with a mobile number and a verification
 * code.
 */
package com.teltaria.app.api;

public class CheckVerificationApi extends AbstractApi {
    private String mobile;
    private String verify_code;

    @Override
    protected String getPath() {
        return "/user/check_verification";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

    /**
     * The parameter is named phone, but its value is kept in the mobile field.
     */
    public void setMobile(String phone) {
        this.mobile = phone;
    }

    public void setVerifyCode(String verify_code) {
        this.verify_code = verify_code;
    }
}
