package org.brirolor.common.msg;

/**
 * Hourly market volumes (MWh) and prices (per MWh) of the bootstrap period.
 */
public class MarketBootstrapData
{
  private double[] mwh;
  private double[] marketPrice;

  public MarketBootstrapData(double[] mwh, double[] marketPrice)
  {
    this.mwh = mwh;
    this.marketPrice = marketPrice;
  }

  public double[] getMwh()
  {
    return mwh;
  }

  public double[] getMarketPrice()
  {
    return marketPrice;
  }
}
