// Stand-in for the Facebook SDK 3 Response: the answer to a stand-in Request.
package com.facebook;

public class Response {
    private final Request request;

    Response(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }
}
