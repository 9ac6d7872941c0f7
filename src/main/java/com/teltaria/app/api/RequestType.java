package com.teltaria.app.api;

/**
 * HTTP method of an api: GET sends the parameters in the query string, POST as a form.
 */
public enum RequestType {
    /**
     * POST switches to multipart/form-data when the api has File fields or streams.
     */
    GET, POST
}
