package org.brirolor.samplebroker.interfaces;

/**
 * A service that is readied once the broker has logged in.
 */
public interface Initializable
{
  void initialize(BrokerContext broker);
}
