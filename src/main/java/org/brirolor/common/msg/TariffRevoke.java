package org.brirolor.common.msg;

import org.brirolor.common.Broker;
import org.brirolor.common.TariffSpecification;

/**
 * A broker takes one of its tariffs off the market.
 */
public class TariffRevoke
{
  private Broker broker;
  private long tariffId;

  public TariffRevoke(Broker broker, TariffSpecification spec)
  {
    this.broker = broker;
    this.tariffId = spec.getId();
  }

  public long getTariffId()
  {
    return tariffId;
  }

  @Override
  public String toString()
  {
    return "TariffRevoke " + broker + " " + tariffId;
  }
}
