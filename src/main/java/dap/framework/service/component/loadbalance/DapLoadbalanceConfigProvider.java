package dap.framework.service.component.loadbalance;

import com.dap.component.loadbalance.api.LoadbalanceConfigProvider;
import com.drarenor.app.eai.DWEAIProperties;

/**
 * EAI設置提供類
 */
public class DapLoadbalanceConfigProvider implements LoadbalanceConfigProvider {
    /**
     * 取得EAI Dispatcher 處理的呼叫路徑
     * 呼叫時，以該路徑為基礎進行呼叫
     * 其路徑用于傳遞參數至EAI Dispatcher Service
     * 對应bootstrap.properties 中的digiwin.eai.restful.service.path
     * @return
     */
    @Override
    public String getEaiPath() {

        //取得EAI專用的用于處理呼叫的properties資訊
        DWEAIProperties eaiProperties = DWEAIProperties.getProperties();
        //取得路徑
        String eaiPath = eaiProperties.getRestfulServicePath();
        // Returned as configured, with no fallback; getEaiDefaultBasePath supplies the fixed
        // default separately.
        return eaiPath;
    }

    /**
     * 取得EAI Dispatcher 處理的Callback路徑
     * 遠程服務呼叫發生Callback時，以該路徑為基礎進行呼叫
     * 对应bootstrap.properties 中的digiwin.eai.restful.service.callback.path
     * @return
     */
    @Override
    public String getEaiCallbackPath() {

        //取得EAI專用的用于處理呼叫的properties資訊
        DWEAIProperties eaiProperties = DWEAIProperties.getProperties();
        //取得Callback路徑
        String eaiCallbackPath = eaiProperties.getRestfulServiceCallbackPath();
        return eaiCallbackPath;
    }

    /**
     * 取得EAI處理路徑默認值
     * 以及對应的參數值
     * @return
     */
    @Override
    public String getEaiDefaultBasePath() {
        // 默認參數路徑
        String defaultBasePath = "/eai";
        // Fixed value, not read from bootstrap.properties; changing it changes the default base
        // path for every caller.
        return defaultBasePath;
    }
}
