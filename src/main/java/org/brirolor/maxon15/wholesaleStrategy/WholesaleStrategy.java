/*
 * Base for wholesale strategies: collects per-timeslot market data through its add methods
 * (clearing prices by timeslot and by day and hour of week, balancing and distribution
 * transactions, distribution totals, imbalance costs) and leaves price and cost estimates to
 * subclasses. submitOrder turns a kWh need, less the broker's current market position, into three
 * equal orders with stepped limit prices. The share methods combine market position, balance
 * amount, own production from ProductionManager and distribution totals. Until
 * setProductionManager is called, production reads as 0.0.
 */
package org.brirolor.maxon15.wholesaleStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.brirolor.common.MarketPosition;
import org.brirolor.common.Order;
import org.brirolor.maxon15.DevLogger;
import org.brirolor.maxon15.ProductionManager;
import org.brirolor.samplebroker.interfaces.BrokerContext;

public abstract  class WholesaleStrategy
{
	
	protected final static Logger log = Logger.getLogger(WholesaleStrategy.class);
	protected final boolean SELL_ENERGY = false;
	/**
	 * Base per-kWh limit; submitOrder subtracts up to 0.0005 at random and then scales it by 1000.
	 */
	private double LIMIT = -0.045001;
	/**
	 * Added to the already scaled limit of each of the three orders, so successive orders differ
	 * by 0.003.
	 */
	private double LIMIT_STEP = 0.003;
	/**
	 * Default look-back of 96 timeslots used by the single-argument estimators.
	 */
	protected int HORIZON = 24*4;
	protected final ArrayList<String> brokerList;
	
	protected final BrokerContext broker;
	protected ProductionManager productionManager;
	protected final WholesaleCostCalculator wholesaleCostCalculator;
	
	/**
	 * Keeps only the latest order per timeslot; of the three orders from submitOrder the last one
	 * remains.
	 */
	protected final HashMap<Integer, Order> lastOrder;
	protected final HashMap<Integer, Order> lastSellOrder;
	protected final HashMap<Integer, Double> balanceAmount;
	/**
	 * Timeslot to (cost, amount); a second addBalance for the same timeslot replaces the first.
	 */
	protected Map<Integer, Tuple<Double, Double>> balanceTransactions;
	public final HashMap<Integer, Double> totalDistConsumption;
	public final HashMap<Integer, Double> totalDistProduction;
	protected Map<Integer, Tuple<Double, Double>> distTransactions;
	protected final List<Double> imbalanceCosts;
	protected final List<Tuple<Double, Double>> imbalanceCostsWithEnergy;
  protected Double distributionCosts;
  protected Double publicationFee;
	/**
	 * Timeslot to every (price, volume) pair reported for it, in arrival order.
	 */
	protected Map<Integer, List<Tuple<Double, Double>>> clearingPrices;
	/**
	 * Day of week 1 to 7 (timeslot / 24 % 7 + 1), then hour 0 to 23 (timeslot % 24), to (price,
	 * volume) pairs.
	 */
	protected Map<Integer, Map<Integer, List<Tuple<Double, Double>>>> clearingPricesBySlotInWeek;
  /**
   * One cost / amount ratio per addClearingPrice call, without its timeslot.
   */
  protected List<Double> clearingPrices3;

	public WholesaleStrategy(BrokerContext broker)
	{
		this.broker = broker;
		lastOrder = new HashMap<Integer, Order>();
		lastSellOrder = new HashMap<Integer, Order>();
		balanceAmount = new HashMap<Integer, Double>();
		balanceTransactions = new HashMap<Integer, Tuple<Double, Double>>();
		distTransactions = new HashMap<Integer, Tuple<Double, Double>>();
		totalDistConsumption = new HashMap<Integer, Double>();
		totalDistProduction = new HashMap<Integer, Double>();
		imbalanceCosts = new LinkedList<Double>();
		clearingPrices = new HashMap<Integer, List<Tuple<Double, Double>>>();
		clearingPricesBySlotInWeek = new HashMap<Integer, Map<Integer, List<Tuple<Double, Double>>>>();
    clearingPrices3 = new LinkedList<Double>();
	
		brokerList = new ArrayList<String>();
		imbalanceCostsWithEnergy = new ArrayList<>();
		wholesaleCostCalculator = new WholesaleCostCalculator();
	}
	
	public WholesaleCostCalculator getWholesaleCostCalculator()
	{
		return wholesaleCostCalculator;
	}
	
	public void setProductionManager(ProductionManager productionManager)
	{
		this.productionManager = productionManager;
	}
	
	public abstract Double getLimitPrice(int timeslot, double capacity);

	public abstract Double getRelativeClearingPrice(int timeslot);
	public abstract Double getRelativeClearingPrice(int timeslot, int timeslotsBack);

  public HashMap<Integer, Order> getLastOrder() {
    return lastOrder;
  }

  public abstract Double getClearingPrice(int timeslot);


	public abstract Double getImbalanceCost(int timeslot);
	public abstract Double getImbalanceCost(int timeslot, int timeslotsBack);

	public abstract Double getProductionCost(int timeslot);
	public abstract Double getProductionCost(int timeslot, int timeslotsBack);

	public abstract Double getDistributionCosts(int timeslot);
	public abstract Double getDistributionCosts(int timeslot, int timeslotsBack);
	
	public List<Tuple<Double, Double>> getImbalanceCostsWithEnergy(){
		return imbalanceCostsWithEnergy;
	}

  public Double getPublicationFee() {
    return publicationFee;
  }

  public void setPublicationFee(Double publicationFee) {
    this.publicationFee = publicationFee;
  }

  public void addToBrokerList(String pName)
	{
		brokerList.add(pName);
	}
	 
	public int getBrokerListSize() 
	{
		return brokerList.size(); 
	}
	
	public ArrayList<String> getBrokerList() 
	{
		return brokerList; 
	}
	
	public double getLimit()
	{
		return LIMIT;
	}
	
	public void setLimit(double pLimit)
	{
		LIMIT = pLimit;
	}
	
	/**
	 * Stores the balance amount that distributionMarketShare subtracts from the market position; a
	 * later call for the same timeslot overwrites it.
	 */
	public void addBalanceAmount(Integer pTimeslot, Double pAmount)
	{
		balanceAmount.put(pTimeslot, pAmount);
	}

	public Double getBalanceAmount(Integer pTimeslot)
	{
		return balanceAmount.get(pTimeslot);
	}

	public void addBalance(Integer pTimeslot, Double pCurCost, Double pAmount)
	{
		Tuple<Double, Double> t = new Tuple<Double, Double>(pCurCost, pAmount);
		balanceTransactions.put(pTimeslot, t);
	}
	
	public Tuple<Double, Double> getBalance(Integer pTimeslot)
	{
		return balanceTransactions.get(pTimeslot);
	}

  /**
   * Feeds distTransactions, whose first element SimpleStrategy.getCosts sums as distribution cost.
   */
  public void addDistributionCharge(Integer pTimeslot, Double pCurCost, Double pAmount)
	{
		Tuple<Double, Double> t = new Tuple<Double, Double>(pCurCost, pAmount);
		distTransactions.put(pTimeslot, t);
	}
	
	public Tuple<Double, Double> getDistribution(Integer pTimeslot)
	{
		return distTransactions.get(pTimeslot);
	}

	
	public void addTotalDistConsumption(Integer pTimeslot, Double pAmount)
	{
		totalDistConsumption.put(pTimeslot, pAmount);
	}
	
	/**
	 * Returns null for an unknown timeslot, as getTotalDistProduction does.
	 */
	public Double getTotalDistConsumption(Integer pTimeslot)
	{
		if (totalDistConsumption.containsKey(pTimeslot))
			return totalDistConsumption.get(pTimeslot);
		return null;
	}
	
	public void addTotalDistProduction(Integer pTimeslot, Double pAmount)
	{
		totalDistProduction.put(pTimeslot, pAmount);
	}
	
	public Double getTotalDistProduction(Integer pTimeslot)
	{
		return totalDistProduction.get(pTimeslot);
	}
	
	/**
	 * Appends to a list with no timeslot key; the two overloads fill separate lists.
	 */
	public void addImbalanceCosts(Double pAmount)
	{
		imbalanceCosts.add(pAmount);
	}
	
	public void addImbalanceCosts(Double pCost, Double pEnergy)
	{
		imbalanceCostsWithEnergy.add(new Tuple<Double, Double>(pCost, pEnergy));
	}

	public void submitOrder(int timeslot, double kWh, int leadTime)
	{
		// With LIMIT -0.045001 the base lies between -45.001 and -45.501; the random part is drawn
		// once per call and shared by all three orders.
		Double orderBaseLimit = (LIMIT - 0.0005 * Math.random())*1000;
    double mwh = kWh / 1000.0;
    Double amountPublished = this.getMarketPosition(timeslot); // amount already in a market. can be negative
    // Subtracting the position leaves only the missing amount: 3000 kWh with 1.2 MWh already held
    // gives 1.8 MWh; a result at or below 0.0001, including when the position already covers the
    // need, sends nothing.
    if(amountPublished != null) mwh -= amountPublished;
    if(mwh <= 0.0001){
      log.info("no power required in timeslot " + timeslot);
      return;
    }
    // Splits the need into three equal parts whose limits rise by LIMIT_STEP each: 1.8 MWh becomes
    // 0.6 at base, base + 0.003 and base + 0.006.
    for(int i = 0; i < 3; i++){
      Order newOrder = new Order(broker.getBroker(), timeslot, mwh/3, orderBaseLimit + i * LIMIT_STEP);
      lastOrder.put(timeslot, newOrder);
      broker.sendMessage(newOrder);
      log.info("new order for " +mwh/3 + " at " + orderBaseLimit + " in timeslot " + timeslot);
    }
	}
	
	
	public void addClearingPrice(int timeslot, double cost, double amount)
	{
		// Appends rather than replaces, so several trades in one timeslot each keep their own
		// pair.
		if (clearingPrices.containsKey(timeslot))
			clearingPrices.get(timeslot).add(new Tuple<Double, Double>(cost, amount));
		else
		{
			clearingPrices.put(timeslot, new LinkedList<Tuple<Double, Double>>());
			clearingPrices.get(timeslot).add(new Tuple<Double, Double>(cost, amount));
		}
		// Save clearing prices for a specific hour of the week
		if (clearingPricesBySlotInWeek.get(timeslot/24 % 7 + 1) == null)
			clearingPricesBySlotInWeek.put(timeslot/24 % 7 + 1, new HashMap<Integer, List<Tuple<Double, Double>>>());
		// Timeslot 400 is filed under day 400 / 24 % 7 + 1 = 3 and hour 400 % 24 = 16; both levels
		// are created on first use.
		if (clearingPricesBySlotInWeek.get(timeslot/24 % 7 + 1).get(timeslot % 24) == null)
			clearingPricesBySlotInWeek.get(timeslot / 24 % 7 + 1).put(timeslot % 24, new LinkedList<Tuple<Double, Double>>());
		clearingPricesBySlotInWeek.get(timeslot / 24 % 7 + 1).get(timeslot % 24).add(new Tuple<Double, Double>(cost, amount));
    clearingPrices3.add(cost / amount);
	}
	
	
	
	public synchronized Double getMarketPosition(int pTimeslot)
	{
		// The result is the overall balance of the broker's position for that timeslot, or null
		// when it holds none, which submitOrder treats as nothing held.
		MarketPosition marketPosition = broker.getBroker().findMarketPositionByTimeslot(pTimeslot);
		if (marketPosition == null)
		{
			DevLogger.systemOut(DevLogger.LOG_CH, "Posn for TS: "+pTimeslot+" is null- returning last known position");
		}
		
		return marketPosition != null ? marketPosition.getOverallBalance() : null;
	}
	
	public List<Tuple<Double, Double>> getClearingPriceToTimeslot(int timeslot)
	{
		return clearingPrices.get(timeslot);
	}

	public List<Tuple<Double, Double>> getClearingPriceToSlotInWeek(int timeslot)
	{
    // The day entry must already exist, since its inner map is read without a null check; a
    // missing hour returns null.
    return clearingPricesBySlotInWeek.get(timeslot/24 % 7 + 1).get(timeslot % 24);
	}
	
	public void setDistributionCosts(Double pDistributionCosts)
	{
		distributionCosts = pDistributionCosts;
	}
	
	

	public Double getDistributionCosts()
	{
		return distributionCosts;
	}

	
	public List<Double> getImbalanceCosts()
	{
		return imbalanceCosts;
	}
	
	public Map<Integer, List<Tuple<Double, Double>>> getClearingPrices()
	{
		return clearingPrices;
	}
  public Double distributionMarketShare(int timeslot)
  {
    DevLogger.systemOut(DevLogger.LOG_TARIFF, "For TS: " +timeslot+ " MarketPosition: "+getMarketPosition(timeslot) + " Balance: "+getBalanceAmount(timeslot) + " Distribution Total: "+getTotalDistConsumption(timeslot) + " Production: "+getProduction(timeslot));
    // Returns null unless a market position, a balance amount and a total distribution consumption
    // all exist for the timeslot.
    if(getMarketPosition(timeslot) != null && getBalanceAmount(timeslot) != null && getTotalDistConsumption(timeslot) != null && getProduction(timeslot) != null)
    {
      // Position minus balance plus own production, clamped at 0, over total consumption: 10 - 2 +
      // 1 = 9 against 90 gives 0.1. With no recorded total consumption the result is null.
      double newShare = getMarketPosition(timeslot)-getBalanceAmount(timeslot)+getProduction(timeslot);
      DevLogger.systemOut(DevLogger.LOG_TARIFF, "Computed consumption: " +wholesaleCostCalculator.getConsumption(timeslot).second);
      DevLogger.systemOut(DevLogger.LOG_TARIFF, "Maxon Consumption: " + newShare+"/ TotalDistConsumption: "+getTotalDistConsumption(timeslot));
      return newShare < 0 ? 0.0 : newShare/getTotalDistConsumption(timeslot);
    }else return null;
  }

  public Double getProductionShare(int timeslot)
  {
    // Divides own production by total distribution production; both are doubles, so a total of 0
    // gives Infinity or NaN instead of an exception, and an unknown total gives null.
    if(getProduction(timeslot) != null && getTotalDistProduction(timeslot) != null)
    {
      DevLogger.systemOut(DevLogger.LOG_TARIFF, "ProductionShare: "+getProduction(timeslot)/getTotalDistProduction(timeslot));
      return getProduction(timeslot)/getTotalDistProduction(timeslot);
    }else
    {
      DevLogger.systemOut(DevLogger.LOG_TARIFF, "For TS: " +timeslot+ " Production: "+getProduction(timeslot) + " TotalProduction: "+getTotalDistProduction(timeslot));
      return null;
    }
  }

  private Double getProduction(int timeslot)
	{
      // Without a ProductionManager production counts as 0.0, so both share methods treat the
      // broker as producing nothing.
      return productionManager != null ? productionManager.getTotalProduction(timeslot).doubleValue() : 0.0;
	}
}
