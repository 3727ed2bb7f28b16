/*
 * Provides the shared base for tariff strategies, holding the repos, broker context, customer
 * subscription map and success evaluator that subclasses act on. Subclasses implement the three
 * abstract steps for creating initial tariffs, improving tariffs and checking limits. They are
 * expected to call publishTariff and revokeTariff so that the subscription map, tariff repo,
 * success evaluator and outgoing messages stay consistent. computeBottomLine caches a per-timeslot
 * cost figure drawn from the wholesale strategy.
 */
package org.brirolor.maxon15.tariffGeneration;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.msg.TariffRevoke;
import org.brirolor.common.repo.TariffRepo;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.maxon15.consumptionPrediction.ConsumptionPredictor;
import org.brirolor.maxon15.wholesaleStrategy.WholesaleStrategy;
import org.brirolor.samplebroker.PortfolioManagerService;
import org.brirolor.samplebroker.interfaces.BrokerContext;
import org.brirolor.samplebroker.interfaces.PortfolioManager;

public abstract class TariffGenerator {
    protected static Logger log = Logger.getLogger(TariffGenerator.class);

    protected final int BALANCE_N = 168;
    protected TariffRepo tariffRepo;
    protected HashMap<TariffSpecification, HashMap<CustomerInfo, PortfolioManagerService.CustomerRecord>> customerSubscriptions;
    protected BrokerContext brokerContext;
    protected TimeslotRepo timeslotRepo;
    protected WholesaleStrategy wholesaleStrategy;
    protected ConsumptionPredictor predictor;
    protected List<CustomerInfo> customers;
    protected PortfolioManager portfolioManager;
    protected TariffSuccessEvaluator tariffSuccessEvaluator;
    /**
     * Keeps every spec passed to revokeTariff, in call order; entries are never removed.
     */
    protected LinkedList<TariffSpecification> revokedTariffs;

    /**
     * Cache of bottom-line values keyed by timeslot serial, so each timeslot is computed at most
     * once.
     */
    protected HashMap<Integer, Double> bottomLines;

    public TariffGenerator(TimeslotRepo timeslotRepo, TariffRepo tariffRepo, BrokerContext brokerContext, HashMap<TariffSpecification, HashMap<CustomerInfo, PortfolioManagerService.CustomerRecord>> customerSubscriptions
        , WholesaleStrategy wholesaleStrategy, ConsumptionPredictor predictor, List<CustomerInfo> customers, PortfolioManager portfolioManager) {
        this.timeslotRepo = timeslotRepo;
        this.brokerContext = brokerContext;
        this.tariffRepo = tariffRepo;
        this.customerSubscriptions = customerSubscriptions;
        this.revokedTariffs = new LinkedList<>();
        this.wholesaleStrategy = wholesaleStrategy;
        this.predictor = predictor;
        this.customers = customers;
        this.portfolioManager = portfolioManager;
        tariffSuccessEvaluator = new TariffSuccessEvaluator();
        bottomLines = new HashMap<>();
    }

    public TariffSuccessEvaluator getTariffSuccessEvaluator() {
        return tariffSuccessEvaluator;
    }

    /**
     * Adds the distribution cost to the imbalance cost and relative clearing price of the previous
     * timeslot, stores the sum under the current serial and returns the cached value on later
     * calls in the same timeslot.
     */
    public double computeBottomLine() {
        double bottomLine;
        int timeslot = timeslotRepo.currentSerialNumber();
        if (!bottomLines.containsKey(timeslot)) {
            Double tmpResult = (wholesaleStrategy.getDistributionCosts() + wholesaleStrategy.getImbalanceCost(timeslot - 1, 1) + wholesaleStrategy.getRelativeClearingPrice(timeslot - 1, 1));
            if (tmpResult == null) {
                bottomLine = bottomLines.get(timeslot - 1);
            } else {
                bottomLines.put(timeslot, tmpResult);
                bottomLine = tmpResult;
            }
        } else {
            bottomLine = bottomLines.get(timeslot);
        }

        return bottomLine;
    }

    /**
     * Registers the spec locally before sending it. It gets an empty subscription map, success
     * tracking (consumption specs only) and a repo entry, so later lookups find it even before any
     * customer subscribes.
     */
    public void publishTariff(TariffSpecification spec) {
        //TODO: Check if there ought to be an entry in the map even if no customer has migrated to this tariff
        customerSubscriptions.put(spec, new HashMap<CustomerInfo, PortfolioManagerService.CustomerRecord>());
        tariffSuccessEvaluator.addTariff(spec);
        tariffRepo.addSpecification(spec);
        brokerContext.sendMessage(spec);
    }

    /**
     * Expects a consumption spec that was published through publishTariff, since the success
     * evaluator tracks only those. The spec stays in the repo and in the subscription map.
     */
    public void revokeTariff(TariffSpecification spec) {
        TariffRevoke tr = new TariffRevoke(brokerContext.getBroker(), spec);
        tariffSuccessEvaluator.revokeTariff(spec);
        revokedTariffs.add(spec);
        brokerContext.sendMessage(tr);
    }


    /**
     * Returns the internal list itself, so callers see later revocations and their changes affect
     * this generator.
     */
    public List<TariffSpecification> getRevokedTariffs() {
        return revokedTariffs;
    }

    public abstract void createInitialTariffs();

    /**
     * Modify the current tariffs or offer new ones.
     */
    public abstract void improveTariffs();

    /**
     * Check to see if any of the current tariffs should be revoked.
     */
    public abstract void checkLimits();
}
