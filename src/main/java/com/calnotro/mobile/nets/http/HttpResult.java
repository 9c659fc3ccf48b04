/*
 * Holds the outcome of one HTTP request: it starts as ERROR, setSuccess switches to SUCCESS with
 * code and body, and setFail returns to ERROR with an exception.
 */
package com.calnotro.mobile.nets.http;

/**
 * HTTP 요청의 결과를 나타내는 객체
 */
public class HttpResult {

    private enum State {
        ERROR, SUCCESS
    }

    private State mState;
    private int mCode;
    private String mContent;
    private Exception mException;

    /**
     * Starts in ERROR, so a result never set counts as failed.
     */
    public HttpResult() {
        mState = State.ERROR;
    }

    public void setSuccess(int code, String result) {
        mState = State.SUCCESS;
        mCode = code;
        mContent = result;
    }

    public void setFail(Exception e) {
        mState = State.ERROR;
        mException = e;
    }

    public boolean isSuccess() {
        return mState == State.SUCCESS;
    }

    public int getCode() {
        return mCode;
    }

    public String getContent() {
        return mContent;
    }

    public Exception getException() {
        return  mException;
    }

    /**
     * Returns an empty string when no exception is stored, otherwise its message, which may be
     * null.
     */
    public String getError() {
        String msg = "";
        if (mException != null) {
            msg = mException.getMessage();
        }
        return msg;
    }
}
