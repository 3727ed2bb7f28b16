/*
 * Scores tariffs by estimating what consumers would pay under them, using consumption forecasts,
 * predicted wholesale clearing prices and predicted customer migration. One entry point sums a
 * tariff's estimated cost over the predictor's training series. The other compares revenue against
 * wholesale demand cost over the next 168 timeslots. It does this by first pricing every candidate
 * tariff for one unit of each customer, then passing those charges to a CustomerPredictionManager
 * to predict subscriptions, and finally costing each predicted subscription.
 */
package org.brirolor.maxon15.tariffGeneration;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.joda.time.Instant;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.Tariff;
import org.brirolor.common.TariffEvaluationHelper;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.TimeService;
import org.brirolor.common.Timeslot;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.repo.TariffRepo;
import org.brirolor.common.spring.SpringApplicationContext;
import org.brirolor.maxon15.consumptionPrediction.ConsumptionPredictor;
import org.brirolor.maxon15.wholesaleStrategy.WholesaleStrategy;
import org.brirolor.samplebroker.PortfolioManagerService;
import org.brirolor.samplebroker.interfaces.PortfolioManager;

public class TariffEvaluator {
    private final ConsumptionPredictor predictor;
    private final WholesaleStrategy wholesaleStrategy;
    private final PortfolioManager portfolioManager;
    private final TariffRepo tariffRepo;
    private TimeService timeService;

    public TariffEvaluator(ConsumptionPredictor predictor, WholesaleStrategy wholesaleStrategy, TariffRepo tariffRepo, PortfolioManager portfolioManager){
        this.predictor = predictor;
        this.wholesaleStrategy = wholesaleStrategy;
        this.tariffRepo = tariffRepo;
        this.portfolioManager = portfolioManager;
        if(null==this.timeService){
            // Resolves the time service from the Spring context first and falls back to the
            // TimeService singleton only if the bean lookup yields null.
            this.timeService = (TimeService) SpringApplicationContext.getBean("timeService");
        }
        if(null==this.timeService){
            this.timeService = TimeService.getInstance();
        }
    }

    /**
     * Each training series is converted to a primitive array and costed from the current time; the
     * costs of all series are added together, so empty training data gives 0.0.
     */
    public double evaluateTariff(Tariff tariff){
        TariffEvaluationHelper teh = new TariffEvaluationHelper();
        // Both the helper and the tariff are initialised before estimateCost is called on them.
        teh.init();
        tariff.init();

        double result = 0.0;
        Instant startTime = timeService.getCurrentTime();

        for  (Map.Entry<String, LinkedList<Double>> entry : predictor.getTrainData().entrySet() ){
            LinkedList<Double> current = entry.getValue();
            Double[] currentArray = new Double[current.size()];
            current.toArray(currentArray);
            result += teh.estimateCost(tariff, ArrayUtils.toPrimitive(currentArray), startTime, true);
        }
        return result;
    }

    /**
     * Wraps the specification in a new Tariff so it can be costed without being published.
     */
    public double evaluateTariff(TariffSpecification tariffToBeEvaluated) {
        Tariff tariffInTest = new Tariff(tariffToBeEvaluated);
        return evaluateTariff(tariffInTest);
    }

    /**
     * Uses the predictor argument rather than the field. The result is total wholesale demand cost
     * plus the publication fee, minus total estimated tariff charges. For example, demand costs of
     * 120.0 and charges of 100.0 give 20.0.
     */
    public double computeEconomicEfficiency(Tariff tariffInTest,
                                            ConsumptionPredictor predictor,
                                            List<CustomerInfo> customers,
                                            HashMap<TariffSpecification, HashMap<CustomerInfo, PortfolioManagerService.CustomerRecord>> customerSubscriptions,
                                            Timeslot currentTimeSlot,
                                            List<TariffSpecification> activeTariffs) {
        double demandCosts = 0.0d;
        double currentTariffPrice = 0.0;
        // Compute expected costs for current situation and migrations
        // TODO check if they are expected or if bestCharge will get the best and only expected charges are considered
        HashMap<CustomerInfo, HashMap<TariffSpecification, Double>> bestCharges = computeExpectedCharges(tariffInTest, activeTariffs, computeSingleUsage(customers, predictor, currentTimeSlot));
        CustomerPredictionManager customerPredictionManager = new CustomerPredictionManager();
        HashMap<TariffSpecification, HashMap<CustomerInfo, PortfolioManagerService.CustomerRecord>> newTariffDistribution = customerPredictionManager.predictCustomerMigration(tariffInTest.getTariffSpecification(), bestCharges, customerSubscriptions, portfolioManager.getCompetingTariffs(PowerType.CONSUMPTION));
        double[] clearingPricePrediction = new double[168];
        //predictions for clearing prices
        for (int i = 0; i < 168; i++) {
            // Entry i holds the predicted clearing price for serial current + i, matching index i
            // of each consumption array below.
            clearingPricePrediction[i] = wholesaleStrategy.getClearingPrice(currentTimeSlot.getSerialNumber() + i);
        }

        // compute new potential demand costs
        for (CustomerInfo currentCustomer : customers) {
            // One array is reused for every tariff of this customer; each use rewrites all 168
            // entries, so no values carry over between tariffs.
            double[] customerConsumption = new double[168];
            TariffEvaluationHelper tariffEvaluationHelper = new TariffEvaluationHelper();
            tariffEvaluationHelper.init();
            Instant currentTime = timeService.getCurrentTime();
            for (TariffSpecification currentTariffSpecification : activeTariffs) {
                // Only tariffs that have a predicted distribution containing this customer are
                // costed. Consumption is scaled by the predicted subscribed population, not by the
                // customer's full size.
                if ((currentTariffSpecification != null) && (newTariffDistribution.get(currentTariffSpecification) != null)) {
                    if ((currentCustomer != null) && (newTariffDistribution.get(currentTariffSpecification).containsKey(currentCustomer))) {
                        int population = newTariffDistribution.get(currentTariffSpecification).get(currentCustomer).subscribedPopulation;
                        for (int i = 0; i < 168; i++) {
                            customerConsumption[i] = predictor.customerConsumption(currentCustomer.getName(), population, currentTimeSlot.getSerialNumber() + i);
                        }
                        Tariff currentTariff = new Tariff(currentTariffSpecification);
                        currentTariff.init();
                        currentTariffPrice += tariffEvaluationHelper.estimateCost(currentTariff, customerConsumption, currentTime, true);
                        demandCosts += computeDemandCosts(customerConsumption, clearingPricePrediction);
                    }
                }
            }
            // Like the active tariffs, the tested tariff adds revenue and cost only for customers
            // in its predicted distribution.
            if ((newTariffDistribution.get(tariffInTest.getTariffSpecification()) != null) && (newTariffDistribution.get(tariffInTest.getTariffSpecification()).containsKey(currentCustomer))) {
                int population = newTariffDistribution.get(tariffInTest.getTariffSpecification()).get(currentCustomer).subscribedPopulation;
                for (int i = 0; i < 168; i++) {
                    customerConsumption[i] = predictor.customerConsumption(currentCustomer.getName(), population, currentTimeSlot.getSerialNumber() + i);
                }
                currentTariffPrice += tariffEvaluationHelper.estimateCost(tariffInTest, customerConsumption, currentTime, true);
                demandCosts += computeDemandCosts(customerConsumption, clearingPricePrediction);
            }

        }
        // The one-time publication fee is added once for the tested tariff.
        if (newTariffDistribution.get(tariffInTest.getTariffSpecification()) != null) {
            // The fee is added only when the tested tariff appears in the predicted distribution,
            // and it is added once regardless of the number of customers.
            demandCosts += wholesaleStrategy.getPublicationFee();
        }
        return demandCosts - currentTariffPrice;
    }


    /**
     * Predicts 168 timeslots of consumption for each customer at population 1 and boxes the arrays
     * for storage in the map.
     */
    private Map<CustomerInfo, Double[]> computeSingleUsage(List<CustomerInfo> customers, ConsumptionPredictor predictor, Timeslot start) {
        Map<CustomerInfo, Double[]> returnMap = new HashMap<>();
        for (CustomerInfo current : customers) {
            double[] consumption = new double[168];
            for (int i = 0; i < 168; i++) {
                consumption[i] = predictor.customerConsumption(current.getName(), 1, start.getSerialNumber() + i);
            }
            returnMap.put(current, ArrayUtils.toObject(consumption));
        }
        return returnMap;
    }

    /**
     * Sums consumption times price slot by slot. The length comes from the consumption array, so
     * the price array must be at least as long.
     */
    private double computeDemandCosts(double[] customerConsumption, double[] clearingPricePrediction){
        double demandCosts = 0.0d;
        for(int i=0;i<customerConsumption.length;i++){
            demandCosts += customerConsumption[i] * clearingPricePrediction[i];
        }
        return demandCosts;
    }

    /**
     * For each customer, stores the cost under every active tariff plus the tested tariff, all
     * keyed by specification. Each active tariff gets a fresh helper and a freshly initialised
     * Tariff.
     */
    private HashMap<CustomerInfo, HashMap<TariffSpecification, Double>> computeExpectedCharges(Tariff tariff, List<TariffSpecification> activeTariffs, Map<CustomerInfo, Double[]> usage) {
        HashMap<CustomerInfo, HashMap<TariffSpecification, Double>> returnMap = new HashMap<>();
        Instant current = timeService.getCurrentTime();
        for (CustomerInfo customer : usage.keySet()) {
            HashMap<TariffSpecification, Double> tmpMap = new HashMap<>();
            for (TariffSpecification activeTariff : activeTariffs) {
                TariffEvaluationHelper teh = new TariffEvaluationHelper();
                teh.init();
                Tariff currTar = new Tariff(activeTariff);
                currTar.init();
                tmpMap.put(activeTariff, teh.estimateCost(currTar, ArrayUtils.toPrimitive(usage.get(customer)), current));
            }
            TariffEvaluationHelper teh = new TariffEvaluationHelper();
            teh.init();
            double cost = teh.estimateCost(tariff, ArrayUtils.toPrimitive(usage.get(customer)), current);
            // Written after the loop, so if the tested spec is also in the active list, the tested
            // tariff's cost replaces the earlier entry.
            tmpMap.put(tariff.getTariffSpecification(), cost);
            returnMap.put(customer, tmpMap);
        }
        return returnMap;
    }
}
