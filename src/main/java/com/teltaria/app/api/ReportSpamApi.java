/*
 * Declares the POST to the spam report path, carrying an int type, a long object id and a message,
 * each with a getter and a setter.
 */
package com.teltaria.app.api;

public class ReportSpamApi extends AbstractApi {

    private int type;

    private long object_id;

    private String message;

    @Override
    protected String getPath() {
        return "/report/report_spam";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getObject_id() {
        return object_id;
    }

    public void setObject_id(long object_id) {
        this.object_id = object_id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
