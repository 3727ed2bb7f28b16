/*
 * Keeps tariff specs keyed by id in a LinkedHashMap, so iteration follows the order of first
 * insertion. Adding a spec with a known id replaces the stored object but keeps its position. Each
 * finder copies the matching specs into a new list, so callers can change the result without
 * touching the repo.
 */
package org.brirolor.common.repo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.brirolor.common.Broker;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.enumerations.PowerType;
import org.springframework.stereotype.Service;

/**
 * The tariff specifications on the market, in the order they were added.
 */
@Service
public class TariffRepo
{
  private final Map<Long, TariffSpecification> specs = new LinkedHashMap<Long, TariffSpecification>();

  public synchronized void addSpecification(TariffSpecification spec)
  {
    specs.put(spec.getId(), spec);
  }

  public synchronized List<TariffSpecification> findTariffSpecificationsByBroker(Broker broker)
  {
    List<TariffSpecification> result = new ArrayList<TariffSpecification>();
    // Brokers match by username, not by object, so a Broker deserialised from a message matches
    // the broker's own Broker.
    for (TariffSpecification spec : specs.values())
      if (spec.getBroker().getUsername().equals(broker.getUsername()))
        result.add(spec);
    return result;
  }

  public synchronized List<TariffSpecification> findTariffSpecificationsByPowerType(PowerType powerType)
  {
    List<TariffSpecification> result = new ArrayList<TariffSpecification>();
    for (TariffSpecification spec : specs.values())
      if (spec.getPowerType() == powerType)
        result.add(spec);
    return result;
  }

  public synchronized List<TariffSpecification> findAllTariffSpecifications()
  {
    // A snapshot in insertion order, which BrokerCore.resolve scans for an id.
    return new ArrayList<TariffSpecification>(specs.values());
  }
}
