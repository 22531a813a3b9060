/*
 * Serves EAI POST requests under the "nio" profile. The /eai and /eai/callback handlers read the
 * target API and parameters from the "targetAPI" and "targetParameters" request attributes, which
 * must already be set on the request. They also take the profile from the current DWServiceContext
 * and the host version from properties, then return ServiceInvoker.eai's DeferredResult, which is
 * completed on a worker thread. /eai/syncProd instead answers on the request thread, choosing its
 * response headers and body from the "name" field of the JSON "digi-service" header.
 */
package com.drarenor.gateway.controller;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWParameters;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.eai.DWEAIProperties;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.eai.DWEAIHeaderRepository;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.async.DeferredResult;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@RestController
@Profile("nio")
public class EaiNioController {

    @Autowired
    private ServiceInvoker serviceInvoker;

    @Autowired
    private DWContainerContext containerContext;

    @Autowired
    private DWEAIHeaderRepository eaiHeaderRepository;

    @Autowired
    private DWEAIProperties properties;

    @Autowired
    Environment environment;

    /**
     * The two handlers have the same bodies and differ only in URL, so a change to one usually
     * belongs in both.
     */
    @RequestMapping(method = RequestMethod.POST, path = "/eai/callback")
    public DeferredResult<Object> callback() throws Exception{
        HttpServletRequest request = EaiInfoUtils.getRequest();
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        String digiSrvver = properties.getHostVer();
        // An absent attribute casts to null and is passed on unchanged; no check is made here.
        DWTargetAPI api = (DWTargetAPI) request.getAttribute("targetAPI");
        DWParameters invokeParameters = (DWParameters) request.getAttribute("targetParameters");

        return serviceInvoker.eai(api, digiSrvver, invokeParameters, profile);
    }

    @RequestMapping(method = RequestMethod.POST, path = "/eai")
    public DeferredResult<Object> eai() throws Exception{
        HttpServletRequest request = EaiInfoUtils.getRequest();
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        String digiSrvver = properties.getHostVer();
        DWTargetAPI api = (DWTargetAPI) request.getAttribute("targetAPI");
        DWParameters invokeParameters = (DWParameters) request.getAttribute("targetParameters");

        return serviceInvoker.eai(api, digiSrvver, invokeParameters, profile);

    }

    @RequestMapping(method = RequestMethod.POST, path = "/eai/syncProd")
    public Object syncProd() throws Exception {
        HttpServletRequest request = EaiInfoUtils.getRequest();

        String digiService = request.getHeader("digi-service");
        JSONObject digiServiceJo = new JSONObject(digiService);
        // org.json's getString throws JSONException when "name" is missing, so the switch below
        // only sees a non-null string.
        String name = digiServiceJo.getString("name");

        // Stays an empty map for "doSyncProcess" and for any unmatched name.
        Map<String, Object> result = new HashMap<>();
        HttpServletResponse response = EaiInfoUtils.getResponse();
        // Set before the switch, so every branch, including unmatched names, declares a JSON body.
        response.addHeader("Content-Type", "application/json; charset=UTF-8");
        switch(name){
            case "getProdRegInfo":
                response.addHeader("action", "reg");
                result = EaiInfoUtils.getProdRegInfo(this.environment, properties);
                break;
            case "getSrvRegInfo":
                response.addHeader("action", "reg");
                result = EaiInfoUtils.getSrvRegInfo(eaiHeaderRepository::getEaiServiceIdList, properties);
                break;
            // Sends only the "000" code header with an empty body; unmatched names get neither an
            // "action" nor a code header.
            case "doSyncProcess":
                response.addHeader("digi-srvcode", "000");
                break;
        }

        return result;
    }

}
