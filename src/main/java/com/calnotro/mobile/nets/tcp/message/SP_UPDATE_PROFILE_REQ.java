/*
 * Profile-update request; a JSON string set beforehand overrides the payload built by the base
 * class.
 */
package com.calnotro.mobile.nets.tcp.message;

import android.text.TextUtils;

public class SP_UPDATE_PROFILE_REQ extends BaseTcpRequest {
    public String occupation;
    public String nick_name;
    public String sex;
    public int age;

    public String json;

    public void setParamJson(String json) {
        this.json = json;
    }

    @Override
    public String getParamJson() {
        // A null or empty json falls back to the base class output.
        if (!TextUtils.isEmpty(json)) {
            return json;
        }
        return super.getParamJson();
    }
}
