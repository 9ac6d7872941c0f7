/*
 * Declares the POST to the new password path, holding an account, a verification code, a new
 * password and a new email, each with a getter and a setter.
 */
package com.teltaria.app.api;

public class NewPasswordApi extends AbstractApi {

	private String account;
	private String verify_code;
	private String new_password;
	/**
	 * Set on its own, apart from the password; the class does not require any of the four fields
	 * to be set.
	 */
	private String new_email;

	@Override
	public RequestType getRequestType() {
		return RequestType.POST;
	}

	@Override
	protected String getPath() {
		return "/user/new_password";
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getVerify_code() {
		return verify_code;
	}

	public void setVerify_code(String verify_code) {
		this.verify_code = verify_code;
	}

	public String getNew_password() {
		return new_password;
	}

	public void setNew_password(String new_password) {
		this.new_password = new_password;
	}

	public String getNew_email() {
		return new_email;
	}

	public void setNew_email(String new_email) {
		this.new_email = new_email;
	}

}
