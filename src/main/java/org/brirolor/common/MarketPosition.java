/*
 * Holds a broker's overall balance for one timeslot. Broker.addMarketPosition keys its map by
 * getTimeslotIndex, so a later position for the same slot replaces the earlier one.
 */
package org.brirolor.common;

/**
 * The MWh a broker holds for a timeslot.
 */
public class MarketPosition
{
  private Broker broker;
  private int timeslot;
  private double overallBalance;

  public MarketPosition(Broker broker, int timeslot, double overallBalance)
  {
    this.broker = broker;
    this.timeslot = timeslot;
    this.overallBalance = overallBalance;
  }

  public int getTimeslotIndex()
  {
    return timeslot;
  }

  public double getOverallBalance()
  {
    return overallBalance;
  }
}
