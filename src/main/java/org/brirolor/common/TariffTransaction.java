package org.brirolor.common;

/**
 * A customer's dealing under one of a broker's tariffs. CONSUME kWh are negative, PRODUCE
 * positive.
 */
public class TariffTransaction extends BrokerTransaction
{
  public enum Type { SIGNUP, WITHDRAW, CONSUME, PRODUCE }

  private Type txType;
  private CustomerInfo customerInfo;
  private int customerCount;
  private TariffSpecification tariffSpec;

  public TariffTransaction(Broker broker, int postedTimeslot, Type txType, TariffSpecification tariffSpec,
                           CustomerInfo customerInfo, int customerCount, double kWh, double charge)
  {
    super(broker, postedTimeslot, kWh, charge);
    this.txType = txType;
    this.tariffSpec = tariffSpec;
    this.customerInfo = customerInfo;
    this.customerCount = customerCount;
  }

  public Type getTxType()
  {
    return txType;
  }

  public Timeslot getPostedTimeslot()
  {
    return new Timeslot(postedTimeslot);
  }

  public CustomerInfo getCustomerInfo()
  {
    return customerInfo;
  }

  public int getCustomerCount()
  {
    return customerCount;
  }

  public TariffSpecification getTariffSpec()
  {
    return tariffSpec;
  }

  /**
   * The broker resolves the customer and spec that arrive from the server to its own objects.
   */
  public void resolve(CustomerInfo customerInfo, TariffSpecification tariffSpec)
  {
    this.customerInfo = customerInfo;
    this.tariffSpec = tariffSpec;
  }
}
