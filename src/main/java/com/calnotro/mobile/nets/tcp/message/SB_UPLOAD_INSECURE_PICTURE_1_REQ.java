/*
 * Picture upload request that adds nothing to BasePictureRequest.
 */
package com.calnotro.mobile.nets.tcp.message;

public class SB_UPLOAD_INSECURE_PICTURE_1_REQ extends BasePictureRequest {
}
