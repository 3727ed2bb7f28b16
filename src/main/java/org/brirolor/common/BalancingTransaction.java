package org.brirolor.common;

/**
 * The broker's imbalance in a timeslot: kWh positive for surplus, negative for shortage.
 */
public class BalancingTransaction extends BrokerTransaction
{
  public BalancingTransaction(Broker broker, int postedTimeslot, double kWh, double charge)
  {
    super(broker, postedTimeslot, kWh, charge);
  }
}
