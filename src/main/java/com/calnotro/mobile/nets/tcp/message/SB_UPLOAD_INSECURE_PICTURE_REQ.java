/*
 * Picture upload request that adds a thumbnail as bytes, with its size as an int.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SB_UPLOAD_INSECURE_PICTURE_REQ extends BasePictureRequest {
    public int thumbnail_size;
    public byte[] thumbnail;
}
