package org.brirolor.common;

/**
 * A bid (positive MWh) or ask on the wholesale market for a timeslot. A null limit price is a
 * market order.
 */
public class Order
{
  private long id = IdGenerator.createId();
  private Broker broker;
  private int timeslot;
  private double mWh;
  private Double limitPrice;

  public Order(Broker broker, int timeslot, double mWh, Double limitPrice)
  {
    this.broker = broker;
    this.timeslot = timeslot;
    this.mWh = mWh;
    this.limitPrice = limitPrice;
  }

  public int getTimeslotIndex()
  {
    return timeslot;
  }

  public double getMWh()
  {
    return mWh;
  }

  public Double getLimitPrice()
  {
    return limitPrice;
  }

  @Override
  public String toString()
  {
    return "Order " + id + " ts " + timeslot + ": " + mWh + " MWh at " + limitPrice;
  }
}
