/*
 * Authenticates each request in two stages: an app token first, then the user token unless the
 * target method allows anonymous access. The app token in "digi-middleware-auth-app" is verified
 * as an HMAC256 JWT and its "id" claim stored as the "digi-middleware-appid" request header. Inner
 * invocations take their profile from the request; other calls verify the token according to
 * tokenMode, with "IAM" using DWSecurityContext to skip repeat checks on a trusted chain. Expired
 * or badly signed tokens give 401, other failures 400, written as JSON without calling the chain.
 */
package com.drarenor.gateway.filter;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.merge.DWSourceAppAwareUtils;
import com.drarenor.app.merge.processor.DWSourceAppSwitchProcessor;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.filter.util.TokenUtils;
import com.drarenor.gateway.output.StandardExceptionOutput;
import com.drarenor.gateway.service.permission.DWSecurityContext;
import com.drarenor.gateway.service.permission.config.DWServicePermissionConfig;
import com.drarenor.gateway.service.permission.util.DWAPIPermissionUtil;
import com.drarenor.gateway.token.TokenService;
import com.drarenor.gateway.token.exception.DWTokenExpiredException;
import com.drarenor.gateway.token.exception.DWTokenSignatureException;
import com.drarenor.http.client.utils.DWPathPatternHelper;
import com.drarenor.iam.DWIAMProperties;
import com.google.gson.Gson;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;

public class TokenFilter extends AuthenticationFilter{
	
	@Autowired
	private TokenService tokenService;

	@Autowired
	@Qualifier("dw-service-permission-config")
	DWServicePermissionConfig servicePermissionConfig;

	@Autowired
	@Qualifier("dw-api-permission-util")
	public DWAPIPermissionUtil dwapiPermissionUtil;

	@Autowired
	DWIAMProperties properties;

	private DWSourceAppSwitchProcessor switchContextAppIdProcessor = new DWSourceAppSwitchProcessor();

	/**
	 * "?" is also the default of the serverHttpTokenmode property; any value other than "IAM"
	 * takes the default verifyToken path.
	 */
	private String tokenMode = "?";

	@Value("${serverHttpTokenmode:?}")
	public void setTokenMode(String tokenMode) {
		this.tokenMode = tokenMode;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
				
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		// Check token
		boolean isDWMethodAllowAnonymous = (boolean) httpRequest.getAttribute("isDWMethodAllowAnonymous");

		Object targetAPI = httpRequest.getAttribute("targetAPI");

		// Passed to switchContextAppIdProcessor with each verification step. A DWTargetAPI target
		// yields the app id of its module name; any other target falls back to the current app id.
		Supplier<String> appIdSupplier = () -> {
			if (targetAPI instanceof DWTargetAPI) {
				// 通过 appName 来获取 appId
				return DWSourceAppAwareUtils.getSourceAppId(((DWTargetAPI) targetAPI).getHeader().getModuleName());
			} else {
				return DWSourceAppAwareUtils.getCurrentAppId();
			}

		};

		try {
			// App auth is checked even for anonymous methods; a missing, unverifiable or rejected
			// app token ends the request with 400.
			processAppToken(httpRequest, isDWMethodAllowAnonymous);
		} catch (Exception e) {
			HttpStatus httpStatus = HttpStatus.BAD_REQUEST;
			Map<String,Object> standardErrorResult = StandardExceptionOutput.getStandardErrorResult(httpStatus, e);
			generateErroResponse(httpResponse,standardErrorResult, httpStatus);
			return;
		}
		
		// token may be null or empty here; it is handed as is to the verification calls or the
		// context.
		String token = TokenUtils.getToken(httpRequest);

		if (!isDWMethodAllowAnonymous) {
			try {
				if(DWInnerInvocationUtils.isInnerInvocation(httpRequest)){
					//以內呼形式進來，直接使用profile即可
					Map<String, Object> innerInvProfile = DWInnerInvocationUtils.parseInnerInvocationProfile(httpRequest);
					
					DWServiceContext.getContext().setProfile(innerInvProfile);
					DWServiceContext.getContext().setToken(token);
				}else {
					switch (tokenMode) {
						case "IAM":
							/*
							 * 1.判斷是否開啟鏈路驗證。
							 * 2.若鏈路驗證有開啟，再判定鏈路是否有校驗，有校驗過則不再校驗。
							 * */
							DWSecurityContext securityContext = DWSecurityContext.getSecurityContext();
							boolean openTrustChain = this.servicePermissionConfig.isOpenTrustChain();
							boolean tokenVerified = securityContext.isTokenVerified();

							// Equivalent to !openTrustChain || !tokenVerified: verify when the
							// trust chain is off, or when it is on but not yet verified.
							if(!openTrustChain || (openTrustChain && !tokenVerified)){
								final String finalToken = token;
								String integrationToken = null;
								try {
									// The security context is suspended around verification and
									// resumed in finally, so it is resumed even when verification
									// throws.
									securityContext.suspend();
									integrationToken = (String) switchContextAppIdProcessor.process(appIdSupplier, () -> {
										String exchangedToken = null;
										// Whether permissions are checked depends on the target
										// method; this cast requires targetAPI to be a
										// DWTargetAPI.
										final boolean apiPermissionEnable =
												dwapiPermissionUtil.shouldCheckPermission(((DWTargetAPI) targetAPI).getMethod().getMethod());
										// With exchange enabled, the verified IAM token is swapped
										// for an integration token; otherwise it is only verified
										// and the lambda returns null.
										if (properties.isExchangeIntegrationToken()) {
											exchangedToken = tokenService.verifyAndExchangeIamToken(finalToken,apiPermissionEnable);
										}else {
											tokenService.verifyIamToken(finalToken,apiPermissionEnable);
										}
										return exchangedToken;
									});
								}finally {
									securityContext.resume();
								}

								if(securityContext.getProfile() != null) {
									// Profile entries from the security context are merged into
									// the service context profile rather than replacing it.
									DWServiceContext.getContext().getProfile().putAll(securityContext.getProfile());
								}
								// 如果有換獲取到 ICT 則寫入，否則寫入 IAM TOKEN
								DWServiceContext.getContext().setToken(integrationToken == null ? finalToken : integrationToken);
								// 標記 token 已校驗
								securityContext.setTokenVerified();

								// 將 ServiceContext 當前的 profile 設置到 securityContext
								DWServiceContext clonedServiceContext = DWServiceContext.getContext().deepClone();
								Map<String, Object> profile = clonedServiceContext.getProfile();
								securityContext.setProfile(profile);
							} else {
								// 鏈路已校驗，直接沿用 securityContext 的 profile
								DWServiceContext.getContext().setToken(token);
								// A new HashMap copy is set so additions to this request's profile
								// don't change the map held by the security context.
								DWServiceContext.getContext().setProfile(new HashMap<>(securityContext.getProfile()));
							}
							break;
						default:
							final String finalToken = token;
							switchContextAppIdProcessor.process(appIdSupplier, () -> {
								// The default mode only verifies; it does not set the service
								// context's token or profile here.
								tokenService.verifyToken(finalToken);
								return null;
							});
							break;
					}
				}
			}catch(DWTokenSignatureException | DWTokenExpiredException e){
				HttpStatus httpStatus = HttpStatus.UNAUTHORIZED;
				Map<String,Object> standardErrorResult = StandardExceptionOutput.getStandardErrorResult(httpStatus, e);
				generateErroResponse(httpResponse,standardErrorResult, httpStatus);
				return;
			} catch (Exception e) {
				HttpStatus httpStatus = HttpStatus.BAD_REQUEST;
				Map<String,Object> standardErrorResult = StandardExceptionOutput.getStandardErrorResult(httpStatus, e);
				generateErroResponse(httpResponse,standardErrorResult, httpStatus);
				return;
			}
		}
		chain.doFilter(request, response);

	}
	
	@Override
	public void destroy() {
	}

	/**
	 * Returns true when app auth may be skipped. That holds when app auth is disabled, when the
	 * method is anonymous and anonymous exclusion is on, when the target is "eai-callback@" and
	 * that exclusion is on, or when the lookup path matches an exclude pattern. The path is
	 * targetServiceId without its "type@" prefix, or the request URI when none is set; e.g.
	 * "eai-callback@/order/get" gives type "eai-callback" and path "/order/get".
	 */
	private boolean isAppAuthExcludeURI(HttpServletRequest httpRequest,boolean isDWMethodAllowAnonymous) {
		if(!properties.isAppAuthEnabled()) {
			return true; //not enable app auth
		}
		if(properties.isAppAuthExcludeAnonymousApi() && isDWMethodAllowAnonymous) {
			return true;
		}
		
		String type = null;
		String targetServiceId = (String)httpRequest.getAttribute("targetServiceId");
		String lookupPath = null;
		if (targetServiceId == null) {
			lookupPath = httpRequest.getRequestURI();
		} else {
			if (targetServiceId.contains("@")) {
				type = targetServiceId.substring(0, targetServiceId.indexOf("@"));
				if ("eai-callback".equalsIgnoreCase(type) && properties.isAppAuthExcludeEAICallback()) {
					return true;
				}
				targetServiceId = targetServiceId.substring(type.length() + 1);
			}
			lookupPath = targetServiceId;
		}
		
		for (String pattern : properties.getAppAuthExcludeURIs()) {
			if (DWPathPatternHelper.getMatchingPattern(pattern, lookupPath) != null) {
				return true;
			}
		}
		
		return false;
	}
	
	private void processAppToken(HttpServletRequest httpRequest,boolean isDWMethodAllowAnonymous) {
		String apptoken = httpRequest.getHeader("digi-middleware-auth-app");
		if(apptoken == null || apptoken.isEmpty()) {
			if(!this.isAppAuthExcludeURI(httpRequest,isDWMethodAllowAnonymous)) {
				throw new DWRuntimeException("app auth info is null or empty!");
			}
			return;
		}
		// verify throws on a bad signature or a failed claim check, and doFilter reports that as
		// 400.
		DecodedJWT jwt = JWT.require(Algorithm.HMAC256(properties.getAppAuthSecret())).build().verify(apptoken);
		String appid = jwt.getClaim("id").asString();
		DWServiceContext.getContext().getRequestHeader().put("digi-middleware-appid",appid);
	}

	/**
	 * getBytes() without a charset uses the platform default encoding, and the Content-Type header
	 * names no charset.
	 */
	private void generateErroResponse(HttpServletResponse response, Map<String, Object> errorResult,
			HttpStatus httpStatus) throws IOException {
		Gson gson = new Gson();
		String jsonFromMap = gson.toJson(errorResult);
		response.setHeader("Content-Type", "application/json");
		response.setStatus(httpStatus.value());
		response.getOutputStream().write(jsonFromMap.getBytes());
	}
}
