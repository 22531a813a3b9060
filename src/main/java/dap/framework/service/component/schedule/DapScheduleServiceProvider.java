/*
 * Gives the scheduler the list of job services and the means to run them. getAvailableJobList
 * walks every registered service header and keeps those whose service type implements the job
 * interface, as loaded by that service's own module class loader. Jobs then run in one of three
 * ways: in-process through the container, by inner invocation returning an HTTP-style response, or
 * by a POST to an external URL. getDwJobResult turns such a response body back into a DWJobResult.
 */
package dap.framework.service.component.schedule;

import com.dap.component.schedule.api.ScheduleServiceProvider;
import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWHeaderRepository;
import com.drarenor.app.container.DWParameters;
import com.drarenor.app.module.DWModuleClassLoader;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.schedule.entity.DWJobResult;
import com.drarenor.app.schedule.quartz.job.DWJobInvoker;
import com.drarenor.app.service.restful.DWRequestMethod;
import com.drarenor.gateway.filter.DWInnerInvocationUtils;
import com.drarenor.iam.HttpRequestModel;
import com.drarenor.iam.HttpRequester;
import com.drarenor.iam.HttpResponseModel;
import com.drarenor.iam.IAMHttpRequester;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 定时任务服务提供
 */
public class DapScheduleServiceProvider implements ScheduleServiceProvider {

    //存放quartz Job所实现的接口
    private static final String JOB_INTERFACE = "com.drarenor.app.schedule.quartz.job.DWJob";

    /**
     * 获取可用的定时任务名列表
     * @return  可用的定时任务名列表
     */
    @Override
    public List<String> getAvailableJobList() {
        List<String> jobList = new ArrayList<>();
        // The repository is fetched by bean name on every call, so the list reflects the headers
        // registered at that moment.
        DWHeaderRepository repository =  (DWHeaderRepository)SpringContextUtils.getBean("DWHeaderRepository");
        List<DWHeader> headers = repository.getAllHeader();
        // Order follows getAllHeader, and duplicate service names are kept as they come.
        for (DWHeader header : headers) {
            if(isJobHeader(header))
                jobList.add(header.getServiceName());
        }
        return jobList;
    }

    /**
     * 判断job定时任务是否是传入类型的job
     * @param header 枢纽注册信息
     * @return 判断结果
     */
    private boolean isJobHeader(DWHeader header) {
        //默认非job子类
        boolean result = false;
        //找到提供服务的实体类
        String moduleName = header.getModuleName();
        Class<?> serviceType = header.getServiceType();

        //找到该模块进行实例化
        ClassLoader classLoader = DWModuleClassLoader.getModuleOrUserDefinedClassLoaderByModuleName(moduleName);

        // A module with no class loader cannot host a job, so its header is skipped.
        if (classLoader == null) { return result; }
        Class<?> jobServiceClass;
        try {
            // The interface is loaded through the module's own loader because isAssignableFrom
            // compares Class objects, and the same interface loaded by a different loader would
            // not match.
            jobServiceClass = classLoader.loadClass(JOB_INTERFACE);
        } catch (ClassNotFoundException e) {
            // A module whose loader cannot see the job interface is treated as holding no jobs, so
            // the header is rejected rather than failing the whole list.
            return result;
        }

        //对每个header进行判断
        if(jobServiceClass.isAssignableFrom(serviceType))
            result = true;

        return result;
    }

    /**
     * RESTERROR统一化接口调用
     * @param moduleName 模块名
     * @param serviceName 类名
     * @param methodName 方法名
     * @param parameters 入参
     * @param profile 枢纽Profile信息
     * @return 调用结果
     * @throws Exception 接口调用异常
     */
    @Override
    public DWJobResult invoke(String moduleName, String serviceName, String methodName,
                             DWParameters parameters, Map<String, Object> profile) throws Exception{
        DWContainerContext containerContext = DWContainerContext.getInstance();
        // methodName is not used: the container is always asked for "executeJob", and its result
        // is cast to DWJobResult.
        DWJobResult result = (DWJobResult) containerContext.invoke(moduleName, serviceName, "executeJob", parameters, profile);
        return result;
    }

    /**
     * 返回解析后的请求，正常和异常均以HTTP形式返回，便于定时任务统中的restInvoker以及innerInvoke方法调用
     * @param moduleName 模块名
     * @param serviceName 类名
     * @param methodName 方法名
     * @param parameters 入参
     * @param profile 枢纽Profile信息
     * @return 请求接口调用结果model
     * @throws Exception 接口调用异常
     */
    @Override
    public HttpResponseModel innerInvoke(String moduleName, String serviceName, String methodName,
                                                 Map<String, Object> parameters, Map<String, Object> profile) throws Exception{
        HttpResponseModel responseModel = DWInnerInvocationUtils.innerInvoke(moduleName, serviceName, methodName, parameters, profile);
        return responseModel;
    }

    /**
     * 返回请求，正常和异常均以HTTP形式返回，便于定时任务统中的restInvoker以及outerInvoke方法调用
     * @param requestBody 请求体
     * @param header Http请求头
     * @param url 请求url
     * @return 请求model
     * @throws Exception 请求异常
     */
    @Override
    public HttpResponseModel outerInvoke(String requestBody, Map<String, String> header, String url) throws Exception{
        // The model obtained here is filled with the body, headers and URL, and is always sent as
        // a POST.
        HttpRequestModel requestModel = IAMHttpRequester.getHttpRequestModel();
        requestModel.setRequestBody(requestBody);
        requestModel.setRequestHeader(header);
        requestModel.setUrl(url);
        requestModel.setRequestMethod(DWRequestMethod.POST);
        HttpResponseModel responseModel = HttpRequester.submitRequest(requestModel);
        return responseModel;
    }

    /**
     * 获取响应实体
     * @param responseModel 请求返回model
     * @return 响应实体
     */
    @Override
    public DWJobResult getDwJobResult(HttpResponseModel responseModel){
        String responseBody = responseModel.getResponseBody();
        // The body must be JSON matching DWJobInnerInvocationResult; only its response part is
        // returned.
        DWJobInvoker.DWJobInnerInvocationResult invocationResult = DWInnerInvocationUtils.getGson().fromJson(responseBody, DWJobInvoker.DWJobInnerInvocationResult.class);
        return invocationResult.getResponse();
    }
}
