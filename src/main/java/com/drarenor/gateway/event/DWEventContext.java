package com.drarenor.gateway.event;

import java.util.List;

/**
 * Define the event processor, ex:publishEvent
 * 
 *
 */
public interface DWEventContext {

  /**
   * Publish the event to all of registered event listeners for further
   * processing.
   * 
   * @param event the event to be published.
   * @return the list of event handling result.
   */
  public <E extends DWEvent> List<DWEventProcessResult<E>> publishEvent(E event);

}
