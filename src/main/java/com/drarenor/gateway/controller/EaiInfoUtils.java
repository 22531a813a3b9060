/*
 * Builds the maps used to register this service with EAI, and also reads the current request and
 * response and the registration URL. Both registration builders start from the same 'host' map
 * made from EAI properties. The product builder then adds the timezone, the restful URL and
 * optional retry and concurrency settings to that same map, which already sits inside the result.
 * The request helpers read Spring's request context bound to the current thread.
 */
package com.drarenor.gateway.controller;

import com.drarenor.app.eai.DWEAIProperties;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.env.Environment;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * EaiInfo 公共组件
 */
public final class EaiInfoUtils {

	private static Log log = LogFactory.getLog(EaiInfoUtils.class);

	/**
	 * 取得EAI服务注册参数
	 *
	 * @param serviceIdSupplier restful service id supplier
	 * @return service registration parameters
	 * @throws Exception
	 */
	public static Map<String, Object> getSrvRegInfo(Supplier<List<String>> serviceIdSupplier, DWEAIProperties eaiProperties) throws Exception {

		Map<String, Object> result = new HashMap<>();

		Map<String, List<String>> service = new HashMap<>();

		// The supplier is called once here, and its list becomes the value of 'service' then
		// 'srvname' in the result.
		service.put("srvname", serviceIdSupplier.get());

		result.put("service", service);

		// 取得host0基本信息
		EaiInfoUtils.attachHostInfo(result, eaiProperties);

		return result;
	}

	/**
	 * 取得EAI产生服务注册参数
	 *
	 * @param environment 环境
	 * @return product registration parameters
	 * @throws Exception
	 */
	public static Map<String, Object> getProdRegInfo(Environment environment,DWEAIProperties eaiProperties) throws Exception {

		Map<String, Object> result = new HashMap<>();

		// 取得host0基本信息
		Map<String, String> hostInfoMap = EaiInfoUtils.attachHostInfo(result, eaiProperties);

		// 追加过timezon
		String offset = EaiInfoUtils.getTimezoneOffset();
		hostInfoMap.put("timezone", offset);

		// 取得服务调用ip地址
		String ip = eaiProperties.getHostIp();
		String port = environment.getProperty("local.server.port");

		// 生成restful url地址
		hostInfoMap.put("restful", "http://" + ip + ":" + port + eaiProperties.getContextPath() + eaiProperties.getRestfulServicePath());

		// 追加retry times
		String retryTimes = eaiProperties.getHostRetryTimes();
		// Optional settings are added only when not blank, so missing ones leave no key in the
		// host map.
		if (!StringUtils.isBlank(retryTimes)) {
			hostInfoMap.put("retrytimes", retryTimes);
		}

		// 追加retry interval
		String retryInterval = eaiProperties.getHostRetryInterval();
		if (!StringUtils.isBlank(retryInterval)) {
			hostInfoMap.put("retryinterval", retryInterval);
		}

		// 追加concurrence
		String concurrence = eaiProperties.getHostConcurrence();
		if (!StringUtils.isBlank(concurrence)) {
			hostInfoMap.put("concurrence", concurrence);
		}

		return result;
	}

	/**
	 * 取得host基本信息
	 *
	 * @param resultMap
	 * @throws UnknownHostException
	 */
	public static Map<String, String> attachHostInfo(Map<String, Object> resultMap, DWEAIProperties eaiProperties) throws UnknownHostException {

		Map<String, String> hostInfo = EaiInfoUtils.getHostBasicInfo(eaiProperties);

		resultMap.put("host", hostInfo);

		return hostInfo;
	}

	/**
	 * 取得host基本信息
	 *
	 * @return host info
	 * @throws UnknownHostException
	 */
	public static Map<String, String> getHostBasicInfo( DWEAIProperties eaiProperties) throws UnknownHostException {

		String ip = eaiProperties.getHostIp();

		Map<String, String> host = new HashMap<>();

		/**
		 * 对应的
		 *
		 * spring.eai.host
		 */
		host.put("ip", ip);
		// The remaining host fields are copied straight from the properties, whatever their
		// values.
		host.put("prod", eaiProperties.getHostProd());
		host.put("ver", eaiProperties.getHostVer());
		host.put("id", eaiProperties.getHostId());
		host.put("uid", eaiProperties.getHostUid());

		return host;
	}

	/**
	 * 取得本地化时区信息
	 *
	 * @return timezone infor
	 */
	private static String getTimezoneOffset() {

		// 取得默认的时区
		TimeZone timeZone = TimeZone.getDefault();

		// 创建系统default的时区对象
		Calendar calendar = GregorianCalendar.getInstance(timeZone);

		// 获取offset
		int offsetInMillis = timeZone.getOffset(calendar.getTimeInMillis());

		// +/-小时数(不补零)
		String offset = String.format("%d", Math.abs(offsetInMillis / 3600000));

		// The sign comes from the raw offset and the magnitude from whole hours, and the offset is
		// taken at the current instant, so daylight saving applies; 28800000 ms gives '+8',
		// -18000000 gives '-5', and 19800000 (5.5 h) gives '+5' because the half hour is dropped.
		offset = (offsetInMillis >= 0 ? "+" : "-") + offset;

		return offset;
	}

	/**
	 * 取得request
	 */
	public static HttpServletRequest getRequest() {

		// currentRequestAttributes throws IllegalStateException when no request is bound to the
		// thread, and the cast expects servlet request attributes.
		RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
		return ((ServletRequestAttributes) requestAttributes).getRequest();
	}

	/**
	 * 取得Response
	 */
	public static HttpServletResponse getResponse() {

		// Same thread-bound lookup as getRequest, returning the response held in those attributes.
		RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
		return ((ServletRequestAttributes) requestAttributes).getResponse();
	}

	/**
	 * 取得EAI RegSrv URL
	 */
	public static String getEAIRegSrvURL() {

		// Properties come from the static accessor rather than a passed-in instance; the URL is
		// the server URL and register path joined as-is, with no separator added.
		DWEAIProperties eaiProperties = DWEAIProperties.getProperties();

		// 取得eai所对应的server url
		String host = eaiProperties.getServerUrl();

		// 取得eai Server Path
		String url = eaiProperties.getServerRegisterServicePath();

		log.info("CROSS Server Host:" + host);
		// 返回注册的url
		return host + url;
	}
}
