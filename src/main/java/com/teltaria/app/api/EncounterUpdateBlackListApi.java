/*
 * Request object posted to the encounter blacklist update path with a fuid and an operation code.
 * Both are zero until set, and the getters return them as stored.
 */
package com.teltaria.app.api;

public class EncounterUpdateBlackListApi extends AbstractApi {
    private long fuid;
    private int operation;


    @Override
    protected String getPath() {
        return "/encounter/update_blacklist";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

    public long getFuid() {
        return fuid;
    }

    public void setFuid(long fuid) {
        this.fuid = fuid;
    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }
}
