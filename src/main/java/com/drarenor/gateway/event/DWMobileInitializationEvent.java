/*
 * Calls a mobile initialization HTTP endpoint for a tenant as one of the registered initialization
 * events. register adds it to DWInitEntryPointConfig with order 100, which sorts ahead of events
 * registered with the default Integer.MAX_VALUE, but only when an init path was set. onInitialize
 * converts the init parameters to the endpoint's body, sends it as JSON, and turns the status code
 * and response body into a DWInitEventResult.
 */
package com.drarenor.gateway.event;

import com.drarenor.iam.HttpRequestModel;
import com.drarenor.iam.HttpRequester;
import com.drarenor.iam.HttpResponseModel;
import com.drarenor.iam.IAMHttpRequester;
import com.drarenor.iam.ServiceModel;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 用來調用 mobile 的 initialize API
 * 
 *
 */
public class DWMobileInitializationEvent implements DWInitializationEvent {
  public static final int ORDER = 100;

  private static final Log log = LogFactory.getLog(DWMobileInitializationEvent.class);

  private String mobileUrl = null;
  public void setMobileUrl(String mobileUrl) {this.mobileUrl = mobileUrl;}

  private String mobileApiInitPath = null;
  public void setMobileApiInitPath(String mobileApiInitPath) {this.mobileApiInitPath = mobileApiInitPath;}

  /**
   * 設定了 mobile 初始化 API 路徑時才註冊事件
   */
  public void register() throws Exception {
    if (this.mobileApiInitPath != null && !this.mobileApiInitPath.isEmpty()) {
      DWInitEntryPointConfig.register(this, ORDER);
    }
  }

  @Override
  public DWInitEventResult onInitialize(DWInitEventParameters initParams) throws Exception {
    return this.invokeMobileInitApi(initParams);
  }

  /**
   * 呼叫 mobile initialize API 去進行租戶初始化
   * 
   * @param initParams
   * @return
   * @throws Exception
   */
  private DWInitEventResult invokeMobileInitApi(DWInitEventParameters initParams) throws Exception {
    // The URL is the base URL and the path joined as-is, so any separator between them must come
    // from one of the two setters.
    String initUrl = this.mobileUrl + this.mobileApiInitPath;
    Map<String, Object> mobileInitApiParams = this.convertToMobileInitApiParams(initParams);

    log.info(
        "DWMobileInitializationEvent onInitialize...mobile init url = " + initUrl);

    Map<String, String> requestHeader =
        IAMHttpRequester.createRequestHeader(new ServiceModel());
    Gson gson = new Gson();

    String requestBody = gson.toJson(mobileInitApiParams);

    log.info("...request body = " + requestBody);
    HttpRequestModel requestModel = IAMHttpRequester.getHttpRequestModel();
    requestModel.setRequestBody(requestBody);
    requestModel.setRequestHeader(requestHeader);
    requestModel.setUrl(initUrl);

    HttpResponseModel responseModel = HttpRequester.submitRequest(requestModel);

    int httpStatusCode = responseModel.getHttpStatusCode();
    // Only status 200 counts as success. Any other code, including other 2xx codes, yields a
    // failed result rather than an exception.
    boolean success = httpStatusCode == 200 ? true : false;

    String message =
        success ? "done!" : ("failed! mobile init api status code = " + httpStatusCode);
    if (!success) {
      log.error(
          message + String.format(" ... mobile init url = %s ... request body = %s ... response body = %s",
              initUrl, requestBody, responseModel.getResponseBody()));
    }

    // With status 200, a body that is not a JSON object propagates JsonSyntaxException out of
    // onInitialize. With any other status, data is left null.
    Map<String, Object> invocationResult = null;
    try {
      invocationResult = gson.fromJson(responseModel.getResponseBody(), Map.class);
    } catch (JsonSyntaxException e) {
      // 失敗時的回應可能不是 json(例如錯誤頁)，仍回傳失敗結果
      if (success) {
        throw e;
      }
    }

    log.info("...invocation completed, status code = " + httpStatusCode);

    // Passing this lets the result look up its order in DWInitEntryPointConfig, which is null if
    // register skipped registration.
    return new DWInitEventResult(this, success, message, invocationResult);
  }

  /**
   * 轉換為 mobile 初始化 API 所需要的參數
   * 
   * @param initParams
   * @return
   * @throws Exception
   */
  private Map<String, Object> convertToMobileInitApiParams(DWInitEventParameters initParams)
      throws Exception {
    Map<String, Object> conversionParams = new HashMap<>();
    // The outgoing key is userID, not userId. getTenantSid throws if tenantSid is missing, which
    // aborts before any request is sent, and goodsCode may be null when no authorization carries a
    // code.
    conversionParams.put("userID", initParams.getUserId());
    conversionParams.put("userName", initParams.getUserName());
    conversionParams.put("tenantSid", initParams.getTenantSid());
    conversionParams.put("tenantId", initParams.getTenantId());
    conversionParams.put("tenantName", initParams.getTenantName());
    conversionParams.put("goodsCode", initParams.getGoodsCode());
    conversionParams.put("moduleIds", initParams.getEnabledModules());

    return conversionParams;
  }

}
