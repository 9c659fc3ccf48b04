package com.calnotro.mobile.ui.data;

import java.io.Serializable;

/**
 * One relation choice for an invitation: the key sent to the server, the text shown, and its
 * position in the list.
 */
public class ChatRelationData implements Serializable {

    private static final long serialVersionUID = 1L;

    public String code;
    public String text;
    public int index;

    public ChatRelationData(String code, String text, int index) {
        this.code = code;
        this.text = text;
        this.index = index;
    }
}
