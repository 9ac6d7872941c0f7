/*
 * Declares the POST to the set remark path, with a long uid and a remark string set through
 * setters.
 */
package com.teltaria.app.api;

public class SetRemarkApi extends AbstractApi {
	private long uid;
	private String remark;

	@Override
	protected String getPath() {
		return "/user/set_remark";
	}

	@Override
	public RequestType getRequestType() {
		return RequestType.POST;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
