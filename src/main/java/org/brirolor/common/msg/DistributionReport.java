package org.brirolor.common.msg;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Sum of consumption & production
 */
@XStreamAlias("distribution-report")
public class DistributionReport
{
  /**
   * Both totals are written as attributes of the distribution-report element.
   */
  @XStreamAsAttribute
  private double totalConsumption = 0.0; // in kWh
  
  @XStreamAsAttribute
  private double totalProduction = 0.0; // in kWh
  
  /**
   * Adds consumption in kWh
   */
  public void addConsumption(double consumption)
  {
    // Amounts accumulate and are never reset.
    totalConsumption += consumption;
  }
  
  public double getTotalConsumption()
  {
    return totalConsumption;
  }
  
  /**
   * Adds production in kWh
   */
  public void addProduction(double production)
  {
    // Production accumulates separately from consumption.
    totalProduction += production;
  }
  
  public double getTotalProduction()
  {
    return totalProduction;
  }
}
