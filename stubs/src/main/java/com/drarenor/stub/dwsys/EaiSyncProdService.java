/*
 * Stand-in module DWSys (stubs/): the application's syncProd service (doSrvProcess / doSrvTest), named in
 * dw-eai.properties; answers which of the EAI service ids the ESP asks about this gateway hosts.
 */
package com.drarenor.stub.dwsys;

import com.drarenor.app.eai.DigiSrvcode;
import com.drarenor.app.service.eai.DWEAIHeaderRepository;
import com.drarenor.gateway.service.eai.IEAISyncProdService;
import com.drarenor.gateway.service.eai.SyncProdServiceVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EaiSyncProdService implements IEAISyncProdService {

    private final DWEAIHeaderRepository eaiHeaderRepository;

    public EaiSyncProdService(DWEAIHeaderRepository eaiHeaderRepository) {
        this.eaiHeaderRepository = eaiHeaderRepository;
    }

    /**
     * 报文的 srvname 清单分为本网关提供的(hosted)与没有的(missing)；有没提供的服务时 digi-srvcode 为 100
     */
    @Override
    public SyncProdServiceVo execute(SyncProdServiceVo request) {
        List<String> hosted = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (Object name : (List<?>) request.getBody().getOrDefault("srvname", List.of())) {
            (eaiHeaderRepository.getEaiServiceIdList().contains(name) ? hosted : missing).add(String.valueOf(name));
        }
        Map<String, Object> body = new HashMap<>();
        body.put("hosted", hosted);
        body.put("missing", missing);
        SyncProdServiceVo answer = new SyncProdServiceVo(body, new HashMap<>());
        answer.setDigiSrvCode((missing.isEmpty() ? DigiSrvcode.success : DigiSrvcode.failure).value());
        return answer;
    }
}
