/*
 * Lets the scheduler read and rebuild the request context held by DWServiceContext: it reads the
 * profile, token, body and tenant, snapshots the context as a byte stream plus a map of
 * non-serializable data, and later restores it from both. It also clears or resets the
 * service-chain context and adds the inner-call token to outgoing headers. The byte stream from
 * cloneRequestContextAsByteArrayOutputStream and the map from getRequestContextNonSerializableData
 * should be captured from the same context, because restoreRequestContext takes them together.
 */
package dap.framework.service.component.schedule;

import com.dap.component.schedule.api.ScheduleRequestContextProvider;
import com.drarenor.app.service.DWServiceChainContext;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.utils.DWServiceChainUtils;
import com.drarenor.gateway.filter.DWInnerInvocationUtils;
import com.drarenor.utils.DWTenantUtils;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * 定时任务请求上下文提供,主要是提供请求上下文中与枢纽相关的上下文内容
 */


public class DapScheduleRequestContextProvider implements ScheduleRequestContextProvider {
    /**
     * 给RequestContext设置profile数据
     * @param profile profile数据
     */
    @Override
    public void setProfile(Map<String, Object> profile){
        // Replaces the profile on the current context; later getProfile and getTenantId calls read
        // this map.
        DWServiceContext.getContext().setProfile(profile);
    }

    /**
     * 对RequestContext中的durationStatisticsManager添加duration
     * @param duration duration
     */
    @Override
    public void pushDuration(long duration){
        DWServiceContext.getContext().pushDuration(duration);
    }

    /**
     * 克隆一份ByteArrayOutputStream类型的上下文
     * @return  ByteArrayOutputStream类型的上下文
     * @throws Exception 克隆失败异常
     */
    @Override
    public ByteArrayOutputStream cloneRequestContextAsByteArrayOutputStream() throws Exception{
        // Pairs with getRequestContextNonSerializableData: restoreRequestContext needs both this
        // stream and that map to rebuild the context.
        ByteArrayOutputStream byteArrayOutputStream = DWServiceContext.getContext().deepCloneAsByteArrayOutputStream();
        return byteArrayOutputStream;
    }

    /**
     * 用RequestContext进行外部调用时，会使用到扩展太套件的入参
     * @return 入参map
     */
    @Override
    public Map<String, Object> getRequestContextNonSerializableData(){
        Map<String, Object> nonSerializableData = DWServiceContext.getContext().getNonSerializableData();
        return nonSerializableData;
    }

    /**
     * 重置RequestContext
     * @param byteArrayOutputStream ByteArrayOutputStream类型的上下文
     * @param nonSerializableData 入参数据
     * @throws Exception 重置错误
     */
    @Override
    public void restoreRequestContext(ByteArrayOutputStream byteArrayOutputStream, Map<String, Object> nonSerializableData) throws Exception{
        DWServiceContext.setContext(byteArrayOutputStream, nonSerializableData);
    }

    /**
     * 获取当前请求的requestBody
     * @return 当前请求的requestBody
     */
    @Override
    public String getRequestBody() {
        String body = DWServiceContext.getContext().getRequestBody();
        return body;
    }

    /**
     * 获取当前请求的JWT Token
     * @return 当前请求的JWT Token
     */
    @Override
    public String getToken(){
        String token = DWServiceContext.getContext().getToken();
        return token;
    }

    /**
     * 获取租户ID
     * @return 租户ID
     */
    @Override
    public String getTenantId(){
        // The profile key comes from DWTenantUtils.getIamTenantIdKey() rather than a fixed name; a
        // missing entry gives null, and a value that is not a String fails the cast.
        String tenantId = (String) DWServiceContext.getContext().getProfile().get(DWTenantUtils.getIamTenantIdKey());
        return tenantId;
    }

    /**
     * 获得并返回HubProfile信息
     * @return HubProfile信息
     */
    @Override
    public Map<String, Object> getProfile(){
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        return profile;
    }

    /**
     * 移除调用链上下文
     */
    @Override
    public void removeServiceChainContext(){
        // Empties the existing call-chain context object, whereas setServiceChainContextNull
        // re-initialises it with null.
        DWServiceChainContext.getContext().clear();
    }

    /**
     * 设置调用链上下文为null
     */
    @Override
    public void setServiceChainContextNull(){
        DWServiceChainUtils.initContext(null);
    }

    /**
     * 添加内部调用TOKEN
     * @param header header
     * @param profile profile数据
     */
    @Override
    public void addInnerToken(Map<String, String> header, Map<String, Object> profile){
        String innerToken = DWInnerInvocationUtils.getInnerToken(profile);
        // Writes into the caller's header map, so that map must be mutable; any existing entry
        // under the inner-token key is overwritten.
        header.put(DWInnerInvocationUtils.HEADER_KEY_INNER_TOKEN, innerToken);
    }
}
