/*
 * Keeps the static registry of schedule events with their order numbers and hands them, sorted by
 * order, to DWTenantScheduleController. Loading the class adds the tenant expiry notice path to
 * StandardHeaderFilter's extra URL patterns.
 */
package com.drarenor.gateway.event;

import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.gateway.filter.StandardHeaderFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Configuration;

/**
 * 定时服务事件注册管理类<br>
 * <br>
 */
@Configuration
public class DWScheduleEventConfig {

	/**
	 * 定时服务事件注册集合
	 */
	private static Map<DWScheduleEvent, Integer> eventMap;

	/**
	 * 停用定时服务入口url
	 */
	public static final String PATH_SCHEDULE_STOP = "/api/app/tenant/expired/notices";

	static {
		/* add api to skip check header flag */
		StandardHeaderFilter.addExtraUrlPatterns(new String[]{PATH_SCHEDULE_STOP});
		/* init event map */
		eventMap = new HashMap<DWScheduleEvent, Integer>();
	}

	/**
	 * 向定时服务事件注册 event，order 默认为Integer.Max
	 *
	 */
	public static void register(DWScheduleEvent event) throws Exception {
		// Integer.MAX_VALUE puts events without an explicit order last.
		register(event, Integer.MAX_VALUE);
	}

	/**
	 * 向定时服务事件注册 event
	 */
	public static void register(DWScheduleEvent event, int order) throws Exception {
		if (event == null) {
			throw new DWArgumentException("event", "event is null!");
		}
		// Registering an equal event again overwrites its order instead of adding a second entry.
		eventMap.put(event, order);
	}

	/**
	 * 返回有顺序的事件
	 */
	public static List<DWScheduleEvent> getEventList() {
		// Sorts by ascending order, so orders 3, MAX_VALUE and 1 run as 1, 3, MAX_VALUE. Ties
		// follow HashMap iteration order, which is unspecified.
		LinkedHashMap<DWScheduleEvent, Integer> mapWithOrder = eventMap.entrySet().stream()
				.sorted(Map.Entry.<DWScheduleEvent, Integer>comparingByValue())
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2, LinkedHashMap::new));
		List<DWScheduleEvent> list = new ArrayList<DWScheduleEvent>(mapWithOrder.keySet());
		return list;
	}

	/**
	 * 返回事件的顺序
	 */
	public static Integer getOrder(DWScheduleEvent event) {
		// Returns null when the event was never registered.
		return eventMap.get(event);
	}
	
}
