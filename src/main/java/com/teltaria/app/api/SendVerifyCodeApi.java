/*
 * Declares the POST to the send verification path for a mobile number, with int type and
 * exist_error values set through setters.
 */
package com.teltaria.app.api;

public class SendVerifyCodeApi extends AbstractApi {

	private String mobile;
	private int type;
	private int exist_error;

	@Override
	protected String getPath() {
		return "/user/send_verification";
	}

	@Override
	public RequestType getRequestType() {
		return RequestType.POST;
	}

	public void setMobile(String phone) {
		mobile = phone;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setExist_error(int exist_error) {
		this.exist_error = exist_error;
	}
}
