package com.drarenor.gateway.event;

import com.drarenor.app.container.exceptions.DWArgumentException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 
 * Register data source update events in here
 *
 */
public class DWDataSourceEventConfig {

  /**
   * data source update api path (post)
   */
  public static final String PATH_DATASOURCE_UPDATE = "/api/app/tenant/datasource/notices";

  /**
   * One static map for the whole process, with no synchronization. Each event instance is a key,
   * so it appears at most once.
   */
  private static Map<DWDataSourceEvent, Integer> eventMap = new HashMap<>();

  public static void register(DWDataSourceEvent event) throws Exception {
    // The default order puts the event after every event registered with an explicit order.
    DWDataSourceEventConfig.register(event, Integer.MAX_VALUE);
  }

  /**
   * 註冊資料源事件
   * 
   * @param event
   * @param order
   * @throws Exception
   */
  public static void register(DWDataSourceEvent event, int order) throws Exception {
    if (event == null) {
      throw new DWArgumentException("event", "event is null!");
    }

    // Registering the same event again replaces its order and does not add a second entry.
    eventMap.put(event, order);
  }

  /**
   * 取得所有的資料源事件
   * 
   * @return a list of order-ed data source events, or a empty list.
   */
  public static List<DWDataSourceEvent> getEventList() {
    // Ascending by order. Events with equal orders have no defined relative sequence.
    LinkedHashMap<DWDataSourceEvent, Integer> sortedMap = eventMap.entrySet()
        .stream().sorted(Map.Entry.comparingByValue())
        .collect(Collectors.toMap(Map.Entry::getKey,
            Map.Entry::getValue, (e1, e2) -> e2, LinkedHashMap::new));

    return new ArrayList<DWDataSourceEvent>(sortedMap.keySet());
  }

  public static Integer getOrder(DWDataSourceEvent dataSourceEvent) {
    // Null for an unregistered or null event.
    return eventMap.get(dataSourceEvent);
  }
}
