package org.brirolor.maxon15.tariffGeneration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.log4j.Logger;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.samplebroker.PortfolioManagerService;

/**
 * Predicts per-customer subscription counts after a candidate tariff is added. Counts are fitted
 * against price with locally weighted regression when there are more than two price points, and
 * with interpolation otherwise.
 */
public class CustomerPredictionManager {
	static private final Logger log = Logger.getLogger(CustomerPredictionManager.class);
	/**
	 * SQUEEZE and OFFSET map the observed price range onto [0.1, 0.9], so the cheapest observed
	 * price becomes 0.1 and the dearest 0.9. A candidate up to 1/8 of the range outside it still
	 * lands in [0, 1].
	 */
	static private final double SQUEEZE = 0.8;
	static private final double OFFSET = 0.1;
	
	/**
	 * Reverts a HashMap where the key mapping is done by key2 and then key1
	 */
	static public <K1, K2> HashMap<K2, HashMap<K1, PortfolioManagerService.CustomerRecord>> revertKeyMapping(HashMap<K1, HashMap<K2, PortfolioManagerService.CustomerRecord>> map){
		// Inner maps are new, but they hold the same CustomerRecord objects as the input. An outer
		// key with an empty inner map produces no entry.
		HashMap<K2, HashMap<K1, PortfolioManagerService.CustomerRecord>> revertedMap = new HashMap<K2, HashMap<K1, PortfolioManagerService.CustomerRecord>>();

		for (Map.Entry<K1, HashMap<K2, PortfolioManagerService.CustomerRecord>> entry : map.entrySet()) {
	        K1 key1 = entry.getKey();
	        for (Map.Entry<K2, PortfolioManagerService.CustomerRecord> entry2 : entry.getValue().entrySet()) {
	        	K2 key2 = entry2.getKey();
	        	PortfolioManagerService.CustomerRecord customerRecord = entry2.getValue();
	        	HashMap<K1, PortfolioManagerService.CustomerRecord> entry1value = revertedMap.get(key2);
	        	if (entry1value == null) {
	        		entry1value = new HashMap<K1, PortfolioManagerService.CustomerRecord>();
	        		revertedMap.put(key2, entry1value);
				}
	        	entry1value.put(key1, customerRecord);
	        }
	    }
		
		return revertedMap;
	}

	/**
	 * Predict what would happen if a new TariffSpecification was introduced to the market in the next timeslot
	 * 
	 * @param predictiveSpec - The new tariff candidate
	 * @param curAllSubToPrices - The evaluated price of each spec per customer
	 * @param curAllAgentsSpecToSub - The matrix of who is subscribed to what
	 * @param allAgentsspecs - The specs of all agents
	 * @return - A Table of expected customersubscriptions starting the next tick
	 */
	public HashMap<TariffSpecification, HashMap<CustomerInfo, PortfolioManagerService.CustomerRecord>> predictCustomerMigration(TariffSpecification predictiveSpec,
			HashMap<CustomerInfo, HashMap<TariffSpecification, Double>> curAllSubToPrices,
			HashMap<TariffSpecification, HashMap<CustomerInfo, PortfolioManagerService.CustomerRecord>> curAllAgentsSpecToSub,
			List<TariffSpecification> allAgentsspecs) {
		
		// Transform the input data to Customer -> Tariff instead of Tariff -> Customer keys
		HashMap<CustomerInfo, HashMap<TariffSpecification, PortfolioManagerService.CustomerRecord>> curCustomerToAgentsSpecToSubscription = revertKeyMapping(curAllAgentsSpecToSub);
		
		// Only the per-customer maps are copied; the CustomerRecord objects inside are still
		// shared with the input.
		HashMap<CustomerInfo, HashMap<TariffSpecification, PortfolioManagerService.CustomerRecord>> estimNextSubscription = initializePredictedFromCurrentSubscriptions(curCustomerToAgentsSpecToSubscription);
		
		
		// Loop for each customer, the available specs for that customer and evaluate if the new Spec would be better and how many customers would sign up
		for (CustomerInfo custInfo : curCustomerToAgentsSpecToSubscription.keySet()){
			// HashMap permits a null key, so a null customer can appear here and is skipped.
			if (custInfo == null) continue;
			
			int population = custInfo.getPopulation();
			HashMap<TariffSpecification, PortfolioManagerService.CustomerRecord> curAgentsSpecToSubscription = curCustomerToAgentsSpecToSubscription.get(custInfo);
			
			HashMap<TariffSpecification, Double> curSubToPrices = curAllSubToPrices.get(custInfo);
			
			// Initialize a mapping of price points found in the dataset for this customer to the amount of customers that are actually found at that amount in the data
			// The purpose of this map is to linearize the relation between price and subscribing customers to then evaluate new data points
			TreeMap<Double, Integer> evaluations2NumSubscribed = initializeEvaluations2NumSubscribed(custInfo, population, curAgentsSpecToSubscription, allAgentsspecs, curSubToPrices);
			
			// Precondition: curSubToPrices holds a price for predictiveSpec. The value is unboxed
			// into a double below, so a missing price throws.
			Double predPrice = curSubToPrices.get(predictiveSpec);
			
			// Loop through all the customers and their different specs to see what would happen if the predictedSpec was added to the tariff-market of this customer
			HashMap<CustomerInfo, HashMap<TariffSpecification, Integer>> tempestimNextSubscription = new HashMap<CustomerInfo, HashMap<TariffSpecification, Integer>>();
			// Integer copies of the subscribed counts, so the prediction and rescaling below write
			// into these maps and not into the CustomerRecord objects.
			for (Map.Entry<CustomerInfo, HashMap<TariffSpecification, PortfolioManagerService.CustomerRecord>> entry : estimNextSubscription.entrySet()) {
		        CustomerInfo tempCustInfo = entry.getKey();
		        HashMap<TariffSpecification, PortfolioManagerService.CustomerRecord> AgentsSpecToSubscription = entry.getValue();
		        HashMap<TariffSpecification, Integer> tempAgentsSpecToSubscribedPopulation = new HashMap<TariffSpecification, Integer>();
		        for (Map.Entry<TariffSpecification, PortfolioManagerService.CustomerRecord> entry2 : AgentsSpecToSubscription.entrySet()) {
		        	tempAgentsSpecToSubscribedPopulation.put(entry2.getKey(), entry2.getValue().subscribedPopulation);
		        }
		        tempestimNextSubscription.put(tempCustInfo, tempAgentsSpecToSubscribedPopulation);
		    }
			
			// Evaluate the predicted numbers of new subscribes on the temporary subscription counts
			updatePredictionWithCandidateSpec(tempestimNextSubscription, predictiveSpec, predPrice, evaluations2NumSubscribed, custInfo, population);
			// The predicted counts go back into this customer's copied map as new records.
			for (Map.Entry<TariffSpecification, Integer> predicted : tempestimNextSubscription.get(custInfo).entrySet()) {
				PortfolioManagerService.CustomerRecord record = new PortfolioManagerService.CustomerRecord(custInfo);
				record.subscribedPopulation = predicted.getValue();
				estimNextSubscription.get(custInfo).put(predicted.getKey(), record);
			}
		}
		// Transforms what we have to TariffSpec->CustomerInfo for the next step
		return revertKeyMapping(estimNextSubscription);
	}
	
	// Create a mapping of price points found in the dataset for this defined list of Tariff-Specifications
	private TreeMap<Double, Integer> initializeEvaluations2NumSubscribed(CustomerInfo custInfo, int population, HashMap<TariffSpecification,
			PortfolioManagerService.CustomerRecord> AgentsSpecToSubscription, List<TariffSpecification> allSpecs,
			HashMap<TariffSpecification, Double> curSubToPrices) {
		
		// Keyed by price: two subscribed specs with the same price keep only the later count,
		// while sumSubscribed still adds both.
		TreeMap<Double, Integer> evaluations2NumSubscribed = new TreeMap<Double, Integer>();
		int sumSubscribed = 0;
		for (TariffSpecification agentSpec : AgentsSpecToSubscription.keySet()) {
			int subscribed = AgentsSpecToSubscription.get(agentSpec).subscribedPopulation;
			// Every spec this customer is subscribed to needs a price here; a missing one fails on
			// unboxing.
			double price = curSubToPrices.get(agentSpec);
			if (subscribed > 0){
				evaluations2NumSubscribed.put(price, subscribed);
				sumSubscribed += subscribed;
			}
		}
		
		// Customers not covered by any subscribed spec are attributed to the highest-priced spec
		// of the same generic power type, if there is one. If that price is already a key, its
		// count is replaced.
		int amountLeft = population - sumSubscribed;
		double topCompetingPrice = findPreferedCompetingTariff(custInfo.getPowerType().getGenericType(), allSpecs, curSubToPrices);
		// Even after subscribing to the best tariff there will be many left so put the rest onto the top priced tariff
		if (amountLeft > 0 && topCompetingPrice != Double.NEGATIVE_INFINITY){
			evaluations2NumSubscribed.put(topCompetingPrice, amountLeft);
		}
		return evaluations2NumSubscribed;
	}

	// Predicts the subscriptions to the candidate spec and rescales the customer's subscriptions to the population
	private void updatePredictionWithCandidateSpec(
			HashMap<CustomerInfo, HashMap<TariffSpecification, Integer>> estimNextSubscription, TariffSpecification predictiveSpec,
			double predPrice, TreeMap<Double, Integer> evaluations2NumSubscribed, CustomerInfo custInfo, int population) {
		
		int numPredSubscriptions = predictNumSubscriptions(predPrice, evaluations2NumSubscribed);
		
		// Update the AgentsSpecToSubscription-Matrix by this predicted spec
		estimNextSubscription.get(custInfo).put(predictiveSpec, numPredSubscriptions);
		
		// Normalize Current & Newly Subscribed Customers to the based amount of customers
		double difFactor = (double) (population)/(population + numPredSubscriptions);
		normalizeSubscriptions(estimNextSubscription.get(custInfo), difFactor);
	}

	// Picks the appropriate method to calculate the expected subscribed customers based on the size of the priceSubscriptionMap
	private int predictNumSubscriptions(double predPrice,
			TreeMap<Double, Integer> evaluations2NumSubscribed) {
		
		// At least three points, so every leave-one-out fit in CrossValidationError still has two
		// points. Distinct keys also make max - min nonzero for normalisation.
		if (evaluations2NumSubscribed.size() > 2){
			return predictWithLWR(predPrice, evaluations2NumSubscribed);
		} else {
			return interpolateOrNN(predPrice, evaluations2NumSubscribed);
		}
	}

	// Uses y_new = x_new*w*y / x_new*w*x whereas w = e^-((x-x_new)^2/2*tau)
	private int predictWithLWR(double predPrice, TreeMap<Double, Integer> evaluations2NumSubscribed){
		// Normalize x range to [0;1] with possible squeeze
		double minPrice = evaluations2NumSubscribed.firstKey();
		double maxPrice = evaluations2NumSubscribed.lastKey();
		// TreeMap keySet and values iterate in the same ascending-price order, so X and Y entries
		// stay aligned.
		ArrayRealVector vect_X = createNormalizedXVector(evaluations2NumSubscribed.keySet(), minPrice, maxPrice); // Squeeze data to make range avoid extrapolation outside regression-range
		ArrayRealVector vect_Y = createYVector(evaluations2NumSubscribed.values());
		

		// Grid search optimal tau to minimize least-squared-error
		double minTau = Double.MAX_VALUE;
		double minErr = Double.MAX_VALUE;
		// Leave-one-out grid search. The strict < keeps the smaller tau on equal error.
		ArrayList<Double> tauValues = new ArrayList<Double>();
		tauValues.add(0.05);
		tauValues.add(0.1);
		tauValues.add(0.2);
		tauValues.add(0.3);
		tauValues.add(0.4);
		tauValues.add(0.5);
		tauValues.add(0.6);
		tauValues.add(0.7);
		tauValues.add(0.8);
		tauValues.add(0.9);
		tauValues.add(1.0);
		for (double tau : tauValues){
			Double err = CrossValidationError(tau, vect_X, vect_Y);
			// A single degenerate fit at any tau abandons regression for this customer and falls
			// back to interpolation.
			if (null == err) return interpolateOrNN(predPrice, evaluations2NumSubscribed);
			if (err < minErr){
				minErr = err;
				minTau = tau;
			}
		}
		Double pred = LWRPredict(vect_X, vect_Y, normalizeX(predPrice, minPrice, maxPrice), minTau);
		if (null == pred) return interpolateOrNN(predPrice, evaluations2NumSubscribed);
		// Truncates toward zero and clamps negative predictions to 0.
		return Math.max(0, (int)pred.doubleValue());
	}

	/**
	 * Sum of squared errors from predicting each point with all the other points at the given tau.
	 * Returns null as soon as one fit has a zero divisor.
	 */
	private Double CrossValidationError(final Double tau, ArrayRealVector vect_X, ArrayRealVector vect_Y) {
		int length = vect_X.getDimension();
		double sumOfSquaredError = 0;
		for (int i = 0; i < length; i++) {
			double x = vect_X.getEntry(i);
			double y = vect_Y.getEntry(i);
			
			// Leave the i-th point out
			ArrayRealVector blind_vect_X = new ArrayRealVector((ArrayRealVector) vect_X.getSubVector(0, i), vect_X.getSubVector(i+1, length-(i+1)));
			ArrayRealVector blind_vect_Y = new ArrayRealVector((ArrayRealVector) vect_Y.getSubVector(0, i), vect_Y.getSubVector(i+1, length-(i+1)));
			Double pred = LWRPredict(blind_vect_X, blind_vect_Y, x, tau);
			
			if (null == pred) return null;
			
			double err = pred - y;
			sumOfSquaredError += err*err;
		}
		return sumOfSquaredError;
	}

	/**
	 * Weighted least squares through the origin with one slope and no intercept: slope = Σ(w·x·y)
	 * / Σ(w·x²), and the result is slope · query. OFFSET keeps every x ≥ 0.1, so the divisor is
	 * zero only if all weights underflow.
	 */
	private Double LWRPredict(ArrayRealVector vect_X, ArrayRealVector vect_Y, double predPriceNormalized, final double tau) {
		// Use the Gaussian Kernel e^-((x-x_query)^2/2*tau)
		// Element-By-Element vector square X - PredPriceNormalized
		ArrayRealVector SquaresX = vect_X.subtract(new ArrayRealVector(vect_X.getDimension(), predPriceNormalized));
		SquaresX = SquaresX.ebeMultiply(SquaresX); 
		
		// Calculate W = e^-((x-pred)^2/2*tau)
		ArrayRealVector W = SquaresX.map(new UnivariateFunction(){
			public double value(double x){
				// Equals exp(-d²/(2·tau)), e.g. d = 0.4 and tau = 0.05 gives exp(-1.6) ≈ 0.2.
				return Math.pow(Math.E, -x/(2*tau));
			}
		});
	
		double divisor = vect_X.dotProduct(W.ebeMultiply(vect_X)); 
		if (divisor == 0) return null;
		double factor = 1/divisor;
		// x_new*w*y / x_new*w*x
		return factor * vect_X.ebeMultiply(W).dotProduct(vect_Y) * predPriceNormalized;
	}

	/**
	 * Above the observed range it returns the highest-priced count + 1; below it, the
	 * lowest-priced count - 1, floored at 0.
	 */
	private int interpolateOrNN(double predPrice, TreeMap<Double, Integer> priceSubscriptionMap){
		Map.Entry<Double,Integer> ceil = priceSubscriptionMap.ceilingEntry(predPrice);
		Map.Entry<Double,Integer> flr = priceSubscriptionMap.floorEntry(predPrice);
		// If there is neither ceiling nor floor, the priceSubscriptionMap is empty, therefore the prediction is zero
		if (null == ceil && null == flr) return 0;
		// If there is no ceiling the predictedPrice is above the studied data-range, we have to extrapolate
		if (null == ceil) return flr.getValue() + 1; // TODO think of a better function that relies on range of input and output
		// Same for the bottom, if there is no floor the price can also only be out of the lower bound
		if (null == flr) return Math.max(0, ceil.getValue() - 1); // TODO think of a better function that relies on range of input and output
		
		// When there are floors and ceiling values, we linear interpolate
		double flrPrice = flr.getKey();
		double ceilPrice = ceil.getKey();
		double flrSub = flr.getValue();
		double ceilSub = ceil.getValue();
		if (ceilPrice == flrPrice) return ceil.getValue();
		
		// Linear interpolation, truncated. Floor (10, 50) and ceiling (20, 30) at price 15 give
		// 40.
		return (int)(flrSub + (ceilSub - flrSub) * (predPrice-flrPrice)/(ceilPrice-flrPrice));
	}
	
	// Scales the subscription counts by the given factor, carrying the rounding remainder over
	private void normalizeSubscriptions(HashMap<TariffSpecification, Integer> specs2Subscribed, double factor) {
		// Fractional parts accumulate in remainder, and a whole unit is added once it exceeds 1.
		// Counts 3, 4, 7 at 0.8 give 2 (rem .4), 3 (rem .6), then 5.6 → 6 (rem .2).
		double remainder = 0;
		
		// Creates sorted list for deterministic rounding fairness behavior
		List<Map.Entry<TariffSpecification, Integer>> SpecSubs = new ArrayList<Map.Entry<TariffSpecification, Integer>>(specs2Subscribed.entrySet());
		SpecSubs.sort(Map.Entry.comparingByValue());
		// Ascending count order, so carried units land on the larger counts.
		for (Map.Entry<TariffSpecification, Integer> entry : SpecSubs) {
			Integer subscriptions = entry.getValue();
			TariffSpecification spec = entry.getKey();
			double continuous = subscriptions.intValue() * factor;
			remainder += continuous - (int)continuous;
			int rounded = (int)continuous;
			if (remainder > 1){
				rounded++;
				remainder--;
			}
			specs2Subscribed.put(spec, rounded);
		}
	}

	// Search for a Spec of the same PowerType among the given specs with the highest price, negative infinity if there is none
	private double findPreferedCompetingTariff(PowerType pt, List<TariffSpecification> allSpecs, HashMap<TariffSpecification, Double> curAgentsSpecToPrice){
		// Find highest price of a competing tariff to assign unexplainable subscribees to
		double topCompetingPrice = Double.NEGATIVE_INFINITY;
		for (TariffSpecification tSpec: allSpecs){
			if (tSpec.getPowerType().getGenericType() == pt) {
				// Every spec of the matching type must have a price in the map; a missing one
				// fails on unboxing.
				double price = curAgentsSpecToPrice.get(tSpec);
				if (price > topCompetingPrice){
					topCompetingPrice = price;
				}
			}
		}
		return topCompetingPrice;
	}
	
	// Copies the per-customer maps to prevent the origin input-matrix being overwritten
	private HashMap<CustomerInfo, HashMap<TariffSpecification, PortfolioManagerService.CustomerRecord>> initializePredictedFromCurrentSubscriptions(
			HashMap<CustomerInfo, HashMap<TariffSpecification, PortfolioManagerService.CustomerRecord>> curAllAgentsSpecToSuscribed) {

		HashMap<CustomerInfo, HashMap<TariffSpecification, PortfolioManagerService.CustomerRecord>> predicted = new HashMap<CustomerInfo, HashMap<TariffSpecification, PortfolioManagerService.CustomerRecord>>();

		for (CustomerInfo custInfo : curAllAgentsSpecToSuscribed.keySet()) {
			predicted.put(custInfo, new HashMap<TariffSpecification, PortfolioManagerService.CustomerRecord>(curAllAgentsSpecToSuscribed.get(custInfo)));
		}
		return predicted;
	}
	
	private ArrayRealVector createNormalizedXVector(Set<Double> x, double min, double max){
		// Ascending price order, because the set comes from a TreeMap keySet.
		ArrayRealVector vect_X = new ArrayRealVector(x.toArray(new Double[1]));
		vect_X.mapSubtractToSelf(min);
		vect_X.mapDivideToSelf(max-min);
		vect_X.mapMultiplyToSelf(SQUEEZE);
		vect_X.mapAddToSelf(OFFSET);
		return vect_X;
	}
	
	private ArrayRealVector createYVector(Collection<Integer> y){
		double[] y_values = new double[y.size()];
		int i = 0;
		for (Integer val : y) {
			y_values[i] = val.intValue();
			i++;
		}
		
		return new ArrayRealVector(y_values);
	}
	
	private double normalizeX(double x, double min, double max){
		return ((x-min)/(max-min))*SQUEEZE+OFFSET;
	}
		
}
