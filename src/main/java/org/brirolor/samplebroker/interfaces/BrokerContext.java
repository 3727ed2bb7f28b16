package org.brirolor.samplebroker.interfaces;

import org.brirolor.common.Broker;

/**
 * What the broker's framework offers its services.
 */
public interface BrokerContext
{
  Broker getBroker();

  String getBrokerUsername();

  /**
   * Sends a message to the game server.
   */
  void sendMessage(Object message);
}
