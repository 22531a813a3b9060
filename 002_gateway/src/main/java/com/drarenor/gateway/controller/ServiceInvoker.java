/*
 * Runs each gateway call on a freshly created thread and hands the outcome back through a Spring
 * DeferredResult, so the servlet thread can return immediately. Every public method first builds
 * the DeferredResult through getDeferredResult, which takes its timeout from dw-server.properties
 * and its timeout value from the result handler. It then starts a thread named by getThreadName
 * that calls the injected container context. The restful and service paths copy the caller's
 * DWServiceContext into the worker, post-process the result and wrap it with the context's
 * response headers. The eai path instead writes status headers straight onto a servlet response
 * captured beforehand.
 */
package com.drarenor.gateway.controller;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWParameters;
import com.drarenor.app.container.DWRestfulHeader;
import com.drarenor.app.container.DWRestfulParameters;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.result.DWResultHandler;
import com.drarenor.gateway.result.DWResultHandlerList;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.request.async.DeferredResult;

/**
 * Keeps no per-request state in fields; each worker gets what it needs through its lambda
 * captures, so one instance serves concurrent requests.
 */
@Service
public class ServiceInvoker
{
    /**
     * 超时信息
     */
    private static final String TIMEOUT_MESSAGE = "timeout";

    /**
     * 获取配置文件超时，以毫秒为单位，默认数字
     */
    private static final long DEFAULT_TIMEOUT = 120000;

    /**
     * Shared by every worker thread started below; all business invocation goes through it.
     */
    @Autowired
    private DWContainerContext containerContext;

    /**
     * 异步调用eai
     *
     * @throws Exception
     */
    public DeferredResult<Object> eai(final String digiSrvver, final DWHeader header, final DWMethod method, final String moduleName, final String serviceName,
            final DWParameters parameters, final Map<String, Object> profile) throws Exception
    {
        //取得异步结果
        final DeferredResult<Object> deferredResult = getDeferredResult();
        //取得http response
        final HttpServletResponse response = getResponse();

        //创建一个新线程执行程序逻辑
        new Thread(() -> {

            Object result = null;
            // Success is marked with digi-srvcode 000 and any Throwable, errors included, with
            // 100; both carry the caller-supplied digi-srvver value.
            try
            {
                //调用器调用业务实体方法，并传递参数,然后将处理结果返回到result
                result = containerContext.invokeEai(header, method, moduleName, serviceName, parameters, profile);

                //超时后response已由容器完成，不再写入header
                if (!deferredResult.isSetOrExpired()) {
                    //补上eai额外处理跟失败有关的http header : digi-srvver
                    response.addHeader("digi-srvver", digiSrvver);

                    //补上eai额外处理跟失败有关的http header : digi-srvcode
                    response.addHeader("digi-srvcode", "000");
                }

                //执行成功，放到异步结果
                deferredResult.setResult(result);
            }
            catch (Throwable e)
            {
                if (!deferredResult.isSetOrExpired()) {
                    //补上eai额外处理跟失败有关的http header : digi-srvver
                    response.addHeader("digi-srvver", digiSrvver);

                    //补上eai额外处理跟失败有关的http header : digi-srvcode
                    response.addHeader("digi-srvcode", "100");
                }

                //将错误结果传递给客户端，建立到DeferredResult实例中，以便完成结果
                deferredResult.setErrorResult(e);
                // The error reaches the client through setErrorResult and is also printed to
                // standard error; if the timeout already fired, setErrorResult has no effect.
                e.printStackTrace();
            }

        }, getThreadName()).start();

        //将异步结果返回给外部调用
        return deferredResult;
    }

    /**
     * 异步调用restful
     *
     * @throws Exception
     */
    public DeferredResult<Object> restful(final DWRestfulHeader header, final String moduleName, final String serviceName, final DWRestfulParameters restfulParameters, final Map<String, Object> profile)
            throws Exception
    {
        //取得异步结果
        final DeferredResult<Object> deferredResult = getDeferredResult();
        //同步线程内容数据进子线程
        DWServiceContext context = DWServiceContext.getContext();
        //创建一个新线程执行程序逻辑
        new Thread(() -> {
            // The context captured on the request thread is installed first, ahead of both the
            // invocation and the getResponseHeader read below, since both go through
            // DWServiceContext.
            try
            {
                //同步线程内容数据进子线程
                DWServiceContext.setContext(context);
                //调用器调用业务实体方法，并传递参数,然后将处理结果返回到result
                Object result = containerContext.invokeRestful(header, moduleName, serviceName, restfulParameters, profile);
                //进入result-handler-spi的result process
                DWResultHandler handler = DWResultHandlerList.getInstance();
                //执行process
                result = handler.process(result);

                //=======================================
                //取得结果结束，来为http response补齐header与body
                //=======================================

                //从DWServiceContext取得response header的值，并设定到http response header
                Map<String, Object> headerMap = DWServiceContext.getContext().getResponseHeader();
                // Copies every entry of the context's response-header map into the 200 response; a
                // null map throws NullPointerException, which the catch turns into an error
                // result.
                HttpHeaders responseHeaders = new HttpHeaders();
                for (String key : headerMap.keySet())
                {
                    // getOrDefault substitutes "" only for absent keys, so a key mapped to null is
                    // sent as the text "null"; other values use toString, e.g. Integer 5 becomes
                    // "5".
                    responseHeaders.add(key, String.valueOf(headerMap.getOrDefault(key, "")));
                }
                //执行成功，放到异步结果
                //将result塞入http response body
                deferredResult.setResult(ResponseEntity.ok().headers(responseHeaders).body(result));
            }
            catch (Throwable e)
            {
                //将错误结果传递给客户端，建立到DeferredResult实例中，以便完成结果
                deferredResult.setErrorResult(e);
                e.printStackTrace();
            }
        }, getThreadName()).start();

        //将异步结果返回给外部调用
        return deferredResult;
    }

    /**
     * 异步调用service
     *
     * @throws Exception
     */
    public DeferredResult<Object> service(final String moduleName, final String serviceName, final String methodName, final DWParameters parameters, final Map<String, Object> profile)
            throws Exception
    {
        //取得异步结果
        final DeferredResult<Object> deferredResult = getDeferredResult();
        //同步线程内容数据进子线程
        DWServiceContext context = DWServiceContext.getContext();
        //创建一个新线程执行程序逻辑
        new Thread(() -> {
            // Identical to the restful worker except that it calls invoke with a method name and
            // DWParameters.
            try
            {
                //同步线程内容数据进子线程
                DWServiceContext.setContext(context);
                //调用器调用业务实体方法，并传递参数,然后将处理结果返回到result
                Object result = containerContext.invoke(moduleName, serviceName, methodName, parameters, profile);
                //进入result-handler-spi的result process
                DWResultHandler handler = DWResultHandlerList.getInstance();
                //执行process
                result = handler.process(result);

                //=======================================
                //取得结果结束，来为http response补齐header与body
                //=======================================

                //从DWServiceContext取得response header的值，并设定到http response header
                Map<String, Object> headerMap = DWServiceContext.getContext().getResponseHeader();
                HttpHeaders responseHeaders = new HttpHeaders();
                for (String key : headerMap.keySet())
                {
                    responseHeaders.add(key, String.valueOf(headerMap.getOrDefault(key, "")));
                }
                //执行成功，放到异步结果
                //将result塞入http response body
                deferredResult.setResult(ResponseEntity.ok().headers(responseHeaders).body(result));
            }
            catch (Throwable e)
            {
                //将错误结果传递给客户端，建立到DeferredResult实例中，以便完成结果
                deferredResult.setErrorResult(e);
                e.printStackTrace();
            }
        }, getThreadName()).start();

        //将异步结果返回给外部调用
        return deferredResult;
    }

    /**
     * 获取异步的result
     *
     * @throws Exception
     */
    private DeferredResult<Object> getDeferredResult()
            throws Exception
    {
        //获取配置文件超时，以毫秒为单位，默认数字
        long timeout = getTimeout();
        //超时处理
        Object timeoutResult = getTimeoutResult();
        //用指定的超时值和要使用的结果创建一个DeferredResult实例
        DeferredResult<Object> deferredResult = new DeferredResult<Object>(timeout, timeoutResult);
        // A new instance per request; getTimeout reloads the properties file and the handler
        // reprocesses the timeout message on every call, with no caching here.
        return deferredResult;
    }

    /**
     * 超时处理，当超出配置文件的超时时间时，获取超时指定的内容
     *
     * @throws Exception
     */
    private Object getTimeoutResult()
            throws Exception
    {
        //取得result-handler-spi的实体
        DWResultHandler handler = DWResultHandlerList.getInstance();
        //透过实体，输出特别定义的结果超时处理
        Object timeoutResult = handler.process(TIMEOUT_MESSAGE);
        // The handler's output for the plain string "timeout" is what Spring sends when the
        // deadline passes before a worker sets a result.
        return timeoutResult;
    }

    /**
     * 获取配置文件超时，以毫秒为单位，默认数字
     */
    private long getTimeout()
    {

        // Any failure yields DEFAULT_TIMEOUT: a missing file makes getResourceAsStream return null
        // and load then throws, and a non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        try
        {
            Properties properties = new Properties();
            //取得类加载器
            ClassLoader classLoader = ServiceInvoker.class.getClassLoader();
            //从类路径读取dw-server.properties
            try (InputStream inputStream = classLoader.getResourceAsStream("dw-server.properties"))
            {
                properties.load(inputStream);
            }
            //获取配置文件超时，以毫秒为单位，默认数字
            String timeout = properties.getProperty("server.async.timeout", String.valueOf(DEFAULT_TIMEOUT));
            // Example: server.async.timeout=30000 gives 30000 ms; without the key the default
            // string "120000" parses to 120000 ms, two minutes.
            return Long.valueOf(timeout);
        }
        catch (Exception e)
        {
            return DEFAULT_TIMEOUT;
        }
    }

    /**
     * 取得HttpServletResponse
     */
    private HttpServletResponse getResponse()
    {
        //1. 从执行绪取得请求参数
        RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
        //2. 取得HttpServletResponse
        HttpServletResponse response = ((ServletRequestAttributes) requestAttributes).getResponse();
        // currentRequestAttributes throws IllegalStateException when no request is bound to the
        // calling thread, so eai must call this on the request thread before starting its worker.
        return response;
    }

    /**
     * 获取线程名字
     */
    private String getThreadName()
    {
        // Each worker gets a distinct name, "DWWorker-" plus a 36-character random UUID, which
        // tells threads apart in dumps and stack traces.
        return "DWWorker-" + UUID.randomUUID().toString();
    }
}
