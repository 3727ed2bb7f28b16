/*
 * Keeps per-timeslot records of balancing costs, market positions, production costs and
 * consumption earnings in sorted maps. Balancing costs and positions are overwritten per timeslot,
 * while production and consumption accumulate across calls through addProsumption. Reading
 * production or consumption for an unseen timeslot stores and returns a zero tuple.
 */
package org.brirolor.maxon15.wholesaleStrategy;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class WholesaleCostCalculator
{
	private TreeMap<Integer, Tuple<Double, Double>> balanceCosts;
	private TreeMap<Integer, Double> marketPositions;
    public TreeMap<Integer, Tuple<Double, Double>> productionCosts;
	private TreeMap<Integer, Tuple<Double, Double>> consumptionEarnings;

	public WholesaleCostCalculator()
	{
		balanceCosts = new TreeMap<Integer, Tuple<Double, Double>>();
		marketPositions = new TreeMap<Integer, Double>();
		productionCosts = new TreeMap<Integer, Tuple<Double, Double>>();
		consumptionEarnings = new TreeMap<Integer, Tuple<Double, Double>>();
	}
	
	public void addBalanceCosts(int timeslot, double curCost, double amount)
	{
		balanceCosts.put(timeslot, new Tuple<Double, Double>(curCost, amount));
	}
	
	public TreeMap<Integer, Tuple<Double, Double>> getBalanceCosts()
	{
		return balanceCosts;
	}
	
	public void addMarketPosition(int timeslot, double amount)
	{
		marketPositions.put(timeslot, amount);
	}
	
	public TreeMap<Integer, Double> getMarketPositions()
	{
		return marketPositions;
	}
	
	public void addConsumption(int timeslot, double cost, double amount)
	{
		addProsumption(consumptionEarnings, timeslot, cost, amount);
	}
	
	public Tuple<Double, Double> getConsumption(int timeslot)
	{
		return getProsumption(consumptionEarnings, timeslot);
	}
	
	public void addProduction(int timeslot, double cost, double amount)
	{
		addProsumption(productionCosts, timeslot, cost, amount);
	}
	
	public Tuple<Double, Double> getProduction(int timeslot)
	{
		return getProsumption(productionCosts, timeslot);
	}
	
	/**
	 * Replaces the entry with the sum of old and new values, so (5, 2) followed by (3, 1) leaves
	 * (8, 3).
	 */
	protected void addProsumption(Map<Integer, Tuple<Double, Double>> prosumption, int timeslot, double cost, double amount)
	{
		Tuple<Double, Double> t = prosumption.remove(timeslot);
		if (t == null)
			prosumption.put(timeslot, new Tuple<Double, Double>(cost, amount));
		else
			prosumption.put(timeslot, new Tuple<Double, Double>(t.first + cost, t.second + amount));
	}
	
	/**
	 * Never returns null; the inserted (0.0, 0.0) entry stays in the map afterwards and counts as
	 * a recorded timeslot.
	 */
	protected Tuple<Double, Double> getProsumption(Map<Integer, Tuple<Double, Double>> prosumption, int timeslot)
	{
		if (!prosumption.containsKey(timeslot))
			prosumption.put(timeslot, new Tuple<Double, Double>(0.0, 0.0));
		return prosumption.get(timeslot);
	}
	
	public Double getBalanceCostForKWh(int timeslot, int numberOfTimeslotsBack)
	{
		double money = 0;
		double volume = 0;
		// Covers the numberOfTimeslotsBack timeslots ending at timeslot, both bounds inclusive:
		// 400 with 3 gives 398 to 400. A count below 1 puts the lower bound above the upper, and
		// TreeMap.subMap then throws IllegalArgumentException.
		SortedMap<Integer, Tuple<Double, Double>> subMap = balanceCosts.subMap(timeslot-numberOfTimeslotsBack+1, true, timeslot, true);
		for (Map.Entry<Integer, Tuple<Double, Double>> entry : subMap.entrySet())
		{
			Tuple<Double, Double> curTs = entry.getValue();
			money += curTs.first * curTs.second;
			volume += curTs.second;
		}
		// Volume-weighted price: (2.0, 10) and (4.0, 30) give 140 / 40 = 3.5; an empty range gives
		// 0.0.
		if (volume == 0)
			return 0.0;
		else
			return money / volume;
	}
	
}
