package org.brirolor.samplebroker.interfaces;

/**
 * The broker's view of the wholesale market.
 */
public interface MarketManager
{
  /**
   * The mean price paid per MWh, positive.
   */
  double getMeanMarketPrice();
}
