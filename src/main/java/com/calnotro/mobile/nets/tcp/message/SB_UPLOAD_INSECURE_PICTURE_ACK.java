/*
 * Picture upload reply that also returns the thumbnail's full name.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SB_UPLOAD_INSECURE_PICTURE_ACK extends BasePictureResponse {
    public String thumbnail_full_name;
}
