/*
 * Groups a name, a response string and an arbitrary extra object as public mutable fields.
 */
package com.calnotro.mobile.nets.tcp;

public class TargetData {
    public String name;
    public String response;
    public Object extraData;

    public TargetData(String name, String response, Object extraData) {
        this.name = name;
        this.response = response;
        this.extraData = extraData;
    }
}
