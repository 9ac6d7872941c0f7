/*
 * Defines a POST request to /xmpp/upload_sound whose only input is an audio file passed to
 * setAmrFile.
 */
package com.teltaria.app.api;

import java.io.File;

public class UploadVoiceApi extends AbstractApi {
    @Override
    protected String getPath() {
        return "/xmpp/upload_sound";
    }

    public void setAmrFile(File amrFile) {
        this.amrFile = amrFile;
    }

    private File amrFile;

    @Override
    public RequestType getRequestType() {
        return RequestType.POST;
    }
}
