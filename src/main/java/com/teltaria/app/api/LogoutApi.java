/*
 * Declares the POST request to the user logout path; it takes no parameters.
 */
package com.teltaria.app.api;

public class LogoutApi extends AbstractApi {

	@Override
	protected String getPath() {
		return "/user/logout";
	}

	@Override
	public RequestType getRequestType() {
		return RequestType.POST;
	}

}
