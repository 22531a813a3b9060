/*
 * Keeps a static registry of initialization events, each mapped to an order number, and returns
 * them sorted by that number for DWInitializationController. Loading the class also adds the
 * initialization path to StandardHeaderFilter's extra URL patterns and creates the empty registry.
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
 * 事件入口配置类
 *
 */
@Configuration
public class DWInitEntryPointConfig {

	/**
	 * 初始化事件为了适应多事件注册，以map形式将事件/顺序关系储存
	 */
	private static Map<DWInitializationEvent, Integer> initEventMap;

	/**
	 * 初始化事件对应的调用入口
	 */
	public static final String API_INITIALIZATION = "/api/app/initialize";

	static {
		/* add api to skip check header flag,把‘/api/app/initialize’加入到了filter的bypass列表中 */
		StandardHeaderFilter.addExtraUrlPatterns(new String[]{DWInitEntryPointConfig.API_INITIALIZATION});
		/* init event map */
		initEventMap = new HashMap<DWInitializationEvent, Integer>();
	}

	/**
	 * 向Init事件注册 event，order 默认为Integer.Max
	 * 
	 * @param event
	 * @throws Exception
	 */
	public static void register(DWInitializationEvent event) throws Exception {
		// The default order of Integer.MAX_VALUE places the event after all events registered with
		// an explicit order.
		register(event, Integer.MAX_VALUE);
	}

	/**
	 * 向Init事件注册 event
	 * @param event
	 * @param order
	 * @throws Exception
	 */
	public static void register(DWInitializationEvent event, int order) throws Exception {
		if (event == null) {
			throw new DWArgumentException("event", "event is null!");
		}
		// The event is the map key, so registering an equal event again only replaces its order
		// and adds no second entry.
		initEventMap.put(event, order);
	}

	/**
	 * 返回有顺序的事件
	 * @return
	 */
	public static List<DWInitializationEvent> getInitEventList() {
		// Sorts entries by ascending order; for example, A at 5, B at the default and C at 1 give
		// C, A, B. Events sharing an order follow HashMap iteration order, which is unspecified.
		// The merge function is never reached because the keys are already unique.
		LinkedHashMap<DWInitializationEvent, Integer> mapWithOrder = initEventMap.entrySet().stream()
				.sorted(Map.Entry.<DWInitializationEvent, Integer>comparingByValue())
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2, LinkedHashMap::new));
		List<DWInitializationEvent> list = new ArrayList<DWInitializationEvent>(mapWithOrder.keySet());
		return list;
	}

	/**
	 * 返回事件的顺序
	 * @param event
	 * @return
	 */
	public static Integer getOrder(DWInitializationEvent event) {
		// Returns null for an event that was never registered.
		return initEventMap.get(event);
	}
}
