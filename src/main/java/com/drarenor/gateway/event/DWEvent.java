package com.drarenor.gateway.event;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

public abstract class DWEvent extends EventObject {

  protected Map<String, Object> parameters;


  public DWEvent(Object source, Map<String, Object> parameters) {
    super(source);

    // A null map becomes an immutable empty map, so get returns null and getOrDefault returns the
    // default. A non-null map is kept as given.
    if (parameters == null) {
      this.parameters = Collections.emptyMap();
    } else {
      this.parameters = parameters;
    }
  }

  /**
   * Get the parameter value from this event's source by key.
   * 
   * @param key the key of the parameter to get.
   * @return the parameter value with key.
   */
  public Object get(Object key) {
    return this.parameters.get(key);
  }

  public Object getOrDefault(Object key, Object defaultValue) {
    return this.parameters.getOrDefault(key, defaultValue);
  }

}
