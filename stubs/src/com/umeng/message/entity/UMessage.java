/*
 * Stand-in for Umeng push (a push service, not rebuilt): a message whose custom field is the
 * message JSON's "custom" text.
 */
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {
    public String custom;

    public UMessage(JSONObject json) {
        custom = json.optString("custom");
    }
}
