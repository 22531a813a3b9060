/*
 * Sends an HttpRequestModel as a POST through one shared Apache HttpClient. It turns the reply
 * into an HttpResponseModel holding the status code, the body decoded as UTF-8, and a flat header
 * map. The client is a static field, so setHttpClient changes it for every later call from any
 * thread.
 */
package com.drarenor.iam;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 以 HTTP POST 调用其它平台服务
 */
public final class HttpRequester {

    private static HttpClient httpClient = HttpClients.createDefault();

    /**
     * 换用其它 client(例如加上链路追踪的代理)
     */
    public static void setHttpClient(HttpClient client) {
        httpClient = client;
    }

    public static HttpResponseModel submitRequest(HttpRequestModel requestModel) throws IOException {
        HttpPost post = new HttpPost(requestModel.getUrl());
        // setHeader replaces any earlier header of the same name, so the map yields one value per
        // header.
        requestModel.getRequestHeader().forEach(post::setHeader);
        if (requestModel.getRequestBody() != null) {
            post.setEntity(new StringEntity(requestModel.getRequestBody(), StandardCharsets.UTF_8));
        }
        HttpResponse response = httpClient.execute(post);
        // A reply without an entity yields an empty body rather than null.
        String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        Map<String, String> header = new HashMap<>();
        // Repeated response headers collapse, because put keeps the last value for each name.
        for (Header h : response.getAllHeaders()) {
            header.put(h.getName(), h.getValue());
        }
        return new HttpResponseModel(response.getStatusLine().getStatusCode(), body, header);
    }
}
