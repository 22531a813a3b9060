/*
 * Registers itself from a static initializer as an initialization event, but only when
 * dw-server.properties defines a non-empty mobile.api.init. On initialize it converts the user,
 * tenant, goods code and enabled modules into a JSON body and sends it to the configured mobile
 * URL plus API path. The HTTP status alone decides success. The response body is parsed into a map
 * when it is JSON and returned inside the result.
 */
package com.drarenor.gateway.event;

import com.drarenor.app.module.utils.DWResourceUtils;
import com.drarenor.iam.HttpRequestModel;
import com.drarenor.iam.HttpRequester;
import com.drarenor.iam.HttpResponseModel;
import com.drarenor.iam.IAMHttpRequester;
import com.drarenor.iam.ServiceModel;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Configuration;

/**
 * 元件预设实作的initialize方式，通过调用mobile初始化接口传递租户及品项资讯
 *
 */
@Configuration
public class DWMobileInitializationEvent implements DWInitializationEvent {

	/**
	 * Order value passed to the entry-point registration together with the instance.
	 */
	public static int ORDER = 100;

	/**
	 * logger
	 */
	private static final Log log = LogFactory.getLog(DWMobileInitializationEvent.class);
	/**
	 * 从dw-server.properties获取初始化接口url时需要的key
	 */
	public static String KEY_MOBILE_URL = "mobile.url";
	/**
	 * 从dw-server.properties获取初始化接口api时需要的key
	 */
	public static String KEY_MOBILE_API_INIT = "mobile.api.init";

	static {
		try {
			// Read once when the class loads; any failure here or in registration is rethrown as a
			// RuntimeException, so loading the class fails rather than continuing unregistered.
			Properties properties = DWResourceUtils.getProperties("dw-server.properties");
			String api = properties.getProperty(KEY_MOBILE_API_INIT, "");
			log.info("-DWMobileInitializationEvent-" + KEY_MOBILE_API_INIT + "=" + api);
			// 配置项不存在或者为空字符串，都不进行事件注册
			if (!api.isEmpty()) {
                log.info("-DWMobileInitializationEvent-regist initialization event.");
                // The registered object is a fresh instance built here, not one obtained
                // elsewhere.
                DWInitEntryPointConfig.register(new DWMobileInitializationEvent(), ORDER);
            }
		} catch (Exception e) {
			throw new RuntimeException("register initialization event failed. check logs for details!", e);
		}
	}

	@Override
	public DWInitEventResult onInitialize(DWInitEventParameters initParams) throws Exception {
		return invokeMobileInitApi(initParams);
	}

	/**
	 * 执行调用mobile init api
	 * @param initParams
	 * @throws Exception
	 */
	private DWInitEventResult invokeMobileInitApi(DWInitEventParameters initParams) throws Exception {

		// The URL is re-read on every call and built by plain concatenation with no separator
		// added: base "A/" and path "init" give "A/init".
		String initUrl = getInitUrl();

		Map<String, Object> mobileInitApiParams = convertToMobileInitApiParams(initParams);;

		log.info("DWMobileInitializationEvent onInitialize...mobile init url = " + initUrl);

		// build request header
		Map<String, String> requestHeader = IAMHttpRequester.createRequestHeader(new ServiceModel());

		Gson gson = new Gson();
		String requestBody = gson.toJson(mobileInitApiParams);
		log.info("...request body = " + requestBody);

		HttpRequestModel requestModel =  IAMHttpRequester.getHttpRequestModel();
		requestModel.setRequestBody(requestBody);
		requestModel.setRequestHeader(requestHeader);
		requestModel.setUrl(initUrl);

		HttpResponseModel responseModel = HttpRequester.submitRequest(requestModel);
		int httpStatusCode = responseModel.getHttpStatusCode();
		// 把响应体转成Map返回
		Map<String,Object> invocationResult = null;
		try {
			// Gson parses into an untyped Map, so JSON numbers come back as Double values.
			invocationResult = gson.fromJson(responseModel.getResponseBody(), Map.class);
		} catch (JsonSyntaxException e) {
			// 失败时的响应可能不是json(例如错误页)，仍返回失败结果
			if (httpStatusCode == 200) {
				// A non-JSON body with status 200 is rethrown; with any other status the parse
				// error is swallowed and invocationResult stays null.
				throw e;
			}
		}
		// Only exactly 200 counts as success; a 204, for example, gives message "failed! mobile
		// init api status code = 204".
		boolean success = httpStatusCode == 200;
		String message = success ? "done!" : "failed! mobile init api status code = " + httpStatusCode;
		log.info("...invocation completed, status code = " + httpStatusCode);
		DWInitEventResult initResult = new DWInitEventResult(this, success, message, invocationResult);
		return initResult;
	}

	/**
	 * 转换参数
	 * @param initParams
	 * @return
	 * @throws Exception
	 */
	private Map<String,Object> convertToMobileInitApiParams(DWInitEventParameters initParams) throws Exception {
		// Getter results are stored as is; with Gson's default settings, null values are left out
		// of the JSON body.
		Map<String,Object> conversionParams = new HashMap<String,Object>();
		conversionParams.put("userID",initParams.getUserId());
		conversionParams.put("userName",initParams.getUserName());
		conversionParams.put("tenantSid",initParams.getTenantSid());
		conversionParams.put("tenantId",initParams.getTenantId());
		conversionParams.put("tenantName",initParams.getTenantName());
		// 获取映射参数，目前只用到商品代码goodsCode和开通模组moduleIds
		conversionParams.put("goodsCode",initParams.getGoodsCode());
		conversionParams.put("moduleIds",initParams.getEnabledModules());
		return conversionParams;
	}

	/**
	 * 获取初始化品项接口url
	 * @return
	 */
	private String getInitUrl(){
		Properties properties = DWResourceUtils.getProperties("dw-server.properties");
		// Missing keys default to empty, so without mobile.url the URL is just the API path.
		String url = properties.getProperty(KEY_MOBILE_URL, "");
		String api = properties.getProperty(KEY_MOBILE_API_INIT, "");
		String initUrl = url + api;
		return initUrl;
	}

}
