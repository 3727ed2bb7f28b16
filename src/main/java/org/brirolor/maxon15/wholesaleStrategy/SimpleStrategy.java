/*
 * Estimates wholesale prices and per-unit costs from the history that WholesaleStrategy collects.
 * Clearing prices are averaged by traded volume. Balancing, production and distribution costs are
 * divided by the consumption that WholesaleCostCalculator records for the same timeslots. The
 * single-argument methods look back HORIZON timeslots, and reading consumption through
 * getConsumption adds zero entries for timeslots not yet seen.
 */
package org.brirolor.maxon15.wholesaleStrategy;

import java.util.List;
import java.util.Map;

import org.brirolor.samplebroker.interfaces.BrokerContext;

public class SimpleStrategy extends WholesaleStrategy
{
	public SimpleStrategy(BrokerContext broker)
	{
		super(broker);
	}
	
	@Override
	public Double getLimitPrice(int timeslot, double capacity)
	{
		// No limit price is computed; callers receive null.
		return null;
	}

	@Override
	public Double getClearingPrice(int timeslot)
	{
		double money = 0;
		double volume = 0;
		// Volume-weighted average over the 168 timeslots ending at timeslot, inclusive: prices 2.0
		// on volume 10 and 4.0 on volume 30 give 140 / 40 = 3.5; with no recorded volume the
		// result is 0.0.
		for (int i = 0; i < 168; i++)
		{
			if (clearingPrices.containsKey(timeslot-i))
			{
				List<Tuple<Double, Double>> cp = clearingPrices.get(timeslot-i);
				if (cp != null)
				{
					for (Tuple<Double, Double> t : cp)
					{
						money += t.first * t.second;
						volume += t.second;
					}
				}
			}
		}
		if (volume == 0)
			return 0.0;
		else
			return money / volume;
	}
	
	public Double getRelativeClearingPrice(int timeslot)
	{
		return getRelativeClearingPrice(timeslot, HORIZON);
	}

	@Override
	public Double getRelativeClearingPrice(int timeslot, int timeslotsBack)
	{
		Double loadForecast = 0.0;
		double totalRelPrices = 0;
		double production = 0;
		double clearingPrice = 0;
		for (int i = 0; i < timeslotsBack; i++)
		{
			double load = getWholesaleCostCalculator().getConsumption(timeslot-i).second;
			loadForecast += load;
			if (clearingPrices.containsKey(timeslot - i))
			{
				List<Tuple<Double, Double>> prices = clearingPrices.get(timeslot - i);
				if (prices != null)
					for (Tuple<Double, Double> p : prices)
					{
						// early timeslots only count with a fifth of their volume
						double price = (timeslot - i < 360) ? p.second * 0.2 : p.second;
						clearingPrice += p.first * price;
						// Only the scaled volume of timeslots below 360 joins the denominator;
						// later timeslots are divided by recorded consumption alone, so at
						// timeslot 400 looking back 96 the divisor is pure consumption.
						totalRelPrices += (timeslot - i < 360) ? price : 0;
					}
			}

		}
		return (loadForecast + totalRelPrices) == 0 ? 0.0 : clearingPrice / (loadForecast + totalRelPrices);
	}

	@Override
	public Double getImbalanceCost(int timeslot)
	{
		return getImbalanceCost(timeslot, HORIZON);
	}
	
	@Override
	public Double getImbalanceCost(int timeslot, int timeslotsBack)
	{
		return getCosts(balanceTransactions, timeslot, timeslotsBack, "Bal");
	}
	
	public Double getProductionCost(int timeslot)
	{
		return getProductionCost(timeslot, HORIZON);
	}
	
	@Override
	public Double getProductionCost(int timeslot, int timeslotsBack)
	{
		return getCosts(wholesaleCostCalculator.productionCosts, timeslot, timeslotsBack, "Prod");
	}
	
	public Double getDistributionCosts(int timeslot)
	{
		return getDistributionCosts(timeslot, HORIZON);
	}
	
	@Override
	public Double getDistributionCosts(int timeslot, int timeslotsBack)
	{
		return getCosts(distTransactions, timeslot, timeslotsBack, "Dist");
	}
	
	protected Double getCosts(Map<Integer, Tuple<Double, Double>> transactions, int timeslot, int timeslotsBack, 	String prefix)
	{
		Double energy = 0.0;
		Double costs = 0.0;
		double transactionsTimeslot = 0;
		// stops at the first timeslot below 360
		for (int i = 0; i < timeslotsBack && timeslot - i >= 360; i++)
		{
			double consumption = getWholesaleCostCalculator().getConsumption(timeslot-i).second;
			energy += consumption;
			if (transactions.containsKey(timeslot - i))
			{
				Tuple<Double, Double> balance = transactions.get(timeslot - i);
				costs += balance.first;
			}
		}
		// Cost per unit of consumption: costs 30 and 15 over consumption 100 and 50 give 45 / 150
		// = 0.3; a timeslot below 360 skips the loop entirely and yields 0.0.
		return (energy == 0) ? 0.0 : costs / (energy);
	}

}
