package org.brirolor.common.enumerations;

/**
 * Kinds of power a customer uses or delivers.
 */
public enum PowerType
{
  CONSUMPTION, INTERRUPTIBLE_CONSUMPTION, PRODUCTION;

  /**
   * Interruptible consumption is consumption.
   */
  public PowerType getGenericType()
  {
    return this == INTERRUPTIBLE_CONSUMPTION ? CONSUMPTION : this;
  }

  public boolean isConsumption()
  {
    return getGenericType() == CONSUMPTION;
  }
}
