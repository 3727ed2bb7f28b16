package org.brirolor.common;

/**
 * A tariff priced from its specification.
 */
public class Tariff
{
  private TariffSpecification tariffSpecification;
  private Rate rate;

  public Tariff(TariffSpecification tariffSpecification)
  {
    this.tariffSpecification = tariffSpecification;
  }

  /**
   * Readies the tariff for pricing: its rate is the specification's first.
   */
  public void init()
  {
    rate = tariffSpecification.getRates().get(0);
  }

  public TariffSpecification getTariffSpecification()
  {
    return tariffSpecification;
  }

  /**
   * What the given kWh cost under the rate; needs init().
   */
  public double getUsageCharge(double kWh)
  {
    return rate.getValue() * kWh;
  }
}
