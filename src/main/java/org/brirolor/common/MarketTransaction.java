package org.brirolor.common;

/**
 * Energy bought (positive MWh, negative price per MWh) or sold on the wholesale market for a
 * timeslot.
 */
public class MarketTransaction
{
  private Broker broker;
  private int timeslot;
  private double mWh;
  private double price;

  public MarketTransaction(Broker broker, int timeslot, double mWh, double price)
  {
    this.broker = broker;
    this.timeslot = timeslot;
    this.mWh = mWh;
    this.price = price;
  }

  public int getTimeslotIndex()
  {
    return timeslot;
  }

  public double getMWh()
  {
    return mWh;
  }

  public double getPrice()
  {
    return price;
  }

  @Override
  public String toString()
  {
    return "MarketTransaction " + broker + " ts " + timeslot + ": " + mWh + " MWh at " + price;
  }
}
