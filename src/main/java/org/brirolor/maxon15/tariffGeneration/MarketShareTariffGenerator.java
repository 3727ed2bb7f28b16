/*
 * Publishes and retunes the broker's consumption and production tariffs using its own measured
 * market shares and cost figures from the wholesale strategy. createInitialTariffs must run first:
 * it reads the broker list to set the strategy flags, creates the allTariffs set, and publishes
 * the opening tariffs whose timeslot is stored in lastPublish and lastProdPublish. On each later
 * call, improveTariffs logs any newly seen tariff and passes the consumption and production shares
 * to the two improve methods. Each improve method publishes only after enough timeslots have
 * passed since its last publish. Every new tariff goes out through publishTariff, and a superseded
 * one is also revoked through revokeTariff.
 */
package org.brirolor.maxon15.tariffGeneration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.brirolor.common.CustomerInfo;
import org.brirolor.common.Rate;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.TimeService;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.msg.BalancingOrder;
import org.brirolor.common.repo.TariffRepo;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.maxon15.DevLogger;
import org.brirolor.maxon15.consumptionPrediction.ConsumptionPredictor;
import org.brirolor.maxon15.wholesaleStrategy.Tuple;
import org.brirolor.maxon15.wholesaleStrategy.WholesaleStrategy;
import org.brirolor.samplebroker.PortfolioManagerService;
import org.brirolor.samplebroker.interfaces.BrokerContext;
import org.brirolor.samplebroker.interfaces.PortfolioManager;

/**
 * Generates consumption tariffs whose prices are steered by the broker's own market share.
 */
public class MarketShareTariffGenerator extends TariffGenerator {
	public MarketShareTariffGenerator(
			TimeslotRepo timeslotRepo,
			TariffRepo tariffRepo,
			BrokerContext brokerContext,
			HashMap<TariffSpecification, HashMap<CustomerInfo, PortfolioManagerService.CustomerRecord>> tariffCustomers,
			WholesaleStrategy wholesaleStrategy,
			ConsumptionPredictor consumptionPredictor, List<CustomerInfo> customers,
			PortfolioManager portfolioManager) {
		super(timeslotRepo, tariffRepo, brokerContext, tariffCustomers, wholesaleStrategy,
				consumptionPredictor, customers, portfolioManager);
	}

	/**
	 * Counts calls to improveTariffs. It is incremented before the consumption logic runs, so the
	 * first evaluation sees 1; the fixed-tick rules in improveConsumptionTariff compare against
	 * this count.
	 */
	public int tic = 0;
	public int lastTimeslot = 0;
	public HashSet<TariffSpecification> allTariffs;
	/**
	 * Timeslot of the last consumption publish. A new evaluation happens only once lastTimeslot is
	 * more than EVAL_TARIFF_STEPS past it.
	 */
	public int lastPublish;
	public int lastProdPublish;

	/**
	 * All four revoke flags start false; only REVOKE_UP_TARIFF is switched on, in
	 * createInitialTariffs, when the single opponent is the default broker.
	 */
	public boolean REVOKE_DOWN_TARIFF = false;
	public boolean REVOKE_UP_TARIFF = false;
	public boolean REVOKE_DOWN_PROD_TARIFF = false;
	public boolean REVOKE_UP_PROD_TARIFF = false;

	/**
	 * Minimum number of timeslots between consumption publishes. It is doubled at ticks 25, 75 and
	 * 150, giving 15, 30, 60 and then 120.
	 */
	private int EVAL_TARIFF_STEPS = 15;
	private int EVAL_PROD_TARIFF_STEPS = 100;

	public double specialRate = -0.06;
	public double specialBottom = -0.050001;
	public double specialStep = 0.005;
	public double specialDeviation = 0.005;
	public double specialDiscount = 100;
	/**
	 * Incremented by each discounted publish; every fourth value, starting at 0, adds an extra
	 * discount to the new rate.
	 */
	public int rotateCount = 0;

	/**
	 * Starts at -0.0 and is only moved upward in 0.025 steps, capped at 0.0, so with the shown
	 * code it reads 0.0 after its first change.
	 */
	public double withdrawAmount = -0.0;
	public double initialWithdraw = -0.0;

	public int expectedTimeslots = 1800;

	/**
	 * Current reference consumption rate; 0 means unset, and it is then seeded from the first
	 * eligible own tariff found in improveConsumptionTariff.
	 */
	public double livingBottomLine = 0.0;

	public int lastLimitUp = 0;
	public int lastLimitDown = 0;

	/**
	 * defend_pause grows by 5 after each defending publish; the start value of -10 for
	 * defend_last_tic means the first defence is held back only by the tic > 5 check.
	 */
	private int defend_pause = 5;
	private int defend_last_tic = -10;

	public boolean play_production = true;
	public boolean play_aggressive = false;
	public boolean play_positive = false;
	
	private final boolean PLAY_WITH_INTERRUP = false;
	
	public boolean singleOpponent = false;
	public boolean defaultBroker = false;
	public int brokerCount = 2;

	
	
	/**
	 * Static, so it is shared by every instance; createInitialTariffs appends to it and
	 * revokeInitialTariffs supersedes each entry in list order.
	 */
	public static List<TariffSpecification> initialTariffs = new ArrayList<TariffSpecification>();

	/**
	 * Creates an initial set of consumption tariffs and, if production is played, two
	 * production tariffs.
	 */
	@Override
	public void createInitialTariffs() {

    	// The previous timeslot serial is the reference for all publish bookkeeping in this class.
    	lastTimeslot = timeslotRepo.currentSerialNumber() - 1;


				brokerCount = wholesaleStrategy.getBrokerListSize();

				// look for a single opponent
				singleOpponent = (wholesaleStrategy.getBrokerListSize() == 2);

				// look for the default broker
				defaultBroker = false;
				// Only an exact match of the name "default broker" sets defaultBroker.
				for (Iterator<String> i = wholesaleStrategy.getBrokerList()
						.iterator(); i.hasNext();) {
					if (i.next().equals("default broker")) {
						defaultBroker = true;
						break;
					}
				}
				
				// With five or fewer brokers, production tariffs and the positive-withdraw tariffs
				// are both played.
				if(brokerCount <= 5)
				{
					play_production = true;	
					play_positive = true;
				}else{
					play_production = false;	// Publish a production rate?
					play_positive = false;		// Publish tariff with positive rates at begining?
				}
				
				if(singleOpponent)
				{
					play_aggressive = false;
					if (defaultBroker) {
						REVOKE_UP_TARIFF = true;
						play_aggressive = false;	
					}
				}
				
				allTariffs = new HashSet<TariffSpecification>();

				// Base rate for the opening tariffs, shifted by the market setup: -0.245 against
				// only the default broker, -0.035 against a single other opponent, otherwise
				// -0.0175.
				double bottomLine = 0 
									  + wholesaleStrategy.getDistributionCosts()
									  + wholesaleStrategy.getClearingPrice(timeslotRepo.currentSerialNumber());
				if (singleOpponent) {
					if (defaultBroker) {
						bottomLine += -0.245;
					} else {
						bottomLine += -0.035;
					}
				} else {
					bottomLine += -0.0175;
				}

				DevLogger.systemOut(
						DevLogger.LOG_TARIFF,
						"Strategic Variables: "
								+ "\n\t"  + "Distribution Cost: "
								+ wholesaleStrategy.getDistributionCosts() + "\n\t"
								+ "Clearing Price: "
								+ wholesaleStrategy.getClearingPrice(timeslotRepo
										.currentSerialNumber()) + "\n\t" + "Bottomline: "
								+ bottomLine + "\n\t" + "Default broker in game: "
								+ defaultBroker + "\n\t" + "Single Opponent: "
								+ singleOpponent + "\n\t" + "Play production: "
								+ play_production + "\n\t" + "Play aggressive: "
								+ play_aggressive + "\n\t" + "REVOKE_DOWN_TARIFF: "
								+ REVOKE_DOWN_TARIFF + "\n\t" 
								+ "REVOKE_UP_TARIFF: "
								+ REVOKE_UP_TARIFF + "\n\t" 
								+ "REVOKE_DOWN__PROD_TARIFF: "
								+ REVOKE_DOWN_PROD_TARIFF + "\n\t" 
								+ "REVOKE_UP_PROD_TARIFF: "
								+ REVOKE_UP_PROD_TARIFF + "\n\t" 
								+ "EVAL_TARIFF_STEPS: "
								+ EVAL_TARIFF_STEPS + "\n\t" 
								+ "EVAL_PROD_TARIFF_STEPS: "
								+ EVAL_PROD_TARIFF_STEPS);
				log.info("Strategic Variables: "
								+ "\n\t"  + "Distribution Cost: "
								+ wholesaleStrategy.getDistributionCosts() + "\n\t"
								+ "Clearing Price: "
								+ wholesaleStrategy.getClearingPrice(timeslotRepo
										.currentSerialNumber()) + "\n\t" + "Bottomline: "
								+ bottomLine + "\n\t" + "Default broker in game: "
								+ defaultBroker + "\n\t" + "Single Opponent: "
								+ singleOpponent + "\n\t" + "Play production: "
								+ play_production + "\n\t" + "Play aggressive: "
								+ play_aggressive + "\n\t" + "REVOKE_DOWN_TARIFF: "
								+ REVOKE_DOWN_TARIFF + "\n\t" 
								+ "REVOKE_UP_TARIFF: "
								+ REVOKE_UP_TARIFF + "\n\t" 
								+ "REVOKE_DOWN__PROD_TARIFF: "
								+ REVOKE_DOWN_PROD_TARIFF + "\n\t" 
								+ "REVOKE_UP_PROD_TARIFF: "
								+ REVOKE_UP_PROD_TARIFF + "\n\t" 
								+ "EVAL_TARIFF_STEPS: "
								+ EVAL_TARIFF_STEPS + "\n\t" 
								+ "EVAL_PROD_TARIFF_STEPS: "
								+ EVAL_PROD_TARIFF_STEPS);
				
				// Publishes four tariffs, for i = 3 down to 0. In the non-aggressive case the
				// rates are bottomLine - 0.0105, -0.007, -0.0035 and +0; initialWithdraw is -0.0,
				// which publishComputedTariff treats as zero. In the aggressive case the withdraw
				// payments are 1.5, 1.0, 0.5 and 0, and the rates step by -0.0025·i², so i = 3
				// gives bottomLine - 0.0225.
				for (int i = 3; i >= 0; i--) {
					TariffSpecification tmp = null;
					if(play_aggressive)
					{
						tmp = publishComputedTariff(
								PowerType.CONSUMPTION,
								0.5*i,
								(bottomLine + i * i * -0.0025), 
								null);
					}else{
						tmp = publishComputedTariff(
								PowerType.CONSUMPTION,
								initialWithdraw,
								(bottomLine + i * -0.0035), 
								null);
					}
					
					// Kept so that revokeInitialTariffs can supersede these exact specifications
					// later.
					initialTariffs.add(tmp);
		
					log.info("Creating initial Tariff - " + tmp + " "
							+ tmp.getRates().get(0));
				}
				lastPublish = lastTimeslot;

				// production tariffs
				if(play_production)
				{
					// Subtracting the negated distribution cost adds it. For example, a clearing
					// price of -0.05 and a distribution cost of -0.02 give 0.05 - 0.02 - 0.00115 =
					// 0.02885, which is capped to 0.020001 below.
					double prodRate = (Math.max(-wholesaleStrategy.getClearingPrice(lastTimeslot), 0.035)) 
					  - (-wholesaleStrategy.getDistributionCosts()) + (-0.00115);
					if (prodRate > 0.021) {
						prodRate = 0.020001;
					}
					// Rates under 0.0149 are not published. Otherwise two tariffs go out, the
					// second 0.0025 lower than the first, and lastProdPublish is set only in that
					// case.
					if (!(prodRate < 0.0149)) {
						final TariffSpecification tmpProd = new TariffSpecification(
								brokerContext.getBroker(), PowerType.PRODUCTION);
						final Rate tmpRate = new Rate().withValue(prodRate);
						tmpProd.addRate(tmpRate);
						publishTariff(tmpProd);  
						final TariffSpecification tmpProd2 = new TariffSpecification(
								brokerContext.getBroker(), PowerType.PRODUCTION);
						final Rate tmpRate2 = new Rate().withValue(prodRate-0.0025);
						tmpProd2.addRate(tmpRate2);
						publishTariff(tmpProd2);
						
						lastProdPublish = lastTimeslot;
						
					}
				}
	}

	
	/**
	 * Revokes initial tariffs, superseding each by a cheaper one
	 */
	public void revokeInitialTariffs() {

		TariffSpecification tmp = null;
    	lastTimeslot = timeslotRepo.currentSerialNumber() - 1;


				// The supersede rates step down by 0.003 in list order; for example, the first
				// entry gets bottomLine - 0.005 and the second bottomLine - 0.008.
				double bottomLine = 0	+ wholesaleStrategy.getDistributionCosts()
						  				+ wholesaleStrategy.getClearingPrice(lastTimeslot)
						  				+ (-0.015);
				int j = 0;
				for (Iterator<TariffSpecification> i = initialTariffs.iterator(); i
						.hasNext();) {
					tmp = i.next();
					
					// A withdraw payment of -4.0 is negative, so publishComputedTariff gives each
					// replacement the long minimum duration. That method also revokes tmp before
					// publishing the new tariff.
					TariffSpecification newTariff = publishComputedTariff(
							PowerType.CONSUMPTION,
							-4.0,
							(bottomLine - 0.005 + j++ * -0.003),
							tmp);
					
					DevLogger.systemOut(
							DevLogger.LOG_TARIFF,
							"Revoking Tariff " + tmp);

					log.info("  -> Superseded by " + newTariff + " " + newTariff.getRates().get(0));

				}
				
				// Resets the consumption evaluation gate, so improveConsumptionTariff waits a
				// further EVAL_TARIFF_STEPS timeslots.
				lastPublish = lastTimeslot;				
	} 

	/**
	 * Checks whether controling constants like wholesaleStrategy.getLimit() should be readjusted.
	 */
	@Override
	public void checkLimits() {
		lastTimeslot = timeslotRepo.currentSerialNumber() - 1;
		// No limit adjustment happens before timeslot 420.
		if (lastTimeslot < 420){
			return;
		}
		double slotLimit = -0.0095;	// Grenzprofit
		
		// Each of the three figures is taken over the last 24 timeslots.
		double slotImbalance = wholesaleStrategy.getImbalanceCost(lastTimeslot, 24);
		double slotDist = wholesaleStrategy.getDistributionCosts(lastTimeslot, 24);
		double slotClear = wholesaleStrategy.getRelativeClearingPrice(lastTimeslot, 24);		

		if (!play_production) {
		}

		// Raises the limit by 0.005, toward zero, when imbalance costs are mild and clearing is
		// cheap, stopping once the limit reaches -0.0375. For example, -0.05 becomes -0.045.
		// Raises are spaced more than 5 timeslots apart, with lastLimitDown as the timer.
		if (slotImbalance > -0.015) {
			if (slotClear < -0.0275) {

				if (wholesaleStrategy.getLimit() < -0.0375) {
					if (lastTimeslot - lastLimitDown > 5) {
						wholesaleStrategy.setLimit(wholesaleStrategy.getLimit() + 0.005);
						lastLimitDown = lastTimeslot;
					}
				}
			}
		}

		// Lowers the limit by 0.005 under the opposite conditions, down to no less than about
		// -0.06, with lastLimitUp as the spacing timer. The imbalance tests here and above never
		// both hold, so only one branch can change the limit per call.
		if (slotImbalance < -0.0220) {
			if (slotClear > -0.0275) {
				if (wholesaleStrategy.getLimit() > -0.055) {
					if (lastTimeslot - lastLimitUp > 5) {
						wholesaleStrategy.setLimit(wholesaleStrategy.getLimit() - 0.005);
						lastLimitUp = lastTimeslot;
					}
				}
			}
		}

	}

	/**
	 * Records newly published tariffs and adjusts the own consumption tariffs based on the market share
	 */
	@Override
	public void improveTariffs() {

		lastTimeslot = timeslotRepo.currentSerialNumber() - 1;

		DevLogger.systemOut(DevLogger.LOG_TARIFF,"############### last TS: "+lastTimeslot+" ###############");
		DevLogger.systemOut(DevLogger.LOG_TARIFF,"improveTrariffs executing in Tick "+tic);
		DevLogger.systemOut(DevLogger.LOG_TARIFF, " [ Dist: "+ wholesaleStrategy.getDistributionCosts(timeslotRepo.currentSerialNumber())+" Balance: " +  wholesaleStrategy.getImbalanceCost(timeslotRepo.currentSerialNumber())+" Clearing: " + wholesaleStrategy.getRelativeClearingPrice(timeslotRepo.currentSerialNumber())+" ]");

		tic++;

		// Either share may be null; the matching improvement step is then skipped for this call.
		Double myShare = wholesaleStrategy.distributionMarketShare(lastTimeslot);
		Double myProdShare = wholesaleStrategy.getProductionShare(lastTimeslot);

		// allTariffs is created in createInitialTariffs, so this loop needs that method to have
		// run first. The set makes each specification get logged only once.
		for (TariffSpecification spec : tariffRepo.findAllTariffSpecifications()) {
			 if(!allTariffs.contains(spec)){
				 allTariffs.add(spec);
				 DevLogger.systemOut(DevLogger.LOG_TARIFF,"Tariff: "+spec +" Rates:" + spec.getRates() + " EarlyWithdrawPayment:" + spec.getEarlyWithdrawPayment() + " ["+spec.getMinDuration()+"]"+ " PeriodicPayment:" + spec.getPeriodicPayment() + " [ " + spec.getPowerType() + " ]");
			 }					 
		}

		if (myShare != null) {
			improveConsumptionTariff(myShare);
		}
		if(play_production)
			if(myProdShare != null){
				improveProductionTariff(myProdShare);
			}
		DevLogger.systemOut(DevLogger.LOG_TARIFF,"############################################\n");
	}

	/**
	 * Publish a tariff with a single rate, optionally superseding and revoking an older one
	 */
	private TariffSpecification publishComputedTariff(PowerType pType,
			double newEarlyWithdrawPayment, double newRate, TariffSpecification revocationTariff) {
		final TariffSpecification tmp = new TariffSpecification(brokerContext.getBroker(), pType);
		// Three cases: a negative payment gets the long minimum duration, a positive one gets
		// 66000 ms, and zero, including -0.0, gets only the long minimum duration with no withdraw
		// payment set.
		if (newEarlyWithdrawPayment < 0) {
			tmp.withEarlyWithdrawPayment(newEarlyWithdrawPayment).withMinDuration(
					6048000000L); // 10 weeks
		} else if (newEarlyWithdrawPayment > 0) {
			tmp.withEarlyWithdrawPayment(newEarlyWithdrawPayment).withMinDuration(
					66000L);

		}
		else
		{
			tmp.withMinDuration(6048000000L); 
		}
		final Rate tmpRate = new Rate().withValue(newRate);
		tmp.addRate(tmpRate);

		// The new spec names the old one as superseded, and the old one is revoked before the new
		// one is published.
		if (revocationTariff != null) {
			tmp.addSupersedes(revocationTariff.getId());
			revokeTariff(revocationTariff);
		}
		publishTariff(tmp);
		return tmp;
	}

	
	/**
	 * Initial tariffs for interruptible consumption
	 */
	private void createInitialInterruptibleTariff(double bottomLine){
		
		final TariffSpecification initialTariff = new TariffSpecification(brokerContext.getBroker(), PowerType.INTERRUPTIBLE_CONSUMPTION);

		Rate initialRate = new Rate().withValue(bottomLine);
		initialRate.withMaxCurtailment(0.5);
		initialTariff.addRate(initialRate);

		publishTariff(initialTariff);

		initialTariffs.add(initialTariff);

		// The order is built from the published tariff, 1.5, and 0.9 times the tariff's rate.
		BalancingOrder order = new BalancingOrder(brokerContext.getBroker(), initialTariff, 1.5, initialRate.getValue()*0.9);
		brokerContext.sendMessage(order);
	}
	

	
	/**
	 * Adjusts the own consumption tariffs according to the own market share
	 */
	private void improveConsumptionTariff(Double myShare) {

		List<TariffSpecification> tmpTariffList = tariffRepo
		.findTariffSpecificationsByBroker(brokerContext.getBroker());

		// bottomRate starts at 0.0, so only own consumption tariffs with a negative rate can
		// become bottomRateTariff. topRate starts at negative infinity, so any eligible tariff can
		// become topRateTariff.
		double topRate = Double.NEGATIVE_INFINITY;
		TariffSpecification topRateTariff = null;

		TariffSpecification bottomRateTariff = null;
		double bottomRate = 0.0;

		Double KPI = wholesaleStrategy.getMarketPosition(lastTimeslot);
		Double currentBalance = wholesaleStrategy.getBalanceAmount(lastTimeslot);
		Double netKPI = null;
		if(KPI!=null && currentBalance!=null)
			netKPI = (KPI-currentBalance);
		
		DevLogger.systemOut(DevLogger.LOG_TARIFF,tariffSuccessEvaluator.toString());
		
		// Only the first rate of each own, unrevoked consumption tariff is compared.
		for (int i = tmpTariffList.size()-1; i >= 0; i--) {
			

			if (!getRevokedTariffs().contains(tmpTariffList.get(i))
					&& tmpTariffList.get(i).getPowerType().isConsumption()) {
				if (tmpTariffList.get(i).getRates().get(0).getValue() > topRate) {
					topRate = tmpTariffList.get(i).getRates().get(0).getValue();
					topRateTariff = tmpTariffList.get(i);
				}
				if (tmpTariffList.get(i).getRates().get(0).getValue() < bottomRate) {
					bottomRate = tmpTariffList.get(i).getRates().get(0).getValue();
					bottomRateTariff = tmpTariffList.get(i);
				}
				// When it is unset, livingBottomLine takes topRate as it stands at the first
				// eligible tariff, which is that tariff's own rate.
				if (livingBottomLine == 0) {
					livingBottomLine = topRate;
				}
			}
		}

		// target share and the tolerated band around it
		double fairShare = (defaultBroker && singleOpponent) ? 0.8
				: 1.0 / (wholesaleStrategy.getBrokerListSize() - (defaultBroker ? 1 : 0));
		double tolerance = Math.max(0.07, (8 - (wholesaleStrategy.getBrokerListSize() - 1)) / 100.0);
		// For example, with 4 brokers and no default broker: fairShare is 0.25, tolerance is
		// max(0.07, 0.05) = 0.07, targetShare is 0.3, topShare is 0.44 and bottomShare is 0.2293.
		double targetShare = (fairShare * 1.2 > 0.2) ? fairShare * 1.2 : 0.2;
		double topShare = targetShare + tolerance * 2.0;
		double bottomShare = targetShare - tolerance * 1.01;
		// Unboxes myShare; improveTariffs calls this method only when myShare is non-null.
		double share = myShare;
		DevLogger.systemOut(DevLogger.LOG_TARIFF, "Ziel/Bottom/Topshare: " + targetShare + "/" + bottomShare + "/" + topShare + "(" + share + ")");
		DevLogger.systemOut(DevLogger.LOG_TARIFF, "  LivingBottom: " + livingBottomLine);

		// publish a tariff with a positive withdraw payment at fixed ticks
		if (play_positive && (tic == 18 || tic == 58 || tic == 98 || tic == 140)) {
			// A positive payment of 40.0 gives the 66000 ms minimum duration. The return skips the
			// share evaluation for this call, and lastPublish is still reset.
			publishComputedTariff(PowerType.CONSUMPTION, 40.0, livingBottomLine - 0.05, null);
			lastPublish = lastTimeslot;
			return;
		}

		if (tic == 25) {
			EVAL_TARIFF_STEPS *= 2;
		}
		if (tic == 75) {
			EVAL_TARIFF_STEPS *= 2;
		}
		if (tic == 150) {
			EVAL_TARIFF_STEPS *= 2;
		}
		DevLogger.systemOut(DevLogger.LOG_TARIFF, "...Checking lastTimeslot(" + lastTimeslot + ") against lastPublish("
				+ lastPublish + ") [" + EVAL_TARIFF_STEPS + "]");

		double slotImbalance = wholesaleStrategy.getImbalanceCost(lastTimeslot);
		double slotDist = wholesaleStrategy.getDistributionCosts(lastTimeslot);
		double slotClear = wholesaleStrategy.getRelativeClearingPrice(lastTimeslot);
		double slotProduction = play_production ? wholesaleStrategy.getProductionCost(lastTimeslot).doubleValue() : 0.0;
		// costLine adds the imbalance, distribution and clearing figures for the last timeslot,
		// plus the -0.0075 limit, and the production cost when production is played.
		double slotLimit = -0.0075;
		// lowest rate that still covers the costs
		double costLine = play_production ? slotImbalance + slotDist + slotClear + slotLimit + slotProduction
				: slotImbalance + slotDist + slotClear + slotLimit;

		// Nothing is published until more than EVAL_TARIFF_STEPS timeslots have passed since
		// lastPublish; the three branches below are exclusive.
		if (lastTimeslot - lastPublish > EVAL_TARIFF_STEPS) {
			double currentWithdraw = this.withdrawAmount;
			// Share below bottomShare. The reference rate is moved up by 0.0035 only while it is
			// not above costLine; otherwise nothing is published.
			if (share < bottomShare) {
				DevLogger.systemOut(DevLogger.LOG_TARIFF, "Ich hab zu wenig");
				if (livingBottomLine > costLine) {
					// Starting from -0.0, adding 0.025 exceeds 0, so withdrawAmount becomes 0.0.
					this.withdrawAmount = (currentWithdraw + 0.025 > 0.0) ? 0.0 : currentWithdraw + 0.025;
					DevLogger.systemOut(DevLogger.LOG_TARIFF, "LivingBottomline (" + livingBottomLine + ") below " + costLine + " -- don't publish");
				} else {
					double raisedBottom = livingBottomLine + 0.0035;
					// The raise is capped at costLine. For example, with a livingBottomLine of
					// -0.12 and a costLine of -0.10, the result is -0.1165; with a costLine of
					// -0.118, it is clamped to -0.118.
					livingBottomLine = (raisedBottom < costLine) ? raisedBottom : costLine;
					// The tariff with the lowest rate is replaced only when REVOKE_DOWN_TARIFF is
					// set.
					TariffSpecification revocationTariff = (REVOKE_DOWN_TARIFF && bottomRateTariff != null) ? bottomRateTariff
							: null;
					if (revocationTariff != null) {
						DevLogger.systemOut(DevLogger.LOG_TARIFF, "Revoking Tariff " + bottomRateTariff);
					}
					// Publishes numbered 0, 4, 8 and so on by rotateCount get an extra 0.00905
					// discount.
					double extraDiscount = (rotateCount++ % 4 == 0) ? 0.00905 : 0.0;
					double newRate = livingBottomLine - extraDiscount;
					TariffSpecification newTariff = publishComputedTariff(PowerType.CONSUMPTION, currentWithdraw,
							newRate, revocationTariff);
					String msg = "Improved Tariff - " + newTariff + " " + newTariff.getRates().get(0);
					log.info(msg);
					DevLogger.systemOut(DevLogger.LOG_TARIFF, msg);
					lastPublish = lastTimeslot;
				}
			} else if (share <= targetShare + 0.03 && tic > 5 && defend_last_tic + defend_pause < tic && tic < 55
					&& livingBottomLine - 0.0036 <= costLine) {
				// Defence runs only between ticks 6 and 54, at or below 0.03 above the target
				// share, and only while the lowered rate stays at or under costLine. It publishes
				// 0.0036 under the reference, or 0.0072 on every fourth rotation, and supersedes
				// nothing. livingBottomLine itself is left unchanged.
				double extraDiscount = (rotateCount++ % 4 == 0) ? 0.0036 : 0.0;
				double newRate = livingBottomLine - 0.0036 - extraDiscount;
				TariffSpecification newTariff = publishComputedTariff(PowerType.CONSUMPTION, currentWithdraw, newRate,
						null);
				log.info("Defending Tariff - " + newTariff + " " + newTariff.getRates().get(0));
				DevLogger.systemOut(DevLogger.LOG_TARIFF, "Defending Tariff in tic " + tic + "(" + defend_last_tic + "):" + newTariff
						+ " " + newTariff.getRates().get(0));
				defend_last_tic = tic;
				// The pause grows after each defence. For example, a defence at tick 8 sets the
				// pause to 10, so the next one needs tick 19 or later.
				defend_pause += 5;
				lastPublish = lastTimeslot;
			} else if (share > topShare && (tic > 30 || singleOpponent && tic > 10) && livingBottomLine > -0.4) {
				DevLogger.systemOut(DevLogger.LOG_TARIFF, "Ich hab zu viel");
				if (singleOpponent && defaultBroker) {
					livingBottomLine -= 0.0249;
				} else {
					livingBottomLine -= 0.0049;
				}
				// Against only the default broker, the highest-rate tariff is always replaced when
				// one exists, even if REVOKE_UP_TARIFF is false.
				TariffSpecification revocationTariff = ((REVOKE_UP_TARIFF || (singleOpponent && defaultBroker))
						&& topRateTariff != null) ? topRateTariff : null;
				if (revocationTariff != null) {
					DevLogger.systemOut(DevLogger.LOG_TARIFF, "Revoking Tariff " + topRateTariff);
				}
				TariffSpecification newTariff = publishComputedTariff(PowerType.CONSUMPTION, currentWithdraw,
						livingBottomLine, revocationTariff);
				String msg = "Improved Tariff - " + newTariff + " " + newTariff.getRates().get(0);
				log.info(msg);
				DevLogger.systemOut(DevLogger.LOG_TARIFF, msg);
				lastPublish = lastTimeslot;
			}
		}
	}

	
	/**
	 * Adjusts the own production tariffs according to the production share
	 */
	private void improveProductionTariff(Double share) {

		// own, not revoked production tariffs
		List<TariffSpecification> tmpTariffList = tariffRepo
		.findTariffSpecificationsByPowerType(PowerType.PRODUCTION);

		// Ownership is checked by broker username, since the repository query returns production
		// tariffs of all brokers. bottomRate and topRate stay at infinity and 0.0 when none are
		// found.
		double bottomRate = Double.POSITIVE_INFINITY;
		TariffSpecification bottomRateTariff = null;
		
		double topRate = 0.0;
		TariffSpecification topRateTariff = null;
		
		for (int i = tmpTariffList.size()-1; i >= 0; i--) {
			if (!getRevokedTariffs().contains(tmpTariffList.get(i))
					&& tmpTariffList.get(i).getBroker().getUsername()
					.equals(brokerContext.getBrokerUsername())) {
				if (tmpTariffList.get(i).getRates().get(0).getValue() < bottomRate) {
					bottomRate = tmpTariffList.get(i).getRates().get(0).getValue();
					bottomRateTariff = tmpTariffList.get(i);
				}
				if (tmpTariffList.get(i).getRates().get(0).getValue() > topRate) {
					topRate = tmpTariffList.get(i).getRates().get(0).getValue();
					topRateTariff = tmpTariffList.get(i);
				}
			}
		}
		// Production tariffs are reconsidered only every EVAL_PROD_TARIFF_STEPS timeslots; shares
		// between 0.5 and 0.8 publish nothing.
		if (lastTimeslot - lastProdPublish > EVAL_PROD_TARIFF_STEPS)
		{
			double highShareLimit = 0.8;
			double lowShareLimit = 0.5;
			//if too much share
			if (share > highShareLimit) {
				DevLogger.systemOut(
						DevLogger.LOG_TARIFF,
						"Production zu viel");
	
				// For example, with a share of 0.9 and a lowest rate of 0.02, the new rate is 0.02
				// - 0.0008 = 0.0192. It is published only if it stays positive.
				double newRate = bottomRate - (0.008*(share-highShareLimit)); //underbid it!
				if (newRate > 0) {
					TariffSpecification tmpProd = new TariffSpecification(brokerContext.getBroker(),	PowerType.PRODUCTION);
					// The withdraw payment scales with the rate, e.g. 0.0192 gives -1.92.
					tmpProd.withEarlyWithdrawPayment(-newRate*100).withMinDuration(TimeService.WEEK); // 1 week
					
					// When lowering, the highest-rate own production tariff is superseded if
					// REVOKE_DOWN_PROD_TARIFF is set.
					if (REVOKE_DOWN_PROD_TARIFF && topRateTariff != null){
						tmpProd.addSupersedes(topRateTariff.getId());
						DevLogger.systemOut(DevLogger.LOG_TARIFF, 	"Revoking Production Tariff " + tmpProd);
						revokeTariff(topRateTariff);
					}
					tmpProd.addRate(new Rate().withValue(newRate));
					publishTariff(tmpProd);
					DevLogger.systemOut(
							DevLogger.LOG_TARIFF,
							"\t\tImproving Prod Tariff - " + tmpProd + " " + tmpProd.getRates().get(0));
					lastProdPublish = lastTimeslot;
					
				}
	
			}
			//if not enough then offer greedy
			else if (share < lowShareLimit){
				
				DevLogger.systemOut(
						DevLogger.LOG_TARIFF,
						"Production zu wenig");
				
				// No raise is made once the highest own production rate is above about 0.035.
				if(topRate > 0.0350001){
					DevLogger.systemOut(
							DevLogger.LOG_TARIFF,
							"Production OldTopLine (" + topRate +") already too great...don't publish!");
				}else{
					// For example, with a share of 0.3 and a top rate of 0.02, the new rate is
					// 0.021 and the withdraw payment is -2.1. With no own tariff, topRate is 0, so
					// the rate is at most 0.0025.
					double newRate = topRate + (0.005 * (lowShareLimit-share)); // go above
					TariffSpecification tmpProd = new TariffSpecification(brokerContext.getBroker(),	PowerType.PRODUCTION);
					tmpProd.withEarlyWithdrawPayment(-newRate*100).withMinDuration(TimeService.WEEK); // 1 week
				
					// When raising, the lowest-rate own production tariff is superseded if
					// REVOKE_UP_PROD_TARIFF is set.
					if (REVOKE_UP_PROD_TARIFF && bottomRateTariff != null){
						tmpProd.addSupersedes(bottomRateTariff.getId());
						DevLogger.systemOut(DevLogger.LOG_TARIFF, 	"Revoking Production Tariff " + tmpProd);
						revokeTariff(bottomRateTariff);
					}
					tmpProd.addRate(new Rate().withValue(newRate));
					publishTariff(tmpProd);
					DevLogger.systemOut(
							DevLogger.LOG_TARIFF,
							"\t\tImproving Prod Tariff - " + tmpProd + " " + tmpProd.getRates().get(0));
					lastProdPublish = lastTimeslot;
				}	
			}
		}
	}

	
	/**
	 * Generates an interruptible tariff and a balancing order for it.
	 * It makes a CONSTANT amount of MWh available for tariff subscription and balancing.
	 */
	private void improveInterruptableTariff(Double expected_interrupt) {
		
		TariffSpecification tmpTariff = new TariffSpecification(brokerContext.getBroker(), PowerType.INTERRUPTIBLE_CONSUMPTION);
		
		Rate newRate = new Rate().withValue(expected_interrupt);
		newRate.withMaxCurtailment(0.5);

		
		tmpTariff.addRate(newRate);
		publishTariff(tmpTariff);
		
		// The order passes 1.5 when recent imbalance costs are mostly negative and -0.5 otherwise,
		// each time with 0.9 times the tariff's rate.
		if (isBalanceNegative()) {
			BalancingOrder order = new BalancingOrder(brokerContext.getBroker(), tmpTariff, 1.5, newRate.getValue()*0.9);
			brokerContext.sendMessage(order);
			
		}else{			
			
			BalancingOrder order = new BalancingOrder(brokerContext.getBroker(), tmpTariff, -0.5, newRate.getValue()*0.9);
			brokerContext.sendMessage(order);
		}
	}

	// true if most of the recent imbalance costs are negative
	private boolean isBalanceNegative() {
		double timeWindow = 25;
		double negativePoints = 0;
		List<Tuple<Double, Double>> onFly = wholesaleStrategy.getImbalanceCostsWithEnergy();
		// Keeps the 24 entries that come before the last one, and needs at least 25 entries; with
		// fewer, subList throws IndexOutOfBoundsException.
		onFly = onFly.subList(onFly.size()-(int)timeWindow, onFly.size()- 1);
		
		for (Iterator<Tuple<Double, Double>> i = onFly.iterator(); i.hasNext();) {
			// Each entry with a negative second component counts +1 and every other entry counts
			// -1.
			if (i.next().second < 0) {
				negativePoints++;
			} else {
				negativePoints--;
			}
		}
		
		// A tie, including zero entries, returns false.
		if(negativePoints > 0){
			return true;
		}
		else
		{
			return false;
		}
	}

}
