package org.brirolor.common;

/**
 * The distribution fee for the energy the broker's customers moved in a timeslot.
 */
public class DistributionTransaction extends BrokerTransaction
{
  public DistributionTransaction(Broker broker, int postedTimeslot, double kWh, double charge)
  {
    super(broker, postedTimeslot, kWh, charge);
  }
}
