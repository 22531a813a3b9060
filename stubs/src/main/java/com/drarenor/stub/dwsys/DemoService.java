/*
 * Stand-in module DWSys (stubs/): demo service methods that exercise the gateway's jobs (login, anonymous
 * calls, token calls, file upload, response headers and status, errors); registered as DWSys/IDemoService.
 */
package com.drarenor.stub.dwsys;

import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWFile;
import com.drarenor.app.service.DWLoginResult;
import com.drarenor.app.service.DWServiceContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class DemoService {

    /**
     * 登录：profile 带入之后以 token 调用的服务
     */
    @AllowAnonymous
    public DWLoginResult<String> login(String userId, String tenantId) {
        Map<String, Object> profile = new HashMap<>();
        profile.put("userId", userId);
        profile.put("tenantId", tenantId);
        return new DWLoginResult<>(profile, "welcome " + userId);
    }

    @AllowAnonymous
    public String hello(String name) {
        return "hello " + name;
    }

    /**
     * 调用者的 profile
     */
    public Map<String, Object> whoami() {
        return DWServiceContext.getContext().getProfile();
    }

    /**
     * 调用者的 token(IAM 模式换取集成 token 时为集成 token)
     */
    public String token() {
        return DWServiceContext.getContext().getToken();
    }

    @AllowAnonymous
    public Map<String, Object> upload(DWFile file, String note) throws IOException {
        Map<String, Object> result = new HashMap<>();
        result.put("fileName", file.getFileName());
        result.put("content", IOUtils.toString(file.getInputStream(), StandardCharsets.UTF_8));
        result.put("note", note);
        return result;
    }

    public String fail(String reason) throws DWBusinessException {
        throw new DWBusinessException("demo failed: " + reason);
    }

    /**
     * POST /restful/service/DWSys/demo/xml：XML body 以 xml 参数传入
     */
    @AllowAnonymous
    public String postXml(String xml) {
        return xml;
    }

    /**
     * GET /restful/service/DWSys/demo?name=...
     */
    @AllowAnonymous
    public Map<String, Object> get(String name, Integer times) {
        Map<String, Object> result = new HashMap<>();
        result.put("name", name);
        result.put("times", times);
        return result;
    }

    /**
     * POST /restful/service/DWSys/demo/echo：回应的 header、状态码与是否标准格式由参数决定
     */
    @AllowAnonymous
    public Map<String, Object> postEcho(String text, int status, boolean standard) {
        DWServiceContext context = DWServiceContext.getContext();
        context.getResponseHeader().put("X-Echo", text);
        context.setStatusCode(status);
        context.setStandardResult(standard);
        Map<String, Object> result = new HashMap<>();
        result.put("text", text);
        return result;
    }

    /**
     * GET /restful/service/DWSys/demo/page：html 原样回传
     */
    @AllowAnonymous
    public String getPage(String title) {
        DWServiceContext.getContext().getResponseHeader().put("Content-Type", "text/html;charset=UTF-8");
        return "<html><body><h1>" + title + "</h1></body></html>";
    }
}
