/*
 * Deprecated filter that buffers the downstream response, reshapes it with
 * StandardOutput.getStandardResult and writes the result as JSON. Content is read as UTF-8 and
 * passed on as a map for a JSON object, a list of maps for a JSON array, or the raw string
 * otherwise. A request attribute "isError" set to true makes it write the content unchanged. A
 * JSON object flagged with isDWtokenBean is first rebuilt with its result under "data" and a token
 * from TokenService.
 */
package com.drarenor.gateway.filter;

import com.drarenor.gateway.http.DWResponseWrapper;
import com.drarenor.gateway.output.StandardOutput;
import com.drarenor.gateway.token.JwtTokenBean;
import com.drarenor.gateway.token.TokenService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

@Deprecated
public class StandardResultFilter implements Filter {
	@Autowired
	private TokenService tokenService;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		DWResponseWrapper responseWrapper = new DWResponseWrapper(response);
		// The wrapper collects the downstream output so it can be transformed before anything
		// reaches the real response.
		chain.doFilter(request, responseWrapper);
		
		String content = new String(responseWrapper.getContent(), "UTF-8");
		Object isError = request.getAttribute("isError");
		
		//異常時候不需要轉換
		if(isError!=null && (boolean)isError){
			response.getOutputStream().write(content.getBytes("UTF-8"));
			return;
		}
		
		Map<String, Object> standardResult;
		if(isValidJSON(content)){
			
			if(isJSONObject(content)){
				//******special transform****
				JSONObject contentJo = new JSONObject(content);
				if(contentJo.optBoolean("isDWtokenBean", false)) {
					Map<String,Object> profile = contentJo.getJSONObject("profile").toMap();
					Object result = contentJo.get("result");
					JwtTokenBean<Object> jwtTokenBean = new JwtTokenBean<>(profile,result);
					// The token is generated from the "profile" object and the "result" value; a
					// missing or non-object profile makes getJSONObject throw.
					String token = tokenService.generateToken(jwtTokenBean);
					
					//token放到data外面
					JSONObject loginContent = new JSONObject();
					loginContent.put("data", result);
					loginContent.put("token",token);
					// Example: {"isDWtokenBean":true,"profile":{...},"result":{"id":1}} becomes
					// {"data":{"id":1},"token":"..."} before standardization.
					content = loginContent.toString();
				}
				standardResult = StandardOutput.getStandardResult(new JSONObject(content).toMap());
			}else{
				Type type = new TypeToken<List<Map<String, Object>>>() {}.getType();
				// A top-level array must hold objects to fit List<Map<String, Object>>.
				standardResult = StandardOutput.getStandardResult(new Gson().fromJson(content, type));
			}
		}else{
			standardResult = StandardOutput.getStandardResult(content);
		}
		String jsonFromMap = new com.google.gson.Gson().toJson(standardResult);
		
		HttpServletResponse httpResponse = (HttpServletResponse)response;
		long contentLength =  jsonFromMap.getBytes("UTF-8").length;;
		// The length is the UTF-8 byte count of the final JSON and is set before the body is
		// written.
		httpResponse.setContentLengthLong(contentLength);
		httpResponse.getOutputStream().write(jsonFromMap.getBytes("UTF-8"));
	}

	@Override
	public void destroy() {
	}
	
	private boolean isValidJSON(String jsonString) {
	    try {
	        new JSONObject(jsonString);
	    } catch (JSONException e) {
	        try {
	            new JSONArray(jsonString);
	        } catch (JSONException e1) {
	            return false;
	        }
	    }
	    return true;
	}
	
	private boolean isJSONObject(String jsonString) {
	    try {
	        new JSONObject(jsonString);
	    } catch (JSONException e) {
	        return false;
	    }
	    return true;
	}
}
