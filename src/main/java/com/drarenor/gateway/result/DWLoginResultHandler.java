/*
 * Turns login results into a token response. A DWTokenBean is used directly, and a DWLoginResult
 * is converted into one from its profile and result; any other value goes on down the chain. A
 * token is generated from a subject holding the profile, then returned with the data inside the
 * standard result wrapper as a JSON string.
 */
package com.drarenor.gateway.result;

import com.drarenor.app.service.DWLoginResult;
import com.drarenor.app.service.DWTokenBean;
import com.drarenor.gateway.token.JwtTokenBean;
import com.drarenor.gateway.token.TokenService;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 当結果為DWLoginResult或DWTokenBean將回傳TokenBean內容
 * */
public class DWLoginResultHandler extends DWResultHandler {
    /**
     * Plain Gson rather than the provider instance used by the default handler, so its
     * serialization settings can differ.
     */
    private Gson _gson = new Gson();
    @Autowired
    private TokenService tokenService;

    @Override
    public Object process(Object result) throws Exception {
        DWTokenBean<?> tokenBean = null;

        if (result instanceof DWTokenBean) {
            tokenBean = (DWTokenBean) result;
        } else if (result instanceof DWLoginResult) {
            DWLoginResult<Object> loginResult = (DWLoginResult<Object>) result;
            tokenBean = new DWTokenBean<Object>(loginResult.getProfile(), loginResult.getResult());
        } else {
            return super.process(result);
        }

        return convertToJSONString(tokenBean);
    }

    private String convertToJSONString(DWTokenBean<?> tokenBean) {
        Map<String, Object> profile = tokenBean.getProfile();
        Object result = tokenBean.getResult();

        JwtTokenBean<Object> jwtTokenBean = new JwtTokenBean<>(profile, result);
        JSONObject subject = new JSONObject();
        subject.put("profile", new JSONObject(profile));
        jwtTokenBean.setSubject(subject.toString());
        String token = tokenService.generateToken(jwtTokenBean);

        Map<String, Object> loginContent = new HashMap<>();
        loginContent.put("data", result);
        loginContent.put("token", token);

        // Wrapped whatever the context's standard-result flag says, so the response field always
        // has the form {"data": ..., "token": ...}.
        Object standardResult = DWServiceStandardResult.create(loginContent);
        String jsonString = this._gson.toJson(standardResult);
        return jsonString;
    }
}
