/*
 * Makes the body readable many times: the bytes are read once and kept as a request attribute, and
 * each getInputStream or getReader call serves a fresh stream over that copy.
 */
package com.drarenor.gateway.http;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * 缓存请求body的request，body可重复读取
 */
public class DWRequestWrapper extends HttpServletRequestWrapper {

    /**
     * Stored on the wrapped request, so other wrappers of the same request share the cached body.
     */
    private static final String BODY_ATTRIBUTE = DWRequestWrapper.class.getName() + ".body";

    public DWRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    /**
     * 首次调用时读取输入流(multipart请求不经此读取)，之后由request attribute取得
     */
    public byte[] getBody() throws IOException {
        byte[] body = (byte[]) getRequest().getAttribute(BODY_ATTRIBUTE);
        if (body == null) {
            // Reads the original stream to its end; that stream is then spent, and the cached copy
            // is the only source.
            body = IOUtils.toByteArray(getRequest().getInputStream());
            getRequest().setAttribute(BODY_ATTRIBUTE, body);
        }
        return body;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(getBody());
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                // Finished once every byte has been read; an empty body is finished at once.
                return inputStream.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // Non-blocking reads with a listener are not supported on the cached stream.
                throw new UnsupportedOperationException();
            }

            @Override
            public int read() {
                return inputStream.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
    }
}
