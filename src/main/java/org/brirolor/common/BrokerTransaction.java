package org.brirolor.common;

/**
 * Money and energy booked for a broker in one timeslot. Money is from the broker's side.
 */
public abstract class BrokerTransaction
{
  protected Broker broker;
  protected int postedTimeslot;
  protected double kWh;
  protected double charge;

  protected BrokerTransaction(Broker broker, int postedTimeslot, double kWh, double charge)
  {
    this.broker = broker;
    this.postedTimeslot = postedTimeslot;
    this.kWh = kWh;
    this.charge = charge;
  }

  public Broker getBroker()
  {
    return broker;
  }

  public int getPostedTimeslotIndex()
  {
    return postedTimeslot;
  }

  public double getKWh()
  {
    return kWh;
  }

  public double getCharge()
  {
    return charge;
  }
}
