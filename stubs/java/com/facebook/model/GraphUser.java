// Stand-in for the Facebook SDK 3 GraphUser: the signed-in person's id and data as JSON.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphUser {
    String getId();

    JSONObject getInnerJSONObject();
}
