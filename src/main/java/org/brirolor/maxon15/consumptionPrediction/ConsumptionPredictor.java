package org.brirolor.maxon15.consumptionPrediction;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.Timeslot;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.maxon15.TimeSlotList;

/**
 * Abstract class for all consumption predictors, implements the general architecture:
 *  - Contains data
 *  - Ahs a method to add data to the predictor
 *  - Has methods to grab (part of) the data
 *  - Provides methods to predict consumption, based on the (partial) data available in this class
 * 
 *  Note :
 *  - it stores a little more since it is meant for more possible implementations of the predictor
 * 
 *  Question: 
 *  - How do you handle the case of missing data???
 */
public abstract class ConsumptionPredictor {

	protected static Logger log = Logger.getLogger(ConsumptionPredictor.class);
	
	// The data structures that hold the complete original data
	protected final Map<String, LinkedList<Double>> customerData;
	/**
	 * There is one list per hour of the day, indexed by slotInDay, so the array length is 24.
	 */
	protected final Map<String, TimeSlotList[]> customerSlotData;
	/**
	 * The nesting is customer, then day of week (1..7), then hour of day (0..23), then values.
	 */
	protected final Map<String, Map<Integer,Map<Integer, List<Double>>>> customerDayOfWeekData;
	/**
	 * Each entry maps a target serial number to 24 sums, indexed by how many slots ahead the
	 * prediction was made.
	 */
	protected final Map<Integer, double[]> predicts;
	protected final Map<Integer, Double> totalConsume;
	protected final Map<Integer, Double> totalProduction;
	protected final Map<Integer, Double> marketShare;
	protected TimeslotRepo timeslotRepo;
	
	/**
	 * Bootstrap values are multiplied by this factor, and 1.0 leaves them unchanged.
	 */
	private static final double BOOTSTRAP_CORRECTION = 1.0;
	

	/**
	 * Base contructor, instantiates all lists
	 */
	public ConsumptionPredictor(TimeslotRepo timeslotRepo) {
		customerData = new HashMap<>();
		customerSlotData = new HashMap<>();
		customerDayOfWeekData = new HashMap<>();
		predicts = new HashMap<>();
		totalConsume = new HashMap<>();
		this.totalProduction = new HashMap<>();
		this.marketShare =  new HashMap<>();
		this.timeslotRepo = timeslotRepo;
	}

	/**
	 * Resets all lists. Please call this method at the beginning of the tournament, of the broker has been playing for too long.
	 */
	public void reset() {
		// customerDayOfWeekData and marketShare are not cleared here.
		customerData.clear();
		customerSlotData.clear();
		predicts.clear();
		totalConsume.clear();
		totalProduction.clear();
	}

	/**
	 * Each value goes into the flat history, the hour-of-day list and the day-of-week list. The
	 * day-of-week branch only exists once addBootstrapData created it for this customer, day and
	 * hour. Otherwise the NullPointerException is caught, logged, and the value is not stored
	 * there.
	 */
	public void addCustomerData(CustomerInfo customer, Double consumption, Timeslot timeslot) {
		String customerName = customer.getName();

		//Add it to customerData structure
		if(customerData.get(customerName)==null){
			customerData.put(customerName, new LinkedList<Double>());
		}
		customerData.get(customerName).add(consumption);

		//Add it to customerSlotData structure
		if(customerSlotData.get(customerName)==null){
			customerSlotData.put(customerName, new TimeSlotList[24]);
		}
		if(customerSlotData.get(customerName)[timeslot.slotInDay()]==null){
			customerSlotData.get(customerName)[timeslot.slotInDay()] = new TimeSlotList();
		}
		customerSlotData.get(customerName)[timeslot.slotInDay()].add(consumption);
		
		// also add day to structure
		try{
			customerDayOfWeekData.get(customerName).get(timeslot.dayOfWeek()).get(timeslot.slotInDay()).add(consumption);
		} catch (NullPointerException e){
			log.error("getTrainDataToTimeofDay for " + customer + " at timeslot " + timeslot.dayOfWeek() +"/" + timeslot.slotInDay());
		}
	}
	
	public double[] forecastOneWeek(String customerName, Timeslot timeslot) {
		// TO Implement for any method
		throw new UnsupportedOperationException("not yet");
	}
	
	/**
	 * Bootstrap values are keyed by serial number. The hour is serialNumber % 24 and the day is
	 * (serialNumber / 24) % 7 + 1, giving 1..7. For example, 50 gives hour 2, day 3.
	 */
	public void addBootstrapData(CustomerInfo customer, Double consumption, int serialNumber) {
		Double consumptionCopy = consumption * BOOTSTRAP_CORRECTION;
		String customerName = customer.getName();

		// Add it to customerData structure
		if (customerData.get(customerName) == null) {
			customerData.put(customerName, new LinkedList<Double>());
		}
		customerData.get(customerName).add(consumptionCopy);

		// Add it to customerSlotData structure
		if (customerSlotData.get(customerName) == null) {
			customerSlotData.put(customerName, new TimeSlotList[24]);
		}
		if (customerSlotData.get(customerName)[serialNumber % 24] == null) {
			customerSlotData.get(customerName)[serialNumber % 24] = new TimeSlotList();
		}
		customerSlotData.get(customerName)[serialNumber % 24].add(consumptionCopy);

		// Add it to customerDayOfWeekData structure
		if (customerDayOfWeekData.get(customerName) == null) {
			customerDayOfWeekData.put(customerName, new HashMap<Integer, Map<Integer, List<Double>>>());
		}
		// The day and hour keys must use the same formula as getTrainDataToTimeofDay, or lookups
		// miss.
		if (customerDayOfWeekData.get(customerName).get((serialNumber / 24) % 7 + 1) == null) {
			customerDayOfWeekData.get(customerName).put((serialNumber / 24) % 7 + 1, new HashMap<Integer, List<Double>>());
		}
		if (customerDayOfWeekData.get(customerName).get((serialNumber / 24) % 7 + 1).get(serialNumber % 24) == null) {
			customerDayOfWeekData.get(customerName).get((serialNumber / 24) % 7 + 1).put(serialNumber % 24, new LinkedList<Double>());
		}
		
		customerDayOfWeekData.get(customerName).get((serialNumber / 24) % 7 + 1).get(serialNumber % 24).add(consumptionCopy);
	}	

	
	/**
	 * numIterations is treated as a serial number, and all values for its day of week and hour are
	 * returned. If any level is missing, the result is an empty list and an error is logged.
	 */
	public List<Double> getTrainDataToTimeofDay(int numIterations, String customerName) {
		
		List<Double> returnValues = new LinkedList<Double>();
		
		try{
			List<Double> valueList =  customerDayOfWeekData.get(customerName).get((numIterations / 24) % 7 + 1).get(numIterations % 24);
			
			for(int i=0; i < valueList.size(); i++) {

				// replace missing values by the last known earlier value
				Double value = valueList.get(i);
				// A null is replaced by the nearest earlier non-null entry in the same list, so
				// the first entry must not be null.
				int j = i;
				while(value==null) {
					j--;
					value = valueList.get(j);
				}
				
				returnValues.add(value);
			}

		} catch (NullPointerException e){
			log.error("getTrainDataToTimeofDay for " + customerName + " at timeslot " + numIterations);
		}
		return returnValues;
	}

	/**
	 * Nulls are replaced by the value 24 entries earlier, which is the same hour one day back. The
	 * result is a new list, and the stored history is unchanged.
	 */
	public List<Double> getTrainData(String customerName) {
		
		LinkedList<Double> returnValues = new LinkedList<Double>();
		
			// go the day back
			for(int i=0; i< customerData.get(customerName).size(); i++) {
				Double value = customerData.get(customerName).get(i);
				int j = 0;
				while(value==null) {
					j = j-24;
					value = customerData.get(customerName).get(i+j);
				}
				returnValues.add(value);
			}
		return returnValues;
	}
	/**
	 * Nulls are filled in place in all 24 hour lists, not only the one returned. Every hour must
	 * already have a list, because each one is dereferenced.
	 */
	public TimeSlotList getTrainData(String customerName, int timeOfDay) {
		
		TimeSlotList[] trainDataPerHour = customerSlotData.get(customerName);
		
		// Iterate the hour of the day in db
		for(TimeSlotList l: trainDataPerHour) {

			// go the day back
			for(int i=l.size()-1; i>=0 ; i--) {
				Double value = l.get(i);
				int j = 0;
				while(value==null) {
					j = j-1;
					value = l.get(i+j);
				}
				l.set(i, value);
			}
		}
		return trainDataPerHour[timeOfDay];
	}

	/**
	 * Nulls are overwritten in place with the value one week (24*7 = 168 entries) earlier, and the
	 * live map is returned.
	 */
	public Map<String, LinkedList<Double>> getTrainData() {
		for(Map.Entry<String, LinkedList<Double>> entry : customerData.entrySet()) {
			LinkedList<Double> value = entry.getValue();
			for(int i = 0; i < value.size(); i++) {
				if (value.get(i)==null) {
					value.set(i, value.get(i-(24*7)));
				}
			}			
		}
		return customerData;
	}
	
	/**
	 * This returns up to learnDataSize values, always excluding the newest one. For example, with
	 * size 10 and learnDataSize 3, first is 6 and last is 9, so indices 6, 7 and 8 are returned.
	 * When the history is no longer than learnDataSize + 1, it starts at 0.
	 */
	public List<Double> getLearnData(int learnDataSize, String customerName) {
		
		int last = customerData.get(customerName).size()-1;
		int first = 0;
		if(customerData.get(customerName).size()-learnDataSize-1>0){
		first = customerData.get(customerName).size()-learnDataSize-1;
		}
		
		LinkedList<Double> returnValues = new LinkedList<Double>();
		
		for(int i=first; i<last; i++) {
			Double value = customerData.get(customerName).get(i);
			int j = 0;
			while(value==null) {
				j = j-24;
				value = customerData.get(customerName).get(i+j);
			}
			returnValues.add(value);
		}
		return returnValues;
	}
	
	public double computeTotalNeededEnergy(Map<String, Integer> subscriptions, PowerType powerType) {
		double sum = 0d;
		
		for (Map.Entry<String, Integer> subscription : subscriptions.entrySet()) {
			// Customers with zero subscribers are skipped, whereas the Timeslot overload calls
			// every entry.
			if (subscription.getValue() != 0) {
				sum += this.customerConsumption(subscription.getKey(), subscription.getValue(), powerType);
			}
		}
		
		return sum;
	}
	
	public double computeTotalNeededEnergy(Map<String, Integer> subscriptions, Timeslot timeslot ) {
		double sum = 0d;
		
		for (Map.Entry<String, Integer> subscription : subscriptions.entrySet()) {
			sum += this.customerConsumption(subscription.getKey(), subscription.getValue(), timeslot);
		}
		
		return sum;
	}

	
	public abstract double customerConsumption(String customerName, int customerPopulation, PowerType powerType);
	public abstract double customerConsumption(String customerName, int customerPopulation, Timeslot timeslot);
	public abstract double customerConsumption(String customerName, int customerPopulation, int serialNumber);
	
	////
	///
	/// Services
	///
	///
	public void addToTotalConsumption(int serialNumber, double value) {
		// A running sum per serial number starts at 0 on the first add.
		if (!totalConsume.containsKey(serialNumber)) {
			totalConsume.put(serialNumber, 0.0);
		}
		totalConsume.put(serialNumber, totalConsume.get(serialNumber) + value);
	}
	
	/**
	 * null means nothing was recorded for that slot, which is distinct from a recorded 0.
	 */
	public Double getTotalConsumption(int serialNumber) {
		if (!totalConsume.containsKey(serialNumber)) {
			return null;
		}
		return totalConsume.get(serialNumber);
	}
	
	
	public void addToTotalProduction(int serialNumber, double value) {
		if (!totalProduction.containsKey(serialNumber)) {
			totalProduction.put(serialNumber, 0.0);
		}
		totalProduction.put(serialNumber, totalProduction.get(serialNumber) + value);
	}
	
	public Double getTotalProduction(int serialNumber) {
		if (!totalProduction.containsKey(serialNumber)) {
			return null;
		}
		return totalProduction.get(serialNumber);
	}
	
	/**
	 * The index is the lead minus one: predicting 1 slot ahead uses index 0, and 24 ahead uses
	 * index 23. Other leads are logged and dropped. Repeated calls for the same lead add up.
	 */
	public void registerPrediction(int serialNumber, int predictedSerialNumber, double value) {
		// every timeslot has 24 predictions
		int distance = predictedSerialNumber - serialNumber -1;
		
		// first register in array
		if (!predicts.containsKey(predictedSerialNumber)) {
			predicts.put(predictedSerialNumber, new double[24]);		
		}
		
		// then register in x-th place of array
		if (distance < 0 || distance > 23) {
			System.out.println("Error storing predictions, out-of-bounds! " + serialNumber + "/" + predictedSerialNumber);
			log.error("Error storing predictions, out-of-bounds! " + serialNumber + "/" + predictedSerialNumber);
		} else {
			predicts.get(predictedSerialNumber)[distance] += value;
		}
	}
	
	
	/**
	 * This returns the live array, or null if no prediction was registered for that slot.
	 */
	public double[] getPredictions(int predictedSerialNumber) {
		return predicts.get(predictedSerialNumber);
	}
	
	/**
	 * Returns the mean of the list, ignoring null entries in the sum.
	 * TODO: use a fancy library!
	 */
	private double average(List<Double> list) {
		double sum = 0;
		for (Double el : list) {
			if (el != null) {
				sum += el;
			}
		}
		return sum / list.size();
	}

	/**
	 * Gets the history of values at serialNumber - lag - steps * i for i = 1..timeslot,
	 * skipping the ones that are not known.
	 */
	private List<Double> get_history_data(Map<Integer, Double> map, int serialNumber, int lag, int steps, int timeslot) {
		List<Double> tmp = new LinkedList<>();
		for (int i = 1; i <= timeslot; i++) {
			if (map.containsKey(serialNumber - lag - steps*i)) {
				tmp.add(map.get(serialNumber - lag - steps*i));
			}
		}
		return tmp;
	}
	
	/**
	 * Implementation of the gradient method for the short-term.
	 */
	private double gradient_predict_short(Map<Integer, Double> map, int serialNumber, double alpha, int steps, int timeslot) {
		List<Double> current = get_history_data(map, serialNumber, 0, steps, timeslot);
		List<Double> previous = get_history_data(map, serialNumber, 1, steps, timeslot);
		double eig1 = average(current);
	    double eig2 = average(previous);	      
		double gradient = (eig1 - eig2)/eig2;
		// add weight to the direction
		return alpha*(map.get(serialNumber-1) + map.get(serialNumber-1)*gradient) + (1 - alpha)*eig1;
	}
	

	/**
	 * Long term gradient method of the prediction.
	 */
	private double gradient_predict_long(Map<Integer, Double> map, int serialNumber, double alpha, int steps, int timeslot) {
		// This blends the value one step (e.g. 24 slots) earlier with the mean of earlier days, so
		// serialNumber - steps must be present.
		double eig1 = average(get_history_data(map, serialNumber, 0, steps, timeslot));
		return alpha*map.get(serialNumber - steps) + (1 - alpha)*eig1;
	}

	/**
	 * Predict with gradient and memory: applies the short-term prediction repeatedly,
	 * feeding each prediction back in, up to the requested timeslot.
	 */
	private double gradient_predict_predictive(Map<Integer, Double> map, int serialNumber, double alpha, int steps, int timeslot, int numPredictions) {
		
		// creates a copy of the map
		Map<Integer, Double> newMap = new HashMap<>();
		// A copy is used so the fed-back predictions never enter the map passed in.
		newMap.putAll(map);
		
	
		double tmp = 0;				
		// Each step stores its prediction so the next step's serialNumber-1 lookup finds it. With
		// numPredictions of 0 or less the loop does not run and 0 is returned.
		for (int i = serialNumber-numPredictions+1; i <= serialNumber; i++) {			
			tmp = gradient_predict_short(newMap, i, alpha, steps, timeslot);
			newMap.put(i, tmp);
		}
		
		// clear the map to remove nasty spaceleaks	
		newMap.clear();
		return tmp;
	}
	
	/**
	 * Predicts the total consumption for the given timeslot.
	 */
	public double predictConsumption(int serialNumber) {
		double prediction;
		Map<Integer, Double> consumption = this.totalConsume;
		int currentSerialNumber = timeslotRepo.currentSerialNumber();
		
		// Slots more than 6 ahead use the long method. Closer slots are predicted step by step.
		// 0.8 weights the recent value, 24 is a one-day step, and 5 is the number of days of
		// history.
		if (serialNumber - currentSerialNumber > 6) {
			// Make long term prediction
			// All that is needed to make prediction is one day old data
			prediction = this.gradient_predict_long(consumption, serialNumber, 0.8, 24, 5);
			
		} else {
			// Make short-term predictions step by step up to the requested timeslot
			prediction = this.gradient_predict_predictive(consumption, serialNumber, 0.8, 24, 5, serialNumber - currentSerialNumber);
		}

		return prediction;
	}	

	
		
}
