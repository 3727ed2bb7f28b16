/*
 * Holds the game's customers in the order they were added. BrokerCore.resolve looks them up here
 * to swap a transaction's customer for the broker's own object.
 */
package org.brirolor.common.repo;

import java.util.ArrayList;
import java.util.List;

import org.brirolor.common.CustomerInfo;
import org.brirolor.common.enumerations.PowerType;
import org.springframework.stereotype.Service;

/**
 * The customers of the game, one object each.
 */
@Service
public class CustomerRepo
{
  private final List<CustomerInfo> customers = new ArrayList<CustomerInfo>();

  public synchronized void add(CustomerInfo customer)
  {
    customers.add(customer);
  }

  /**
   * Returns null for an unknown customer.
   */
  public synchronized CustomerInfo findByNameAndPowerType(String name, PowerType powerType)
  {
    // Linear scan that needs both name and power type to match. If there are duplicates, the first
    // one added wins.
    for (CustomerInfo customer : customers)
      if (customer.getName().equals(name) && customer.getPowerType() == powerType)
        return customer;
    return null;
  }
}
