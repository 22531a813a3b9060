/*
 * Startup hook that, when frUrl is set, sends one request with an empty body to frUrl followed by
 * the configured path suffix, and returns the response body as the result message. With frUrl
 * unset or empty, no request is made and the message stays empty. Either way the result reports
 * success; exceptions from the request propagate to the caller.
 */
package com.drarenor.gateway.event;

import com.drarenor.iam.HttpRequestModel;
import com.drarenor.iam.HttpRequester;
import com.drarenor.iam.HttpResponseModel;
import com.drarenor.iam.IAMHttpRequester;
import com.drarenor.iam.ServiceModel;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * 启动时调用一次看板用户信息同步接口进行初始化（未配置frUrl时跳过）
 */
@Configuration
public class KanbanUserInfoSyncInit implements DWInitializationEvent {
    @Value("${frUrl:}")
    private String frUrl;
    private String frUrlKanbanUserInfoSyncInit;

    public KanbanUserInfoSyncInit() {
    }

    public void setFrUrl(String frUrl) {
        this.frUrl = frUrl;
    }

    @Value("${frUrlKanbanUserInfoSyncInit:}")
    public void setFrUrlKanbanUserInfoSyncInit(String frUrlKanbanUserInfoSyncInit){
        this.frUrlKanbanUserInfoSyncInit = frUrlKanbanUserInfoSyncInit;
    }

    @Override
    public DWInitEventResult onInitialize(DWInitEventParameters params) throws Exception {
        String resultMsg = "";
        if(frUrl != null && !frUrl.isEmpty()){
            // Plain concatenation with no separator, so the suffix must carry its own leading
            // slash; for example, base "/api" plus "/sync" gives "/api/sync".
            String url = frUrl + this.frUrlKanbanUserInfoSyncInit;
            ServiceModel serviceModel = new ServiceModel();
            Map<String, String> requestHeader = IAMHttpRequester.createRequestHeader(serviceModel);
            HttpRequestModel requestModel = IAMHttpRequester.getHttpRequestModel();
            requestModel.setUrl(url);
            requestModel.setRequestHeader(requestHeader);
            requestModel.setRequestBody("");
            HttpResponseModel responseModel = HttpRequester.submitRequest(requestModel);
            resultMsg = responseModel.getResponseBody();
        }
            return new DWInitEventResult(this, true, resultMsg, null);
    }
}
