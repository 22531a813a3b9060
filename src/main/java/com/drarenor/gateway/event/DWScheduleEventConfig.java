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
 * Register schedule events behavior in here: postStop or postStart
 *
 */
public class DWScheduleEventConfig {

  /**
   * schedule stop api path (post)
   */
  public static final String PATH_SCHEDULE_STOP = "/api/app/tenant/expired/notices";
  /**
   * schedule start api path (post)
   */
  public static final String PATH_SCHEDULE_START = "/api/app/tenant/renew/notices";

  /**
   * Shared static registry keyed by event equality. Registering an event again replaces its order.
   */
  private static Map<DWScheduleEvent, Integer> eventMap = new HashMap<>();

  public static void register(DWScheduleEvent event) throws Exception {
    // Integer.MAX_VALUE sorts this event after any explicitly ordered one.
    DWScheduleEventConfig.register(event, Integer.MAX_VALUE);
  }
  
  /**
   * 註冊排程事件
   * 
   * @param event
   * @param order
   * @throws Exception
   */
  public static void register(DWScheduleEvent event, int order) throws Exception {
    if (event == null) {
      throw new DWArgumentException("event", "event is null!");
    }
    
    eventMap.put(event, order);
  }
  
  /**
   * 取得所有的排程事件
   * 
   * @return a list of order-ed schedule events, or a empty list.
   */
  public static List<DWScheduleEvent> getEventList() {
    // sort the map using comparator
    LinkedHashMap<DWScheduleEvent, Integer> sortedMap = eventMap.entrySet()
        .stream().sorted(Map.Entry.comparingByValue())
        .collect(Collectors.toMap(Map.Entry::getKey,
            Map.Entry::getValue, (e1, e2) -> e2, LinkedHashMap::new));


    // Sorted ascending by order: orders 3, MAX_VALUE, 0 come out as 0, 3, MAX_VALUE. Equal orders
    // have no defined relative order. An empty registry yields an empty list.
    return new ArrayList<DWScheduleEvent>(sortedMap.keySet());
  }
  
  public static Integer getOrder(DWScheduleEvent scheduleEvent) {
    // Returns null for an event that was never registered.
    return eventMap.get(scheduleEvent);
  }
}
