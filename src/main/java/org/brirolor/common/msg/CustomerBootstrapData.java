package org.brirolor.common.msg;

import org.brirolor.common.CustomerInfo;

/**
 * A customer's hourly net usage over the bootstrap period in kWh of the whole population:
 * positive for consumption, negative for production.
 */
public class CustomerBootstrapData
{
  private CustomerInfo customer;
  private double[] netUsage;

  public CustomerBootstrapData(CustomerInfo customer, double[] netUsage)
  {
    this.customer = customer;
    this.netUsage = netUsage;
  }

  public CustomerInfo getCustomer()
  {
    return customer;
  }

  public double[] getNetUsage()
  {
    return netUsage;
  }
}
