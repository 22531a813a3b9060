package com.drarenor.gateway.event;

import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * The event context of the gateway: the listeners of an event are the beans of the Spring context
 * that implement DWEventListener for its type; as a single-application gateway, every listener
 * belongs to the gateway's own group.
 *
 */
public class DWSpringEventContext extends DWAbstractEventContext implements ApplicationContextAware {

  private ApplicationContext applicationContext;

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) {
    // Must be set before publishEvent. The listener lookup uses this field directly.
    this.applicationContext = applicationContext;
  }

  @Override
  protected <E extends DWEvent> List<DWEventListener<E>> getEventListeners(E event) {
    return this.getEventListeners(this.applicationContext, event);
  }

  @Override
  protected <E extends DWEvent> String locateEventListener(DWEventListener<E> listener) {
    // The key is the source app id taken from where the listener's class was loaded. It is matched
    // against the event's "appId" list.
    return this.parseSimplifiedEventListener(listener);
  }
}
