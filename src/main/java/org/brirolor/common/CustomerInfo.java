package org.brirolor.common;

import org.brirolor.common.enumerations.PowerType;

/**
 * A customer model of the game: a population of members of one power type.
 */
public class CustomerInfo
{
  private String name;
  private int population;
  private PowerType powerType;

  public CustomerInfo(String name, int population, PowerType powerType)
  {
    this.name = name;
    this.population = population;
    this.powerType = powerType;
  }

  public String getName()
  {
    return name;
  }

  public int getPopulation()
  {
    return population;
  }

  public PowerType getPowerType()
  {
    return powerType;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
