/*
 * Offers to curtail one tariff's customers at a price. It keeps only the spec's id, so spec must
 * not be null, and the message carries no TariffSpecification object.
 */
package org.brirolor.common.msg;

import org.brirolor.common.Broker;
import org.brirolor.common.TariffSpecification;

/**
 * Offers the curtailment of a tariff's customers for balancing, at a price.
 */
public class BalancingOrder
{
  private Broker broker;
  private long tariffId;
  private double exerciseRatio;
  private double price;

  public BalancingOrder(Broker broker, TariffSpecification spec, double exerciseRatio, double price)
  {
    this.broker = broker;
    this.tariffId = spec.getId();
    this.exerciseRatio = exerciseRatio;
    this.price = price;
  }

  @Override
  public String toString()
  {
    return "BalancingOrder " + broker + " tariff " + tariffId + " ratio " + exerciseRatio + " at " + price;
  }
}
