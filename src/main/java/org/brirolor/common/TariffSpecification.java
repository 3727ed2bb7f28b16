/*
 * Describes a tariff that a broker offers, built by the constructor plus the chaining with*
 * setters, addRate and addSupersedes. TariffRepo stores specs by getId, and BalancingOrder and
 * TariffRevoke carry only that id. Tariff.init prices with the first entry of getRates, so a spec
 * needs at least one rate before a Tariff built on it is initialised. TariffEvaluationHelper reads
 * getPeriodicPayment as a per-day amount.
 */
package org.brirolor.common;

import java.util.ArrayList;
import java.util.List;

import org.brirolor.common.enumerations.PowerType;

/**
 * A tariff as a broker offers it: its rates, payments and the tariffs it supersedes.
 */
public class TariffSpecification
{
  /**
   * Drawn from IdGenerator once, when the object is built, so the id is fixed from construction
   * on.
   */
  private long id = IdGenerator.createId();
  private Broker broker;
  private PowerType powerType;
  /**
   * Zero unless a with* setter is called.
   */
  private long minDuration = 0L;
  private double earlyWithdrawPayment = 0.0;
  private double periodicPayment = 0.0;
  private List<Rate> rates = new ArrayList<Rate>();
  private List<Long> supersedes = new ArrayList<Long>();

  public TariffSpecification(Broker broker, PowerType powerType)
  {
    this.broker = broker;
    this.powerType = powerType;
  }

  public TariffSpecification withPeriodicPayment(double periodicPayment)
  {
    this.periodicPayment = periodicPayment;
    return this;
  }

  public TariffSpecification withEarlyWithdrawPayment(double earlyWithdrawPayment)
  {
    this.earlyWithdrawPayment = earlyWithdrawPayment;
    return this;
  }

  public TariffSpecification withMinDuration(long minDuration)
  {
    this.minDuration = minDuration;
    return this;
  }

  /**
   * Rates keep the order they were added in, and the first one is the one Tariff uses.
   */
  public void addRate(Rate rate)
  {
    rates.add(rate);
  }

  /**
   * Returns the live list, so a caller's changes alter this spec.
   */
  public List<Rate> getRates()
  {
    return rates;
  }

  /**
   * Holds the ids of the superseded specs, not the objects.
   */
  public void addSupersedes(long specId)
  {
    supersedes.add(specId);
  }

  public List<Long> getSupersedes()
  {
    return supersedes;
  }

  public long getId()
  {
    return id;
  }

  public Broker getBroker()
  {
    return broker;
  }

  public PowerType getPowerType()
  {
    return powerType;
  }

  public long getMinDuration()
  {
    return minDuration;
  }

  public double getEarlyWithdrawPayment()
  {
    return earlyWithdrawPayment;
  }

  /**
   * Per day, from the broker's side.
   */
  public double getPeriodicPayment()
  {
    return periodicPayment;
  }

  @Override
  public String toString()
  {
    return "TariffSpecification " + IdGenerator.getString(id) + " (" + broker + ", " + powerType + ")";
  }
}
