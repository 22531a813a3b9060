package com.drarenor.gateway.event;

import com.drarenor.app.container.exceptions.DWArgumentException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DWInitEntryPointConfig {

  /**
   * initialization api path (post)
   */
  public static final String API_INITIALIZATION = "/api/app/initialize";

  /**
   * Shared static registry keyed by event equality. Registering the same event again replaces its
   * order.
   */
  private static Map<DWInitializationEvent, Integer> initEventMap = new HashMap<>();


  public static void register(DWInitializationEvent event) throws Exception {
    // Integer.MAX_VALUE sorts the event after any explicitly ordered one.
    DWInitEntryPointConfig.register(event, Integer.MAX_VALUE);
  }

  /**
   * Register the initialization event and its order at all of entry points.
   * 
   * @param event
   * @param order
   * @throws Exception
   */
  public static void register(DWInitializationEvent event, int order) throws Exception {
    if (event == null) {
      throw new DWArgumentException("event", "event is null!");
    }

    initEventMap.put(event, order);
  }

  /**
   * get all of initialization events orderly.
   * 
   * @return a list of order-ed initialization events, or a empty list.
   */
  public static List<DWInitializationEvent> getInitEventList() {
    // sort the map using comparator
    LinkedHashMap<DWInitializationEvent, Integer> sortedMap =
        initEventMap.entrySet().stream().sorted(Map.Entry.comparingByValue())
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2,
                LinkedHashMap::new));


    // Sorted ascending by order: orders 5, 1, MAX_VALUE come out as 1, 5, MAX_VALUE. Equal orders
    // have no defined relative order. An empty registry gives an empty list.
    return new ArrayList<DWInitializationEvent>(sortedMap.keySet());
  }

  public static Integer getOrder(DWInitializationEvent event) {
    // Returns null for an event that was never registered.
    return initEventMap.get(event);
  }
}
