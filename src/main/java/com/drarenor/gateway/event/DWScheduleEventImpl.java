/*
 * Forwards schedule stop and start notices to the DWSys ITenantScheduleBatchService, calling
 * postStop or postStart through DWContainerContext with the caller's profile from
 * DWServiceContext. Loading the class registers a new instance in DWScheduleEventConfig with the
 * default Integer.MAX_VALUE order. Both paths rewrite the nested params map in place before the
 * call. Both report success with an empty message and carry the service result's data.
 */
package com.drarenor.gateway.event;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.DWServiceResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Configuration;

/**
 * 呼叫 DWSys 的 ITenantScheduleBatchService 服務，傳送排程停用或啟用的參數
 *
 */
@Configuration
public class DWScheduleEventImpl implements DWScheduleEvent {
	
	private static final Log log = LogFactory.getLog(DWScheduleEventImpl.class);
	private static final String CLASS_TAG = "[DWScheduleEventImpl]";

	// 註冊排程事件
	static {
		staticInitializer();
	}
	/**
	 * Register this schedule event with the default order.
	 */
	private static void staticInitializer() {
		try {
			// A registration failure is wrapped in DWRuntimeException, and an exception escaping a
			// static initializer makes class initialization fail.
			DWScheduleEventConfig.register(new DWScheduleEventImpl());
		} catch (Exception e) {
			throw new DWRuntimeException(
					CLASS_TAG + " register init event failed. check logs for details!", e);
		}
	}
	

  @Override
  public DWScheduleEventResult doInvoke(DWDefaultParameters params) throws Exception {
	  return this.invokeScheduleStop(params);
  }
  
  @Override
  public DWScheduleEventResult doInvokeForActive(DWDefaultParameters params) throws Exception {
	  return this.invokeScheduleStart(params);
  }
  
  
  private DWScheduleEventResult invokeScheduleStop(DWDefaultParameters params) throws Exception {
	  String resultMsg = "";
	  log.debug(CLASS_TAG + " start");
	  Map<String, Object> profile = DWServiceContext.getContext().getProfile();

	  // 從 invoke 服務所帶入線來的參數抽取 tenantSid 後再轉為符合服務的正確格式 (tenantSid 清單)
	  String key_tenant_sid = "tenantSid";
	  String key_params = "params";

	  List<Long> tenantSids = new ArrayList<Long>();
	  @SuppressWarnings("unchecked")
	  Map<String, Object> paramMap = (Map<String, Object>) params.getPararmeters().get(key_params);
	  Object tenantSidObject = paramMap.get(key_tenant_sid);
	  
	  Long tenantSid;
	  // A Double is truncated (12345.0 gives 12345). Any other value is parsed from its text, and
	  // a null value becomes 0 through the "0" default.
	  if(tenantSidObject instanceof Double) {
		  tenantSid = ((Double)tenantSidObject).longValue();// tenantSid double to long
	  }else {
		  tenantSid = Long.parseLong(ObjectUtils.toString(tenantSidObject, "0"));
	  }

	  tenantSids.add(tenantSid);
	  // The single sid replaces the original value as a one-element list, e.g. 12345.0 becomes
	  // [12345], which is the form passed on to postStop.
	  paramMap.put(key_tenant_sid, tenantSids);
	  params.getPararmeters().put(key_params, paramMap);

	  DWServiceResult reportObject = (DWServiceResult) DWContainerContext.getInstance().invoke("DWSys",
			  "ITenantScheduleBatchService", "postStop", params, profile);

	  log.debug(CLASS_TAG + " end");
      Object data = reportObject.getData();

      return new DWScheduleEventResult(this, true, resultMsg, data);
  }
  
  /**
   * Follows the same rule as the stop path: a Double is truncated, other values are parsed from
   * text, and null maps to 0. Non-numeric text throws NumberFormatException.
   */
  private Long convertTenantSidToLong(Object tenantSid) {
      Long longTypeTenantSid;
      if(tenantSid instanceof Double) {
    	  longTypeTenantSid = ((Double)tenantSid).longValue();// tenantSid double to long
      }else {
    	  longTypeTenantSid = Long.parseLong(ObjectUtils.toString(tenantSid, "0"));
      }
      
      return longTypeTenantSid;
  }
  
  private DWScheduleEventResult invokeScheduleStart(DWDefaultParameters params) throws Exception {
	String resultMsg = "";

    log.debug(CLASS_TAG + " start");

    // 找出 tenantId
    try {
      @SuppressWarnings("unchecked")
      Map<String, Object> paramMap = (Map<String, Object>) params.getPararmeters().get("params");
      List<Map<String, Object>> tenants = (List<Map<String, Object>>) paramMap.get("tenants");

      // Normalised sids of tenants, in the same order as tenants, so an index found here also
      // indexes tenants.
      List<Long> tenantsTenantSidListForTenantIdIndexUsage = tenants.stream()
      		.map(tenant->convertTenantSidToLong(tenant.get("tenantSid")))
      		.collect(Collectors.toList());
      

      // 取得 tenantSid 的清單
      List<Long> longTypeTenantSidList = ((List<Object>) paramMap.get("tenantSid")).stream()
      		.map(sid->convertTenantSidToLong(sid))
      		.collect(Collectors.toList());

      // 透過此清單訊訪 tenants，找到了就放入 tenantId 的清單中
      List<Object> tenantIdList = new ArrayList<Object>();
      for (int i=0;i<longTypeTenantSidList.size();i++) {
    	  // indexOf takes the first matching tenant, and a sid with no match adds null, so
    	  // tenantIdList stays aligned with the tenantSid list. For example, tenants [{tenantSid:
    	  // 7, tenantId: "a"}] with tenantSid [7, 9] gives ["a", null].
    	  int mappingIndex = tenantsTenantSidListForTenantIdIndexUsage.indexOf(longTypeTenantSidList.get(i));
    	  tenantIdList.add(mappingIndex==-1?null:tenants.get(mappingIndex).get("tenantId"));
      }
      paramMap.put("tenantIdList", tenantIdList);
    } catch(Exception e) {
      // Any failure in the mapping is only logged, so postStart is still called, without
      // tenantIdList if the put was not reached.
      log.error("invokeScheduleStart exception occured! can not handle tenantId mapping list before re-start schedule!", e);
    }
    

    Map<String, Object> profile = DWServiceContext.getContext().getProfile();
    DWServiceResult reportObject =
        (DWServiceResult) DWContainerContext.getInstance().invoke("DWSys", "ITenantScheduleBatchService", "postStart",
            params, profile);

    log.debug(CLASS_TAG + " end");
    Object data = reportObject.getData();

    // Success is true whenever invoke returns, and the service result's data is passed through
    // unchanged.
    return new DWScheduleEventResult(this, true, resultMsg, data);
  }
  
}
