/*
 * Builds a request's endpoint URL and turns the concrete subclass's public fields into request
 * parameters by reflection. A subclass calls setAction in its constructor to set mUrl. getParams
 * returns the fields as name/value pairs, and getUrlWithParams appends them, URL-encoded, as a
 * query string. Only public fields count, so mUrl and private serialVersionUID fields are left
 * out, and the order of the fields is not guaranteed.
 */
package com.calnotro.mobile.nets.http.message;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BaseHttpRequest {
    private String mUrl;

    // 요청할 Action값 설정
    protected void setAction(String action) {
        // Joins a fixed https scheme, host and port 8000 with the raw action, so "req_new_pn"
        // gives a URL ending in ":8000/req_new_pn".
        StringBuilder sb = new StringBuilder();
        sb.append("https");
        sb.append("://");
        sb.append("192.168.1.27");
        sb.append(":");
        sb.append(8000);
        sb.append("/");
        sb.append(action);
        mUrl = sb.toString();
    }

    // 요청할 URL
    public String getUrl() {
        return mUrl;
    }

    // 요청할 Parameter
    public List<NameValuePair> getParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // 멤버 변수 중에 public으로 선언된 것만 대상으로 함
        Field[] fields = this.getClass().getFields();
        for (Field field : fields) {

            // public 타입 멤머변수 값 추출
            field.setAccessible(true);

            String field_name;
            String field_value;
            try {
                Object v = field.get(this);
                // A null field still yields a pair, with a null value, and an int such as int_pn =
                // 0 becomes "0".
                field_value = v == null ? null : String.valueOf(v);
                field_name = field.getName();
            } catch (Exception e) {
                continue;
            }

            params.add(new BasicNameValuePair(field_name, field_value));
        }

        return params;
    }

    // https://HOST:PORT/ACTION?&PARAM_1=HELLO&PARAM_2=WORLD
    public String getUrlWithParams() {
        StringBuilder sb = new StringBuilder();

        boolean firstTrigger = true;

        // 멤버 변수 중에 public으로 선언된 것만 대상으로 함
        Field[] fields = this.getClass().getFields();
        for (Field field : fields) {

            // public 타입 멤머변수 값 추출
            field.setAccessible(true);

            String field_name;
            String field_value;
            try {
                Object v = field.get(this);
                field_value = v == null ? null : String.valueOf(v);
                field_name = field.getName();
            } catch (Exception e) {
                continue;
            }

            // mUrl and "?" are written only before the first readable field, so with none the
            // result is an empty string, not the bare URL.
            if (firstTrigger) {
                firstTrigger = false;
                sb.append(mUrl).append("?");
            }

            // Each pair, the first one too, starts with "&", giving for example
            // "...?&pn=123&sms=". Names are appended without encoding.
            sb.append("&").append(field_name).append("=")
                    .append(encodeValue(field_value));
        }

        return sb.toString();
    }

    private static String encodeValue(String value) {
        // Null becomes an empty value, and otherwise "a b" encodes to "a+b".
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
