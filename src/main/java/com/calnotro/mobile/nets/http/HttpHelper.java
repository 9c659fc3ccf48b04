/*
 * Sends a GET or POST built from a BaseHttpRequest over HttpURLConnection and fills an HttpResult.
 * get puts the parameters in the URL, while post form-encodes them with formEncode into a
 * fixed-length body. Both open the connection through open for the shared timeouts and pass it to
 * read, which checks the status and collects the body. Both turn any exception into a failed
 * result and disconnect in finally. Each call blocks until it completes or times out.
 */
package com.calnotro.mobile.nets.http;

import com.calnotro.mobile.common.Constants;
import com.calnotro.mobile.nets.http.message.BaseHttpRequest;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Runs one HTTP request on the calling thread. A 2xx answer is a success with its status and
 * UTF-8 body; any other status or an error is a failure.
 */
public class HttpHelper {

    private static final String CHARSET = "UTF-8";

    public HttpHelper() {
    }

    /**
     * The parameters go in the URL, as getUrlWithParams() builds it.
     */
    public HttpResult get(BaseHttpRequest request) {
        // The result is returned in every case, because exceptions are caught and recorded with
        // setFail instead of escaping.
        HttpResult result = new HttpResult();
        HttpURLConnection conn = null;
        try {
            conn = open(request.getUrlWithParams());
            conn.setRequestMethod("GET");
            read(conn, result);
        } catch (Exception e) {
            result.setFail(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * The parameters go in a form-encoded body.
     */
    public HttpResult post(BaseHttpRequest request) {
        HttpResult result = new HttpResult();
        HttpURLConnection conn = null;
        try {
            // The body is encoded before connecting, so a bad parameter fails without opening a
            // connection and the length is known for the fixed-length mode.
            byte[] body = formEncode(request).getBytes(CHARSET);

            conn = open(request.getUrl());
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
            // Fixed-length mode sends the Content-Length and streams the body without buffering it
            // in the connection. Writing a different number of bytes than body.length throws.
            conn.setFixedLengthStreamingMode(body.length);

            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                // Closing the stream completes the request body before the response is read.
                out.close();
            }

            read(conn, result);
        } catch (Exception e) {
            result.setFail(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The same Constants.NETWORK_TIMEOUT bounds both connecting and each read.
        conn.setConnectTimeout(Constants.NETWORK_TIMEOUT);
        conn.setReadTimeout(Constants.NETWORK_TIMEOUT);
        return conn;
    }

    private void read(HttpURLConnection conn, HttpResult result) throws IOException {
        // getResponseCode sends the request if it has not been sent yet and waits for the status
        // line.
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            // A failure status is recorded with its code and message, and the error body is not
            // read.
            result.setFail(new IOException("HTTP " + code + " " + conn.getResponseMessage()));
            return;
        }

        InputStream in = conn.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The whole body is decoded as UTF-8 only after all bytes are in, so a multibyte
            // character split across two reads stays intact.
            result.setSuccess(code, out.toString(CHARSET));
        } finally {
            in.close();
        }
    }

    /**
     * name=value pairs joined with '&'. A null value is sent empty.
     */
    private String formEncode(BaseHttpRequest request) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair pair : request.getParams()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            // For example, name a with value null and name b with value "x y" give a=&b=x+y.
            String value = pair.getValue() == null ? "" : pair.getValue();
            sb.append(URLEncoder.encode(pair.getName(), CHARSET)).append("=")
                    .append(URLEncoder.encode(value, CHARSET));
        }
        return sb.toString();
    }
}
