/*
 * Records this broker's PRODUCE tariff transactions in kWh and keeps four views of the same data:
 * per timeslot and customer, a total per timeslot, per customer as a list in arrival order, and
 * per customer and timeslot. initialize creates the maps, so it must run before reset,
 * addProduction or handleMessage. handleMessage keeps only this broker's transactions and feeds
 * addProduction. getTotalProduction reads the per-timeslot total back in MWh.
 */
package org.brirolor.maxon15;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.TariffTransaction;
import org.brirolor.common.Timeslot;
import org.brirolor.common.repo.CustomerRepo;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.samplebroker.interfaces.Activatable;
import org.brirolor.samplebroker.interfaces.BrokerContext;
import org.brirolor.samplebroker.interfaces.Initializable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Collects this broker's production per timeslot and customer from tariff transactions.
 */
@Service
public class ProductionManager implements Initializable, Activatable {
  
  /** Logging **/
  protected static Logger log = Logger.getLogger(ProductionManager.class);
  
  /** Customer repo Spring injected */
  @Autowired
  private CustomerRepo customerRepo;
  
  /** Timeslot repo, Spring injected */
  @Autowired
  private TimeslotRepo timeslotRepo;
  
  /**
   * [TS] [Customer] [KWh]
   */
  protected Map<Integer, Map<CustomerInfo,Double>> productionDataByTsAndCustomer;
  protected Map<Integer, Double> productionDataByTsTotal;
  protected Map<CustomerInfo,LinkedList<Double>> productionDataByCustomer;
  protected Map<CustomerInfo,Map<Integer, Double>> productionDataByCustomerAndTs;
  /**
   * Posted timeslot of the latest transaction from this broker, whatever its type.
   */
  private Timeslot ttxTS;
  private BrokerContext brokerContext;
  

  @Override
  public void initialize(BrokerContext brokerContext) {
    productionDataByTsAndCustomer = new HashMap<Integer,  Map<CustomerInfo,Double>>();
    productionDataByTsTotal = new HashMap<Integer, Double>();
    productionDataByCustomer = new HashMap<CustomerInfo, LinkedList<Double>>();
    productionDataByCustomerAndTs = new HashMap<CustomerInfo, Map<Integer, Double>>();
    this.brokerContext = brokerContext;
  }
  
  @Override
  public void activate(int timeslotIndex) {
  }
  
  public void reset() {
    productionDataByTsAndCustomer.clear();
    productionDataByTsTotal.clear();
    productionDataByCustomer.clear();
    productionDataByCustomerAndTs.clear();
  }
  

  public void addProduction(int timeslotIndex, Double kWh, CustomerInfo info){
    // An existing timeslot entry is updated in place, adding kWh to the customer's earlier sum for
    // that timeslot.
    if(productionDataByTsAndCustomer.containsKey(timeslotIndex)){
      Map<CustomerInfo,Double> prod = productionDataByTsAndCustomer.get(timeslotIndex);
      if(prod == null)
        prod = new HashMap<CustomerInfo,Double>();
    if(prod.containsKey(info) && prod.get(info) != null)
      prod.put(info, prod.get(info) + kWh);
    else
      prod.put(info, kWh);
    }else{
      Map<CustomerInfo,Double> data = new HashMap<CustomerInfo,Double>();
      data.put(info, kWh);
      productionDataByTsAndCustomer.put(timeslotIndex, data);
    }
    // Running total over all customers, e.g. 2.0 then 3.5 kWh posted to timeslot 40 leave 5.5
    // there.
    if(productionDataByTsTotal.get(timeslotIndex) != null)
      productionDataByTsTotal.put(timeslotIndex, productionDataByTsTotal.get(timeslotIndex) + kWh);
    else
      productionDataByTsTotal.put(timeslotIndex, kWh);
    
    // Values are kept one by one in arrival order, not summed, so the list length is the number of
    // transactions added for that customer.
    if(productionDataByCustomer.get(info) != null)
      productionDataByCustomer.get(info).add(kWh);
    else{
      LinkedList<Double> data = new LinkedList<Double>();
      data.add(kWh);
      productionDataByCustomer.put(info, data);
    }
    
    // Same sums as the first map but keyed by customer first, so one customer's production can be
    // read by timeslot.
    if(productionDataByCustomerAndTs.get(info) != null){
      Map<Integer, Double> data = productionDataByCustomerAndTs.get(info);
        if(data.containsKey(timeslotIndex) && data.get(timeslotIndex) != null)
          data.put(timeslotIndex, data.get(timeslotIndex) + kWh);
        else
          data.put(timeslotIndex, kWh);
    }else {
      Map<Integer, Double> data = new HashMap<Integer, Double>();
      data.put(timeslotIndex, kWh);
      productionDataByCustomerAndTs.put(info, data);
    }
  }
  
  /**
   * @return in MWh
   */
  public Double getTotalProduction(int timeslotIndex){
    // Divides the kWh total by 1000, e.g. 5500 kWh gives 5.5; a timeslot with no entry gives 0.0.
    return productionDataByTsTotal.get(timeslotIndex) != null ? productionDataByTsTotal.get(timeslotIndex) / 1000 : 0.0;
  }
  
  public synchronized void handleMessage(TariffTransaction tx) {
    // Other brokers' transactions only go to the developer log, which prints nothing for
    // LOG_TARIFF while its mode is 0.
    if(tx.getBroker().getUsername().equals(brokerContext.getBrokerUsername())){
      if(TariffTransaction.Type.PRODUCE == tx.getTxType()){
        addProduction(tx.getPostedTimeslotIndex(), tx.getKWh(), tx.getCustomerInfo());
      }
      // Set for any type of this broker's transaction, not only PRODUCE.
      ttxTS = tx.getPostedTimeslot();
    }else{
      DevLogger.systemOut(DevLogger.LOG_TARIFF,"TariffTransaction with Tariff from Broker: " + tx.getBroker());
    }
      
  }

}
