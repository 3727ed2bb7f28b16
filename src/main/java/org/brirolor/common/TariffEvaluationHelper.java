package org.brirolor.common;

import org.joda.time.Instant;

/**
 * Prices an hourly usage profile under a tariff.
 */
public class TariffEvaluationHelper
{
  /**
   * Readies the helper; a fixed rate needs nothing.
   */
  public void init()
  {
  }

  public double estimateCost(Tariff tariff, double[] hourlyUsage, Instant start)
  {
    return estimateCost(tariff, hourlyUsage, start, false);
  }

  /**
   * Sums the charge of each hour's kWh, and with includePeriodicCharge the periodic payment for
   * each day the profile covers.
   */
  public double estimateCost(Tariff tariff, double[] hourlyUsage, Instant start, boolean includePeriodicCharge)
  {
    double cost = 0.0;
    for (double kWh : hourlyUsage)
      cost += tariff.getUsageCharge(kWh);
    if (includePeriodicCharge)
      cost += tariff.getTariffSpecification().getPeriodicPayment() * hourlyUsage.length / 24.0;
    return cost;
  }
}
