/*
 * Tracks the broker's customers, its own tariffs' subscriptions and per-member usage, and drives a
 * tariff generator. BrokerCore delivers bootstrap data, tariff specs and tariff transactions to
 * the handleMessage overloads, and calls initialize on login and activate after each timeslot.
 * customerSubscriptions, customers, the consumption predictor and this service are handed to the
 * generator, which reads and fills them. Subscription counts follow SIGNUP and WITHDRAW
 * transactions. Usage from bootstrap and from CONSUME/PRODUCE goes per member into the predictor,
 * and myCollectUsage scales it back up by subscribed population.
 */
package org.brirolor.samplebroker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.brirolor.common.Broker;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.TariffTransaction;
import org.brirolor.common.Timeslot;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.msg.CustomerBootstrapData;
import org.brirolor.common.repo.CustomerRepo;
import org.brirolor.common.repo.TariffRepo;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.maxon15.WholesaleService;
import org.brirolor.maxon15.consumptionPrediction.MultipleLinearRegression;
import org.brirolor.maxon15.tariffGeneration.FlexibleTariffGenerator;
import org.brirolor.maxon15.tariffGeneration.MarketShareTariffGenerator;
import org.brirolor.maxon15.tariffGeneration.SimpleTariffGenerator;
import org.brirolor.maxon15.tariffGeneration.TariffGenerator;
import org.brirolor.samplebroker.interfaces.Activatable;
import org.brirolor.samplebroker.interfaces.BrokerContext;
import org.brirolor.samplebroker.interfaces.Initializable;
import org.brirolor.samplebroker.interfaces.MarketManager;
import org.brirolor.samplebroker.interfaces.PortfolioManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Keeps the broker's customers and tariffs: who is subscribed to which own tariff, what they use,
 * and the tariff generator that tunes the offers.
 */
@Service
public class PortfolioManagerService implements PortfolioManager, Initializable, Activatable {
  protected static Logger log = Logger.getLogger(PortfolioManagerService.class);

  @Autowired
  private TimeslotRepo timeslotRepo;
  @Autowired
  private TariffRepo tariffRepo;
  @Autowired
  private CustomerRepo customerRepo;
  @Autowired
  private WholesaleService wholesaleService;
  @Autowired
  private MarketManager marketManager;
  /**
   * Read from the settings BrokerCore puts first in the environment. It falls back to marketShare
   * when absent.
   */
  @Value("${tariff.generator:marketShare}")
  private String generatorName;

  private BrokerContext brokerContext;
  private TariffGenerator tariffGenerator;
  /**
   * Only consumption customers, shared with the generators, which price consumption tariffs for
   * them.
   */
  private final List<CustomerInfo> customers = new ArrayList<>();
  /** own tariff -> customer -> its subscription */
  private final HashMap<TariffSpecification, HashMap<CustomerInfo, CustomerRecord>> customerSubscriptions = new HashMap<>();

  /** Learns from per-member usage; the one predictor that forecasts a given timeslot. */
  public MultipleLinearRegression consumptionPredictor;

  /**
   * A customer's members subscribed to one own tariff.
   */
  public static class CustomerRecord {
    /**
     * One record per (own tariff, customer) pair.
     */
    public final CustomerInfo customer;
    /**
     * Adds SIGNUP counts and subtracts WITHDRAW counts, so it tracks the members currently on the
     * tariff.
     */
    public int subscribedPopulation = 0;

    public CustomerRecord(CustomerInfo customer) {
      this.customer = customer;
    }
  }

  @Override
  public void initialize(BrokerContext brokerContext) {
    this.brokerContext = brokerContext;
    // The predictor is created here, so the handlers and the generator that use it rely on
    // initialize having run first.
    consumptionPredictor = new MultipleLinearRegression(timeslotRepo);
  }

  /**
   * Creates the tariff generator on the first call and publishes its initial tariffs; later
   * calls tune them.
   */
  @Override
  public synchronized void activate(int timeslotIndex) {
    // The first activation only publishes initial tariffs. Tuning and limit checks start from the
    // second.
    if (tariffGenerator == null) {
      tariffGenerator = createTariffGenerator();
      tariffGenerator.createInitialTariffs();
    } else {
      tariffGenerator.improveTariffs();
      tariffGenerator.checkLimits();
    }
  }

  private TariffGenerator createTariffGenerator() {
    log.info("Tariff generator: " + generatorName);
    // Any name other than simple or flexible gets the market-share generator. The simple one gets
    // the market manager instead of the wholesale strategy, predictor, customer list and this
    // service.
    switch (generatorName) {
      case "simple":
        return new SimpleTariffGenerator(marketManager, timeslotRepo, tariffRepo, brokerContext, customerSubscriptions);
      case "flexible":
        return new FlexibleTariffGenerator(timeslotRepo, tariffRepo, brokerContext, customerSubscriptions,
            wholesaleService.getStrategy(), consumptionPredictor, customers, this);
      default:
        return new MarketShareTariffGenerator(timeslotRepo, tariffRepo, brokerContext, customerSubscriptions,
            wholesaleService.getStrategy(), consumptionPredictor, customers, this);
    }
  }

  public synchronized void handleMessage(CustomerBootstrapData data) {
    CustomerInfo customer = data.getCustomer();
    // Stored so that BrokerCore.resolve can later map transactions to this object.
    customerRepo.add(customer);
    // the tariff generators price consumption tariffs for each customer of this list
    if (customer.getPowerType().isConsumption()) {
      customers.add(customer);
    }
    double[] usage = data.getNetUsage();
    // Entry i is for serial i + 24, per member.
    for (int i = 0; i < usage.length; i++) {
      // For example, usage[0] = 500 kWh with a population of 100 becomes 5 kWh per member at
      // serial 24.
      consumptionPredictor.addBootstrapData(customer, usage[i] / customer.getPopulation(), i + 24);
    }
  }

  /**
   * Other brokers' tariffs; own ones are added when published.
   */
  public synchronized void handleMessage(TariffSpecification spec) {
    // Own specs are skipped here because they enter the repo when published.
    if (!isOwn(spec.getBroker())) {
      tariffRepo.addSpecification(spec);
    }
  }

  public synchronized void handleMessage(TariffTransaction tx) {
    TariffSpecification spec = tx.getTariffSpec();
    // TariffSpecification has no equals of its own, so containsKey matches only the same object
    // used as the key. Transactions for other brokers or untracked specs are ignored.
    if (!isOwn(tx.getBroker()) || !customerSubscriptions.containsKey(spec)) {
      return;
    }
    CustomerInfo customer = tx.getCustomerInfo();
    // The first transaction for a customer on this tariff creates its record, starting at zero
    // members.
    CustomerRecord record = customerSubscriptions.get(spec).computeIfAbsent(customer, CustomerRecord::new);
    switch (tx.getTxType()) {
      case SIGNUP:
        record.subscribedPopulation += tx.getCustomerCount();
        tariffGenerator.getTariffSuccessEvaluator().updateCustomerCounts(spec, tx.getCustomerCount());
        break;
      case WITHDRAW:
        record.subscribedPopulation -= tx.getCustomerCount();
        // Withdrawals are reported to the evaluator as negative counts.
        tariffGenerator.getTariffSuccessEvaluator().updateCustomerCounts(spec, -tx.getCustomerCount());
        break;
      // CONSUME kWh are negative, so negating gives positive per-member use. For example, -300 kWh
      // over 60 members is 5 kWh each.
      case CONSUME:
      case PRODUCE:
        // per member, positive for consumption
        consumptionPredictor.addCustomerData(customer, -tx.getKWh() / tx.getCustomerCount(), tx.getPostedTimeslot());
        if (spec.getPowerType().isConsumption()) {
          // Only consumption tariffs count charges toward the evaluator's assets.
          tariffGenerator.getTariffSuccessEvaluator().addAsset(spec, tx.getCharge(), tx.getPostedTimeslotIndex());
        }
        break;
    }
  }

  /**
   * The net energy the subscribed customers need in the timeslot, positive kWh.
   */
  @Override
  public synchronized double myCollectUsage(Timeslot timeslot) {
    // Sums the predicted need over every own tariff and customer, subtracting the predictor's
    // value, which is the negated need.
    double usage = 0.0;
    for (HashMap<CustomerInfo, CustomerRecord> records : customerSubscriptions.values()) {
      for (CustomerRecord record : records.values()) {
        // Records with zero or negative population add nothing.
        if (record.subscribedPopulation > 0) {
          // the predictor answers the negated need
          usage -= consumptionPredictor.customerConsumption(record.customer.getName(), record.subscribedPopulation, timeslot);
        }
      }
    }
    return usage;
  }

  @Override
  public double[] getPredictions(int timeslotIndex) {
    return consumptionPredictor.getPredictions(timeslotIndex);
  }

  @Override
  public void registerPrediction(int timeslotIndex, int predictedTimeslotIndex, double value) {
    consumptionPredictor.registerPrediction(timeslotIndex, predictedTimeslotIndex, value);
  }

  @Override
  public List<TariffSpecification> getCompetingTariffs(PowerType powerType) {
    List<TariffSpecification> result = new ArrayList<>();
    // Other brokers' tariffs of exactly this power type. INTERRUPTIBLE_CONSUMPTION is not folded
    // into CONSUMPTION here.
    for (TariffSpecification spec : tariffRepo.findTariffSpecificationsByPowerType(powerType)) {
      if (!isOwn(spec.getBroker())) {
        result.add(spec);
      }
    }
    return result;
  }

  private boolean isOwn(Broker broker) {
    // Compares by username, matching how TariffRepo identifies brokers.
    return broker.getUsername().equals(brokerContext.getBrokerUsername());
  }
}
