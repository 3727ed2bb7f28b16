package org.brirolor.samplebroker;

import org.brirolor.common.msg.MarketBootstrapData;
import org.brirolor.samplebroker.interfaces.MarketManager;
import org.springframework.stereotype.Service;

/**
 * The broker's view of the wholesale market, from the market bootstrap data.
 */
@Service
public class MarketManagerService implements MarketManager {

  private double meanMarketPrice = 0.0;

  /**
   * The volume-weighted mean of the bootstrap prices, as a positive price per MWh.
   */
  public synchronized void handleMessage(MarketBootstrapData data) {
    double money = 0.0;
    double volume = 0.0;
    for (int i = 0; i < data.getMarketPrice().length; i++) {
      money -= data.getMarketPrice()[i] * data.getMwh()[i];
      volume += data.getMwh()[i];
    }
    meanMarketPrice = volume == 0 ? 0.0 : money / volume;
  }

  @Override
  public synchronized double getMeanMarketPrice() {
    return meanMarketPrice;
  }
}
