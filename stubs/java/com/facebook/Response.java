// Stand-in for the Facebook SDK 3 Response: the answer to a stand-in Request.
package com.facebook;

public class Response {

    Response() {
    }
}
