/*
 * Request object posted to the encounter status path with an is_visible flag. The flag starts at 1
 * until setVisible replaces it.
 */
package com.teltaria.app.api;

public class EncounterStatusUpdateApi extends AbstractApi {
    private int is_visible = 1;

    @Override
    protected String getPath() {
        return "/encounter/update_status";
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }

    public int getVisible() {
        return is_visible;
    }

    public void setVisible(int visible) {
        this.is_visible = visible;
    }
}
