package org.brirolor.common;

/**
 * A fixed price per kWh: negative where customers pay, positive where they are paid.
 */
public class Rate
{
  private double value;
  private double maxCurtailment;

  public Rate withValue(double value)
  {
    this.value = value;
    return this;
  }

  public Rate withMaxCurtailment(double maxCurtailment)
  {
    this.maxCurtailment = maxCurtailment;
    return this;
  }

  public double getValue()
  {
    return value;
  }

  /**
   * A fixed rate's minimum is its value.
   */
  public double getMinValue()
  {
    return value;
  }

  @Override
  public String toString()
  {
    return "Rate(" + value + ")";
  }
}
