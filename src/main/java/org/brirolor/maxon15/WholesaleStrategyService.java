/*
 * Runs the wholesale strategy. initialize creates a SimpleStrategy from the broker context and
 * hands it a freshly reset ProductionManager. activate submits one order per enabled timeslot,
 * sized from the portfolio manager's usage. The handleMessage overloads route server messages into
 * the strategy and its wholesale cost calculator, scaling by 1000 between kWh and MWh along the
 * way. Every handler uses the strategy field, so initialize must run before any message or
 * activation.
 */
package org.brirolor.maxon15;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.brirolor.common.BalancingTransaction;
import org.brirolor.common.ClearedTrade;
import org.brirolor.common.Competition;
import org.brirolor.common.DistributionTransaction;
import org.brirolor.common.MarketPosition;
import org.brirolor.common.MarketTransaction;
import org.brirolor.common.Order;
import org.brirolor.common.Orderbook;
import org.brirolor.common.TariffTransaction;
import org.brirolor.common.Timeslot;
import org.brirolor.common.msg.BalanceReport;
import org.brirolor.common.msg.DistributionReport;
import org.brirolor.common.msg.MarketBootstrapData;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.maxon15.wholesaleStrategy.SimpleStrategy;
import org.brirolor.maxon15.wholesaleStrategy.WholesaleStrategy;
import org.brirolor.samplebroker.PortfolioManagerService;
import org.brirolor.samplebroker.interfaces.Activatable;
import org.brirolor.samplebroker.interfaces.BrokerContext;
import org.brirolor.samplebroker.interfaces.Initializable;
import org.brirolor.samplebroker.interfaces.PortfolioManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WholesaleStrategyService implements WholesaleService, Initializable, Activatable {
	protected static final Logger log = Logger.getLogger(WholesaleStrategyService.class);

	/**
	 * Created in initialize and null until then.
	 */
	private WholesaleStrategy strategy;
	@Autowired
	private TimeslotRepo timeslotRepo;
	@Autowired
	private PortfolioManager portfolioManager;
	@Autowired
	private ProductionManager productionManager;
	@Autowired
	private PortfolioManagerService portfolioManagerService;

	@Override
	public void initialize(BrokerContext context) {
		strategy = new SimpleStrategy(context);
		// Empties any production data recorded earlier before the new strategy starts reading it.
		productionManager.reset();
		strategy.setProductionManager(productionManager);

	}

	@Override
	public WholesaleStrategy getStrategy() {
		return strategy;
	}

	@Override
	public void activate(int timeslotIndex) {
		// Current timeslot serial; the lead time of each target timeslot is its serial minus this.
		int serialNumber = timeslotRepo.currentSerialNumber();
		double[] predictions = portfolioManager.getPredictions(timeslotIndex);
		String str = "[";
		if (predictions != null) {
			for (double d : predictions) {
				str += d + "|";
			}
		}
		str += "]";

		for (Timeslot timeslot : timeslotRepo.enabledTimeslots()) {
			// The usage is stored as the prediction made at timeslotIndex for that target
			// timeslot, before the order is sized.
			double myUsage = portfolioManager.myCollectUsage(timeslot);

			portfolioManager.registerPrediction(timeslotIndex, timeslot.getSerialNumber(), myUsage);
			double orderMulti = 1.0;
			// the next three timeslots are ordered in full, later ones reduced once the game is advanced
			if (!(serialNumber + 3 == timeslot.getSerialNumber() || serialNumber + 2 == timeslot.getSerialNumber() || serialNumber
					+ 1 == timeslot.getSerialNumber())) {
				// From serial 410 on, targets four or more slots ahead get 90% of usage up to
				// serial 469 and 85% after, e.g. current 480 and target 490 order 0.85 of usage.
				if (serialNumber >= 410) {
					if (serialNumber >= 410 && serialNumber < 470) {
						orderMulti = 0.9d;
					} else {
						orderMulti = 0.85d;
					}
				}
			}
			// The third argument is the lead time, e.g. 3 for target 483 at current 480.
			strategy.submitOrder(timeslot.getSerialNumber(), myUsage * orderMulti,
					timeslot.getSerialNumber() - serialNumber);
		}
	}

	public void handleMessage(Properties properties) {
		String strDFee = properties
				.getProperty("distributionutility.distributionUtilityService.distributionFee");
		String strPFee = properties.getProperty("tariffmarket.tariffMarketService.publicationFee");
		// An absent or non-numeric property makes the Double constructor throw, so neither fee is
		// set in that case.
		strategy.setDistributionCosts(new Double(strDFee));
		strategy.setPublicationFee(new Double(strPFee));
	}

	public synchronized void handleMessage(Orderbook orderbook) {
	}

	public void handleMessage(Competition competition) {
		for (String broker : competition.getBrokers()) {
			strategy.addToBrokerList(broker);
			System.out.println("Broker join Competition: " + broker);
		}
	}

	public synchronized void handleMessage(MarketTransaction mtx) {
		// Only positive quantities are recorded; the price is divided by 1000 and the quantity
		// multiplied by 1000, e.g. 40 and 2 MWh become 0.04 and 2000.
		if (mtx.getMWh() > 0) {
			strategy.addClearingPrice(mtx.getTimeslotIndex(), mtx.getPrice() / 1000, mtx.getMWh() * 1000);
			Order order = strategy.getLastOrder().get(mtx.getTimeslotIndex());
			// If the trade quantity equals the last order's, that timeslot's entry is set to null;
			// a different quantity leaves the order in place.
			if (order == null)
				log.error("order corresponding to market tx " + mtx + " is null");
			else if (mtx.getMWh() == order.getMWh())
				strategy.getLastOrder().put(mtx.getTimeslotIndex(), null);
				
		}


	}

	public synchronized void handleMessage(BalancingTransaction btx) {
		log.info("Balancing tx: " + btx.getCharge());

		DevLogger.systemOut(DevLogger.LOG_TU,"Balance: " + btx.getKWh() + " (TS: " + btx.getPostedTimeslotIndex() + ")");

		// Stored in MWh, so getBalanceAmount below returns the summed value in MWh.
		strategy.addBalanceAmount(btx.getPostedTimeslotIndex(), btx.getKWh() / 1000);

		strategy.addBalance(btx.getPostedTimeslotIndex(), btx.getCharge(), btx.getKWh());

		Double marketPos = strategy.getMarketPosition(btx.getPostedTimeslotIndex());
		Double balanceAmount = strategy.getBalanceAmount(btx.getPostedTimeslotIndex());
		// Cost per MWh is the charge over 1000 divided by the gap between market position and
		// balance amount, e.g. charge -50, position 2.0 and balance 1.5 give -0.05 / 0.5 = -0.1;
		// it is added twice, once alone and once with the gap. Without both values a fixed -0.005
		// is added.
		if (marketPos != null && balanceAmount != null) {
			strategy.addImbalanceCosts(btx.getCharge() / 1000
					/ (marketPos - balanceAmount));
			strategy.addImbalanceCosts(btx.getCharge() / 1000
					/ (marketPos - balanceAmount), marketPos - balanceAmount);
		} else {
			strategy.addImbalanceCosts(-0.005);
		}

		strategy.getWholesaleCostCalculator().addBalanceCosts(btx.getPostedTimeslotIndex(), btx.getCharge(), btx.getKWh());
		
		// These branches only log sign pairs of amount and charge, and DevLogger prints nothing
		// for LOG_BALANCE while its mode is 0.
		if(balanceAmount < 0 && btx.getCharge() < 0){
			DevLogger.systemOut(DevLogger.LOG_BALANCE,"Negative Menge " + balanceAmount + " und negative Cashflow " + btx.getCharge());
		}else if(balanceAmount > 0  && btx.getCharge() > 0){
			DevLogger.systemOut(DevLogger.LOG_BALANCE,"Positive Menge " + balanceAmount + " und positiver Cashflow " + btx.getCharge());
		}else if(balanceAmount > 0  && btx.getCharge() < 0){
			DevLogger.systemOut(DevLogger.LOG_BALANCE,"Positive Menge " + balanceAmount + " und negativer Cashflow " + btx.getCharge());
		}else if(balanceAmount < 0  && btx.getCharge() > 0){
			DevLogger.systemOut(DevLogger.LOG_BALANCE,"Negative Menge " + balanceAmount + " und positiver Cashflow " + btx.getCharge());
		}
	}


	public synchronized void handleMessage(MarketPosition marketPos) {
		// The overall balance is multiplied by 1000 before it reaches the cost calculator.
		strategy.getWholesaleCostCalculator().addMarketPosition(marketPos.getTimeslotIndex(),
				marketPos.getOverallBalance() * 1000);

	}

	public synchronized void handleMessage(TariffTransaction dtx) {
		if (dtx.getCharge() == 0 && dtx.getKWh() == 0)
			return;

		// Production kWh is passed with its sign unchanged.
		if (dtx.getTxType() == TariffTransaction.Type.PRODUCE) {
			strategy.getWholesaleCostCalculator().addProduction(dtx.getPostedTimeslotIndex(),
					dtx.getCharge(), dtx.getKWh());
		}


		// For consumption and withdrawal the kWh sign is flipped before it reaches the cost
		// calculator.
		if (dtx.getTxType() == TariffTransaction.Type.CONSUME
				|| dtx.getTxType() == TariffTransaction.Type.WITHDRAW) {
			strategy.getWholesaleCostCalculator().addConsumption(dtx.getPostedTimeslotIndex(),
					dtx.getCharge(), -dtx.getKWh());
		}
	}


	@SuppressWarnings("unused")
	public synchronized void handleMessage(BalanceReport br) {
	}


	@SuppressWarnings("unused")
	public synchronized void handleMessage(ClearedTrade mtx) {
	}

	public synchronized void handleMessage(DistributionTransaction dtx) {
		log.info("Distribution tx: " + dtx.getCharge());
		// Charge and kWh are forwarded unscaled, keyed by the posted timeslot.
		strategy.addDistributionCharge(dtx.getPostedTimeslotIndex(), dtx.getCharge(), dtx.getKWh());

	}

	public void handleMessage(MarketBootstrapData mbd) {
		// Bootstrap index i is stored as timeslot i + 24, with the same scaling as market
		// transactions. Zero-volume entries are skipped, and an exception for one entry, such as a
		// mwh array shorter than the price array, is printed and the loop goes on.
		for (int serialNumber = 0; serialNumber < mbd.getMarketPrice().length; serialNumber++) {
			try {
				if (mbd.getMwh()[serialNumber] != 0)
					strategy.addClearingPrice(serialNumber + 24,
							mbd.getMarketPrice()[serialNumber] / 1000,
							mbd.getMwh()[serialNumber] * 1000);

			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
	}

	public void handleMessage(DistributionReport report) {
		// Each total goes to the strategy divided by 1000 and to the consumption predictor
		// unscaled, both under the current serial number.
		strategy.addTotalDistConsumption(timeslotRepo.currentSerialNumber(), report.getTotalConsumption()/1000);
		portfolioManagerService.consumptionPredictor.addToTotalConsumption(timeslotRepo.currentSerialNumber(), report.getTotalConsumption());
		strategy.addTotalDistProduction(timeslotRepo.currentSerialNumber(), report.getTotalProduction()/1000);
		portfolioManagerService.consumptionPredictor.addToTotalProduction(timeslotRepo.currentSerialNumber(), report.getTotalProduction());
	}

}
