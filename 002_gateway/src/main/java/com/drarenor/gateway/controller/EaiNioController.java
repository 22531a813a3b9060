/*
 * Spring MVC controller, active only under the "nio" profile, that relays EAI calls and reports
 * host registration data. The POST endpoints /eai and /eai/callback take header, method, module
 * and service objects that earlier request processing stored as request attributes. They wrap the
 * digi- headers and raw body into parameters and pass these, with eai.host.ver from
 * dw-eai.properties, to the service invoker, returning its DeferredResult. /eai/syncProd reads a
 * service name from the JSON digi-service header and answers with product registration data (host,
 * port, timezone, callback URL) or service registration data (host plus the container's EAI
 * service list). Request and response come from the thread-bound Spring request context, so the
 * helpers work only while a web request is handled on the current thread.
 */
package com.drarenor.gateway.controller;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.module.utils.DWResourceUtils;
import com.drarenor.app.service.DWServiceContext;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.request.async.DeferredResult;

/**
 *EAI的restful控制器
 */
@RestController
@Profile("nio")
public class EaiNioController {

    /**
     * Receives the assembled EAI call from both /eai endpoints and produces the asynchronous
     * result.
     */
    @Autowired
    private ServiceInvoker serviceInvoker;

    /**
     * Supplies the EAI service name list reported by getSrvRegInfo.
     */
    @Autowired
    private DWContainerContext containerContext;

    /**
     * Used only to look up the running server port for the product registration callback URL.
     */
    @Autowired
    Environment environment;

    /**
     * 提供给eai的restful方法接口定位
     * @return 异步的返回结果
     * @throws Exception
     */
    @RequestMapping(method = RequestMethod.POST, path = "/eai/callback")
    public DeferredResult<Object> callback() throws Exception{
        //取得http request
        HttpServletRequest request = getRequest();
        //取得各项服务参数
        DWHeader header = (DWHeader)request.getAttribute("DWHeader");
        // These values are not parsed here; they are read as stored on the request before this
        // handler runs, and an absent attribute yields null.
        DWMethod method = (DWMethod)request.getAttribute("DWMethod");
        String moduleName = (String)request.getAttribute("moduleName");
        String serviceName = (String)request.getAttribute("serviceName");

        //准备DWDefaultParameters
        DWDefaultParameters invokeParameters = getDWParameters(request);
        //取得DWServiceContext的profile
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        // A missing profile is replaced with an immutable empty map so the invoker always gets a
        // non-null map.
        if(profile == null) {
            profile = Collections.emptyMap();
        }
        //取得dw-eai.properties
        Properties properties = DWResourceUtils.getProperties("dw-eai.properties");
        //取得dw-eai.properties的eai.host.ver的值
        String digiSrvver = properties.getProperty("eai.host.ver");

        //取得DeferredResult
        DeferredResult<Object> deferredResult = serviceInvoker.eai(digiSrvver, header, method, moduleName, serviceName, invokeParameters, profile);
        // Spring MVC keeps the response open until the DeferredResult receives a value or times
        // out, so the servlet thread returns here without waiting.
        return deferredResult;
    }

    /**
     * 提供给eai的restful方法接口定位
     * @return 异步的返回结果
     * @throws Exception
     */
    @RequestMapping(method = RequestMethod.POST, path = "/eai")
    public DeferredResult<Object> eai() throws Exception{
        //取得http request
        HttpServletRequest request = getRequest();

        //取得各项服务参数
        DWHeader header = (DWHeader)request.getAttribute("DWHeader");
        // Same attribute lookup and invocation path as callback; the two endpoints differ only in
        // their URL.
        DWMethod method = (DWMethod)request.getAttribute("DWMethod");
        String moduleName = (String)request.getAttribute("moduleName");
        String serviceName = (String)request.getAttribute("serviceName");

        //组装DWParameters
        DWDefaultParameters invokeParameters = getDWParameters(request);
        //取得DWServiceContext的profile
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        if(profile == null) {
            profile = Collections.emptyMap();
        }
        //取得dw-eai.properties
        Properties properties = DWResourceUtils.getProperties("dw-eai.properties");
        //取得dw-eai.properties的eai.host.ver的值
        String digiSrvver = properties.getProperty("eai.host.ver");

        //取得DeferredResult
        DeferredResult<Object> deferredResult = serviceInvoker.eai(digiSrvver, header, method, moduleName, serviceName, invokeParameters, profile);
        return deferredResult;
    }

    /**
     * 提供给ESB/Web，同步eai端的环境信息
     * @return 同步信息，作为http body返回
     * @throws Exception
     */
    @RequestMapping(method = RequestMethod.POST, path = "/eai/syncProd")
    public Object syncProd() throws Exception{
        //取得http request
        HttpServletRequest request = getRequest();
        //从digi-service header取得服务名称
        String digiService = request.getHeader("digi-service");
        // The digi-service header must hold a JSON object; getString throws a JSONException when
        // it has no name key, so the request fails before any result is built.
        JSONObject digiServiceJo = new JSONObject(digiService);
        String name = digiServiceJo.getString("name");
        //先构建默认空内容的回传结果
        Map<String, Object> result = new HashMap<>();
        //根据不同service的名称，向ESB/Web返回不同的结果
        switch (name) {
            //取出容器侧的环境信息
            case "getProdRegInfo":
                //设定自动注册的清单内容
                result = getProdRegInfo();
                break;
            case "getSrvRegInfo":
                //设定自动注册的清单内容
                result = getSrvRegInfo();
                break;
            // Any other name leaves result as the empty map created above, which is still returned
            // with the ESB headers and serialized as {}.
            default:
        }
        //###########################################################################################
        //################################## 补足ESB对HTTP的规格要求 #################################
        //###########################################################################################
        //取得http response
        HttpServletResponse httpResponse = getResponse();
        //补上ESB要求的http header : action:reg
        httpResponse.addHeader("action", "reg");
        //补上ESB要求的http header : Content-Type:application/json; charset=utf-8
        httpResponse.addHeader("Content-Type", "application/json; charset=UTF-8");
        //###########################################################################################
        //################################ 正式返回结果#### http body ###############################
        //###########################################################################################
        return result;
    }

    //###########################################################################################
    //##################################### 私有方法群 ###########################################
    //###########################################################################################

    /**
     * 读取自动注册的环境信息
     * 组合重点如下几处：
     * 本地：dw-eai.properties # 注册的生产信息
     * 动态：取运行port # 注册的生产信息
     * @return Map<String, Object>
     * @throws Exception
     */
    public Map<String, Object> getProdRegInfo() throws Exception {
        //建立地一层
        Map<String, Object> result = new HashMap<String, Object>();

        //1. 组合环境ip
        String ip = getIP();
        //2. 取得运行端口
        String port = environment.getProperty("local.server.port");
        //3. 组合环境时区
        String offset = getTimezoneOffset();

        //读取dw-eai.properties
        Properties properties = DWResourceUtils.getProperties("dw-eai.properties");
        //取得生产名称
        String prod = properties.getProperty("eai.host.prod");
        //取得产品版本
        String ver = properties.getProperty("eai.host.ver");
        // id and uid are copied into the host map as read; an absent key gives a null value in the
        // map.
        String id = properties.getProperty("eai.host.id");
        String uid = properties.getProperty("eai.host.uid");

        //调整eai同步的环境信息，从properties取得额外的机制调教参数"retrytimes"、"retryinterval"、"concurrence"
        String retrytimes = properties.getProperty("eai.host.retrytimes", "");
        // Defaulting to an empty string lets the isBlank checks below skip keys that are absent or
        // contain only whitespace.
        String retryinterval = properties.getProperty("eai.host.retryinterval", "");
        String concurrence = properties.getProperty("eai.host.concurrence", "");

        //建立第二层
        Map<String, String> host = new HashMap<String, String>();
        host.put("prod", prod);
        host.put("ver", ver);
        host.put("ip", ip);
        host.put("id", id);
        host.put("uid", uid);
        host.put("timezone", offset);
        //组合restful回调地址
        host.put("restful", "http://" + ip + ":" + port + "/eai");

        //组合额外的机制调教参数
        if(!StringUtils.isBlank(retrytimes)){
            // Tuning keys are added only when configured, so the receiver sees them only when
            // dw-eai.properties defines them.
            host.put("retrytimes", retrytimes);
        }
        if(!StringUtils.isBlank(retryinterval)){
            host.put("retryinterval", retryinterval);
        }
        if(!StringUtils.isBlank(concurrence)){
            host.put("concurrence", concurrence);
        }

        //组合两层
        result.put("host", host);

        //返回组装好的同步信息
        return result;
    }

    /**
     * 读取服务注册的环境信息
     * 组合重点如下几处：
     * 本地：dw-eai.properties # 注册的生产信息
     * 容器：eai服务清单
     * @return Map<String, Object>
     * @throws Exception
     */
    public Map<String, Object> getSrvRegInfo() throws Exception {
        //建立地一层
        Map<String, Object> result = new HashMap<String, Object>();

        //准备env与host
        String ip = getIP();
        // Unlike getProdRegInfo, this reply carries no port, timezone or callback URL, only the
        // host identity and the service list.
        Properties properties = DWResourceUtils.getProperties("dw-eai.properties");
        //取得生产名称
        String prod = properties.getProperty("eai.host.prod");
        //取得产品版本
        String ver = properties.getProperty("eai.host.ver");
        String id = properties.getProperty("eai.host.id");
        String uid = properties.getProperty("eai.host.uid");

        //建立第二层（地二层合组）
        Map<String, String> host = new HashMap<String, String>();
        host.put("prod", prod);
        host.put("ver", ver);
        host.put("ip", ip);
        host.put("id", id);
        host.put("uid", uid);

        //建立地三层
        Map<String, List<String>> service = new HashMap<String, List<String>>();
        //从容器取得eai服务清单
        List<String> srvname = containerContext.getEaiServiceList();
        // The list is stored as the container returns it under srvname, giving the shape
        // {service:{srvname:[...]}, host:{...}}.
        service.put("srvname", srvname);

        //组合两层
        result.put("service", service);
        result.put("host", host);

        //返回组装好的同步信息
        return result;
    }

    //###########################################################################################
    //################################# 协助组合本类用的上下文对象  ###############################
    //###########################################################################################

    /**
     * 介由RequestContextHolder拿到http request的对象
     * @return HttpServletRequest
     */
    private HttpServletRequest getRequest(){
        //1. 从执行绪取得请求参数
        RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
        //2. 取得HttpServletRequest
        HttpServletRequest request = ((ServletRequestAttributes)requestAttributes).getRequest();
        // currentRequestAttributes throws IllegalStateException when no request is bound to the
        // current thread, so this works only during request handling; the cast assumes a
        // servlet-based request.
        return request;
    }

    /**
     * 取得DWParameters的传递参数
     * @param request HttpServletRequest
     * @return DWDefaultParameters
     * @throws Exception
     */
    private DWDefaultParameters getDWParameters(HttpServletRequest request) throws Exception {
        //取得headers，digi-message需先做Base64解码
        JSONObject headerJo = new JSONObject();
        // Only headers whose names start with the lowercase prefix digi- are kept; the prefix test
        // is case-sensitive, while the digi-message match ignores case.
        Enumeration<String> headerNames = request.getHeaderNames();
        for(String headerName:Collections.list(headerNames)){
            if(headerName.startsWith("digi-")) {
                if ("digi-message".equalsIgnoreCase(headerName)) {
                    // digi-message arrives Base64-encoded and is stored as its decoded UTF-8 text;
                    // invalid Base64 makes the decoder throw IllegalArgumentException.
                    headerJo.put(headerName, new String(Base64.getDecoder().decode(request.getHeader(headerName)), StandardCharsets.UTF_8));
                }else{
                    headerJo.put(headerName, request.getHeader(headerName));
                }
            }
        }
        //用getReader读取request body
        String body = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
        //组成DWParameters的传输用
        JSONObject invokeParameterJo = new JSONObject();
        // The parameters map has exactly two keys: headers, a nested JSON object of the digi-
        // headers, and messageBody, the body text. That text was rejoined with the platform line
        // separator, so line endings follow the host and a trailing line break is lost.
        invokeParameterJo.put("headers", headerJo);
        invokeParameterJo.put("messageBody", body);
        // toMap turns the nested JSONObject into plain maps and lists before the parameters object
        // is built.
        DWDefaultParameters invokeParameters = new DWDefaultParameters(invokeParameterJo.toMap());
        return invokeParameters;
    }

    /**
     * Same thread-bound lookup as getRequest, used by syncProd to add the ESB headers to the
     * outgoing response.
     */
    private HttpServletResponse getResponse(){
        //1. 从执行绪取得请求参数
        RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
        //2. 取得HttpServletResponse
        HttpServletResponse response = ((ServletRequestAttributes)requestAttributes).getResponse();
        return response;
    }

    /**
     * 读出系统所在的时区，并转为字串回传
     * 例如 时区是+ 8回传 +8
     * 例如 时区是-12回传-12
     * @return String
     */
    private String getTimezoneOffset(){
        // 利用TimeZone clazz取得default的环境变数
        TimeZone timeZone = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(timeZone);
        // getOffset at the current instant includes daylight saving time when it is in effect.
        int offset = timeZone.getOffset(cal.getTimeInMillis());
        // 转型: 将单位转换问为小时整数并转字串
        String offsetStr = String.format("%d", Math.abs(offset/3600000));
        // 判定正负
        offsetStr = (offset >= 0 ? "+":"-" ) + offsetStr;
        // Integer division truncates toward zero: +8 hours is 28800000 ms giving +8, +5:30 is
        // 19800000 ms giving +5, -3:30 gives -3, and UTC gives +0.
        return offsetStr;
    }

    /**
     * 回传主机的ip
     * @return String
     * @throws Exception
     */
    private String getIP() throws Exception {
        //取得本机ip
        String ip = InetAddress.getLocalHost().getHostAddress();
        // getLocalHost resolves this machine's host name, so the reported address depends on that
        // resolution; if resolution fails it throws UnknownHostException.
        return ip;
    }
}
