/*
 * Builds consumption tariffs from wholesale cost estimates and replaces them with cheaper ones
 * when the predicted utility improves. The constructor hands its collaborators to the superclass
 * and then strips a null tariff key from the subscription map. createInitialTariffs and
 * createInitialInterruptibleTariff publish a single fixed-rate tariff each. The interruptible
 * variant also sends a balancing order for its tariff. improveTariffs first collects own
 * overpriced tariffs through revokeTariffs, then walks down a price ladder scored by
 * TariffEvaluator. It publishes the best candidate, superseding the collected tariffs.
 * currentUtility survives between calls, so each round must beat the best utility accepted in any
 * earlier round.
 */
package org.brirolor.maxon15.tariffGeneration;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.brirolor.common.CustomerInfo;
import org.brirolor.common.Rate;
import org.brirolor.common.Tariff;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.TimeService;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.msg.BalancingOrder;
import org.brirolor.common.repo.TariffRepo;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.maxon15.consumptionPrediction.ConsumptionPredictor;
import org.brirolor.maxon15.wholesaleStrategy.WholesaleStrategy;
import org.brirolor.samplebroker.PortfolioManagerService;
import org.brirolor.samplebroker.interfaces.BrokerContext;
import org.brirolor.samplebroker.interfaces.PortfolioManager;

/**
 * TariffGenerator that is able to modify existing tariffs
 */
@Deprecated
public class FlexibleTariffGenerator extends TariffGenerator {

	/* The size of the margin between the generated tariff and the ideal
	 * price to manufacture the underlying electricity
	 */
	protected static double MARGIN = -0.03;
	/**
	 * Best utility accepted so far. Starting at negative infinity lets the first candidate with
	 * any finite utility win.
	 */
	private double currentUtility = Double.NEGATIVE_INFINITY;
	public FlexibleTariffGenerator(TimeslotRepo timeslotRepo,
								   TariffRepo tariffRepo,
								   BrokerContext brokerContext,
								   HashMap<TariffSpecification, HashMap<CustomerInfo, PortfolioManagerService.CustomerRecord>> customerSubscriptions,
								   WholesaleStrategy wholesaleStrategy,
								   ConsumptionPredictor predictor,
								   List<CustomerInfo> customers,
                                   PortfolioManager portfolioManager) {
		super(timeslotRepo, tariffRepo, brokerContext, customerSubscriptions, wholesaleStrategy, predictor, customers, portfolioManager);

		// Drops a null tariff key from the caller's map, which is the same object handed to the
		// superclass constructor. The loop runs over a copy, so the removal does not break it.
		for (Map.Entry<TariffSpecification, HashMap<CustomerInfo, PortfolioManagerService.CustomerRecord>> spec2cust: new HashMap<>(customerSubscriptions).entrySet()){
			TariffSpecification spec = spec2cust.getKey();
			if (spec == null){
				customerSubscriptions.remove(spec);
				continue;
			}
		}
	}

	@Override
	public void createInitialTariffs() {
		double purchaseProfit = 0.0; // ideally surcharge the electricity with profit already here
		// With distribution cost d and current clearing price c, the rate is d - 0.04 + c - 0.03 =
		// d + c - 0.07, because purchaseProfit adds nothing.
		double price = purchaseProfit + this.wholesaleStrategy.getDistributionCosts() + -0.04 + this.wholesaleStrategy.getClearingPrice(this.timeslotRepo.currentSerialNumber()) + MARGIN;
        
		TariffSpecification spec = new TariffSpecification(brokerContext.getBroker(), PowerType.CONSUMPTION)
				.withEarlyWithdrawPayment(-5)
				.withMinDuration(TimeService.WEEK*1);
		Rate rate = new Rate().withValue(price);
		spec.addRate(rate);
        this.publishTariff(spec);
		log.info("Creating initial Tariff - "+spec + " " + rate);
	}

	public void createInitialInterruptibleTariff() {
		// Priced like the consumption tariff, but with the clearing price of timeslot 360 and a
		// larger deduction: d - 0.08 + c - 0.03 = d + c - 0.11.
		double price = 0.0 + this.wholesaleStrategy.getDistributionCosts() + -0.08 + this.wholesaleStrategy.getClearingPrice(360) + MARGIN;

		TariffSpecification spec = new TariffSpecification(brokerContext.getBroker(), PowerType.INTERRUPTIBLE_CONSUMPTION)
				.withEarlyWithdrawPayment(-5)
				.withMinDuration(TimeService.WEEK*1);
		spec.addRate(new Rate().withValue(price).withMaxCurtailment(0.5));
		this.publishTariff(spec);
		// Created after publishTariff so the order refers to the spec that was just published.
		BalancingOrder order = new BalancingOrder(brokerContext.getBroker(), spec, 0.5, 0.01);
		brokerContext.sendMessage(order);
	}

	@Override
	public void improveTariffs(){
		TariffEvaluator tEval = new TariffEvaluator(this.predictor, this.wholesaleStrategy, this.tariffRepo, this.portfolioManager);			
        double purchaseProfit = 0.0;
        // MAX_VALUE guarantees the loop condition holds for the first candidate, whatever
        // currentUtility is.
        double maxUtility = Double.MAX_VALUE;
        // Unlike the initial tariff, this base price adds the imbalance cost and takes the
        // clearing price of timeslot 0.
        double price = purchaseProfit + this.wholesaleStrategy.getDistributionCosts(this.timeslotRepo.currentSerialNumber()) + this.wholesaleStrategy.getImbalanceCost(this.timeslotRepo.currentSerialNumber()) +this.wholesaleStrategy.getClearingPrice(0)+ MARGIN;
        
        
        // Collected before the search but only acted on if a better tariff is found; otherwise
        // these tariffs stay active.
        List<TariffSpecification> supersedes = revokeTariffs(price);

        List<TariffSpecification> tariffs = this.tariffRepo.findTariffSpecificationsByPowerType(PowerType.CONSUMPTION);
        TariffSpecification bestTariff = null;
		// Candidate i is offered at price - 0.01·i, e.g. i = 3 gives price - 0.03. The search goes
		// on while each candidate improves the utility, at most 15 candidates.
		for (int i=0; i<15 && maxUtility >= currentUtility;i++){ // give up eventually
			// Candidates carry a single rate and, unlike the initial tariffs, no withdrawal
			// payment or minimum duration.
			TariffSpecification super_tariff = new TariffSpecification(brokerContext.getBroker(), PowerType.CONSUMPTION);
			super_tariff.addRate(new Rate().withValue(price +(-0.01*i)));

            try {
                Tariff newT = new Tariff(super_tariff);
                newT.init();
				// If evaluation throws, the candidate counts as no improvement.
				maxUtility = tEval.computeEconomicEfficiency(newT, predictor, this.customers, this.customerSubscriptions, timeslotRepo.currentTimeslot(), tariffs);
            } catch (Exception e) {
				// While currentUtility is still negative infinity, this value still satisfies
				// maxUtility >= currentUtility, so a failing first round keeps trying cheaper
				// candidates.
				maxUtility = Double.NEGATIVE_INFINITY;
				System.out.println("That went wrong! - "+e);
            }
            // Strictly greater, so a tie keeps the earlier, higher-priced candidate, although the
            // search goes on.
            if (maxUtility > currentUtility){
				// Just return this, and publish as next Imporvement
				currentUtility = maxUtility;
                bestTariff = super_tariff;
            }
		}

        // The last improving candidate wins. It is the cheapest one whose utility beat everything
        // evaluated before it.
        if (bestTariff != null){
            // Supersede the revoked old tariffs
            for (TariffSpecification spec : supersedes) {
                bestTariff.addSupersedes(spec.getId());
                log.info("supersede - " + spec.getId());
            }

            this.publishTariff(bestTariff);
        }

    }

	/**
	 * Does nothing, so this generator enforces no limits after improveTariffs.
	 */
	@Override
	public void checkLimits() {

	}




    // Collects the own single-rate tariffs priced above the given price plus a tolerance
    private List<TariffSpecification> revokeTariffs(double price){
        // Since MARGIN is -0.03, the threshold is price + 0.05. For example, price 0.10 gives
        // 0.15, so an own single-rate tariff at 0.16 is collected and one at 0.14 is kept.
        double max_price = price - MARGIN + 0.02;
        List<TariffSpecification> supersedes = new LinkedList<TariffSpecification>();
        List<TariffSpecification> competingTariffs = this.tariffRepo.findTariffSpecificationsByPowerType(PowerType.CONSUMPTION);
        for (TariffSpecification spec : competingTariffs){
            // The broker is matched by reference, and multi-rate tariffs are skipped because only
            // their first rate would be compared.
            if (spec.getBroker() == brokerContext.getBroker() && spec.getRates().size() == 1) {
                Rate lowerRate = spec.getRates().get(0);
                if (lowerRate.getValue() > max_price) {
                    supersedes.add(spec);
                }
            }
        }
        return supersedes;
    }

    /**
     * Returns the smallest evaluateTariff result among qualifying tariffs, or MAX_VALUE when none
     * qualify after exclusions and supersede checks.
     */
    private double utilityOfTariffs(boolean own, List<TariffSpecification> exclude){
        TariffEvaluator tEval = new TariffEvaluator(this.predictor, this.wholesaleStrategy, this.tariffRepo, this.portfolioManager);

        double maxUtility = Double.MAX_VALUE;
        List<TariffSpecification> competingTariffs = this.tariffRepo.findTariffSpecificationsByPowerType(PowerType.CONSUMPTION);
        for (TariffSpecification spec : competingTariffs){
            if (exclude.contains(spec)) continue;

            boolean specOwn = spec.getBroker().equals(this.brokerContext.getBroker());
            // The own/specOwn test is equivalent to own == specOwn: it selects either only this
            // broker's tariffs or only competitors' tariffs.
            if (((own && specOwn) || (!own && !specOwn)) && wasNotSuperseded(spec, competingTariffs)){ // same binary variable
                double utility = tEval.evaluateTariff(spec);
                maxUtility = (utility < maxUtility) ? utility : maxUtility;
            }
        }
        return maxUtility;

    }

    /**
     * Like utilityOfTariffs, but it takes the largest computeEconomicEfficiency result and returns
     * negative infinity when no tariff qualifies.
     */
    private double utilityOfTariffs2(boolean own, List<TariffSpecification> exclude){
        TariffEvaluator tEval = new TariffEvaluator(this.predictor, this.wholesaleStrategy, this.tariffRepo, this.portfolioManager);

        double maxUtility = Double.NEGATIVE_INFINITY;
        List<TariffSpecification> competingTariffs = this.tariffRepo.findTariffSpecificationsByPowerType(PowerType.CONSUMPTION);
        for (TariffSpecification spec : competingTariffs){
            // TODO test supersede in result somehow
            if (exclude.contains(spec)) continue;

            boolean specOwn = spec.getBroker().equals(this.brokerContext.getBroker());
            if (((own && specOwn) || (!own && !specOwn)) && wasNotSuperseded(spec, competingTariffs)){ // same binary variable
                Tariff t = new Tariff(spec);
                double utility = tEval.computeEconomicEfficiency(t, this.predictor, this.customers, this.customerSubscriptions, this.timeslotRepo.currentTimeslot(), competingTariffs);
                maxUtility = (utility > maxUtility) ? utility : maxUtility;
            }
        }
        return maxUtility;
    }

    /**
     * A spec counts as superseded when any spec in the list names its id in getSupersedes. Each
     * call scans the whole list, so checking every spec of a list is quadratic.
     */
    private boolean wasNotSuperseded(TariffSpecification spec, List<TariffSpecification> specs) {
        for (TariffSpecification tSpec : specs) {
            if (tSpec.getSupersedes() != null && tSpec.getSupersedes().contains(spec.getId()))
                return false;
        }
        return true;
    }

}
