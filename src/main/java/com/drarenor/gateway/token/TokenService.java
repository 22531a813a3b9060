/*
 * Issues HMAC-SHA256 JWTs and verifies them locally, or hands verification and token exchange to
 * IAM over HTTP. Local verification copies the subject's profile into DWServiceContext and stores
 * the token there; IAM calls put the returned profile into DWSecurityContext instead. The signing
 * algorithm is fixed when Spring injects the secret, so setSecret must run before any token is
 * generated or verified.
 */
package com.drarenor.gateway.token;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.service.permission.DWSecurityContext;
import com.drarenor.gateway.token.exception.DWTokenExpiredException;
import com.drarenor.gateway.token.exception.DWTokenSignatureException;
import com.drarenor.iam.DWIAMProperties;
import com.drarenor.iam.HttpRequestModel;
import com.drarenor.iam.HttpRequester;
import com.drarenor.iam.HttpResponseModel;
import com.drarenor.iam.IAMHttpRequester;
import com.drarenor.iam.ServiceModel;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * 签发与校验 token：默认模式为 HMAC 签名的 JWT(subject 为 {"profile":{...}})，IAM 模式交给 IAM 服务校验
 */
public class TokenService {
    private static Log log = LogFactory.getLog(TokenService.class);

    private static final String IAM_VERIFY_PATH = "/api/iam/token/verify";
    private static final String IAM_EXCHANGE_PATH = "/api/iam/token/exchange";

    @Autowired
    private DWIAMProperties iamProperties;

    private Algorithm algorithm;

    private long expiredSeconds;

    @Value("${serverHttpTokenSecret:}")
    public void setSecret(String secret) {
        if (secret.isEmpty()) {
            // 未配置密钥时用随机密钥，token 在重启前有效
            log.warn("serverHttpTokenSecret is not set, tokens are signed with a random secret until restart");
            // 32 random bytes match the 256-bit key size of HMAC256; the key exists only in
            // memory, so tokens issued before a restart or by another instance fail verification.
            byte[] randomSecret = new byte[32];
            new SecureRandom().nextBytes(randomSecret);
            this.algorithm = Algorithm.HMAC256(randomSecret);
        } else {
            // Instances configured with the same secret verify each other's tokens.
            this.algorithm = Algorithm.HMAC256(secret);
        }
    }

    /**
     * The default lifetime of 86400 seconds is one day.
     */
    @Value("${serverHttpTokenExpiredSeconds:86400}")
    public void setExpiredSeconds(long expiredSeconds) {
        this.expiredSeconds = expiredSeconds;
    }

    public String generateToken(JwtTokenBean<?> tokenBean) {
        long now = System.currentTimeMillis();
        // Expiry is now plus expiredSeconds in milliseconds, e.g. 86400 s gives issuedAt +
        // 86,400,000 ms; both dates come from one clock reading.
        return JWT.create()
                .withSubject(tokenBean.getSubject())
                .withIssuedAt(new Date(now))
                .withExpiresAt(new Date(now + expiredSeconds * 1000))
                .sign(algorithm);
    }

    /**
     * 校验 token，并把 token 与其中的 profile 放入服务上下文
     */
    public void verifyToken(String token) throws DWTokenSignatureException, DWTokenExpiredException {
        // A null or empty token fails as a signature error before any decoding.
        if (StringUtils.isEmpty(token)) {
            throw new DWTokenSignatureException("token is empty");
        }
        DecodedJWT jwt;
        try {
            // Checks the signature and the exp claim; TokenExpiredException extends
            // JWTVerificationException, so it must be caught first to be told apart.
            jwt = JWT.require(algorithm).build().verify(token);
        } catch (TokenExpiredException e) {
            throw new DWTokenExpiredException("token is expired", e);
        } catch (JWTVerificationException e) {
            throw new DWTokenSignatureException("token is invalid: " + e.getMessage(), e);
        }
        // When present, the subject must be JSON, or JSONObject throws; a subject without a
        // profile object adds nothing.
        JSONObject profile = jwt.getSubject() == null ? null : new JSONObject(jwt.getSubject()).optJSONObject("profile");
        if (profile != null) {
            // Merged into the existing service-context profile, so keys from the token overwrite
            // same-named keys already there.
            DWServiceContext.getContext().getProfile().putAll(profile.toMap());
        }
        // The token is stored only after verification succeeds.
        DWServiceContext.getContext().setToken(token);
    }

    /**
     * 请 IAM 校验 token，用户 profile 放入安全上下文
     */
    public void verifyIamToken(String token, boolean apiPermissionEnable) throws Exception {
        callIam(IAM_VERIFY_PATH, token, apiPermissionEnable);
    }

    /**
     * 请 IAM 校验 token 并换取集成 token(ICT)
     */
    public String verifyAndExchangeIamToken(String token, boolean apiPermissionEnable) throws Exception {
        // Returns null when IAM's reply has no token field.
        return callIam(IAM_EXCHANGE_PATH, token, apiPermissionEnable).optString("token", null);
    }

    private JSONObject callIam(String path, String token, boolean apiPermissionEnable) throws Exception {
        if (StringUtils.isEmpty(token)) {
            throw new DWTokenSignatureException("token is empty");
        }
        ServiceModel serviceModel = new ServiceModel();
        serviceModel.setToken(token);
        HttpRequestModel requestModel = IAMHttpRequester.getHttpRequestModel();
        requestModel.setUrl(iamProperties.getIamUrl() + path);
        requestModel.setRequestHeader(IAMHttpRequester.createRequestHeader(serviceModel));
        // The JSON body carries only the flag, e.g. {"apiPermissionEnable":true}.
        requestModel.setRequestBody(new JSONObject().put("apiPermissionEnable", apiPermissionEnable).toString());
        HttpResponseModel responseModel = HttpRequester.submitRequest(requestModel);

        String body = StringUtils.trimToEmpty(responseModel.getResponseBody());
        // A body not starting with { counts as an empty object, so plain-text or empty replies
        // still reach the status checks.
        JSONObject result = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
        int statusCode = responseModel.getHttpStatusCode();
        // 401 maps to token errors: expired true gives DWTokenExpiredException, anything else
        // DWTokenSignatureException, with IAM's message or a default.
        if (statusCode == 401) {
            String message = result.optString("message", "IAM refused the token");
            if (result.optBoolean("expired")) {
                throw new DWTokenExpiredException(message);
            }
            throw new DWTokenSignatureException(message);
        }
        if (statusCode != 200) {
            // Any status other than 200 and 401, e.g. 500, becomes a runtime exception carrying
            // the raw body.
            throw new DWRuntimeException("IAM token check failed, status " + statusCode + ": " + body);
        }
        JSONObject profile = result.optJSONObject("profile");
        // A success without a profile still replaces the security-context profile with an empty
        // map, so an earlier profile is not kept.
        DWSecurityContext.getSecurityContext().setProfile(profile == null ? new HashMap<>() : profile.toMap());
        return result;
    }
}
