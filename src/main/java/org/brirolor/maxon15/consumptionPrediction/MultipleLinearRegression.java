package org.brirolor.maxon15.consumptionPrediction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brirolor.common.Timeslot;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.repo.TimeslotRepo;

public class MultipleLinearRegression extends ConsumptionPredictor {

	private static final int SLOTS = 3;
	
	private final Map<String, Map<Integer, Double>> predictions;

	
	public MultipleLinearRegression(TimeslotRepo timeslotRepo) {
		super(timeslotRepo);
		predictions = new HashMap<>();
	}

	@Override
	public double customerConsumption(String customerName, int customerPopulation, PowerType powerType) {
		throw new UnsupportedOperationException("Not supported yet.");
	}	

	@Override
	public double customerConsumption(String customerName, int availableCustomers, int serialNumber) {
		
		// Slot 361 returns a fixed positive value, skipping the bookkeeping and sign flip below.
		if (serialNumber == 361) {
			return 20000;
		}
		
		// This also guards the division by availableCustomers when storing the prediction.
		if (availableCustomers == 0) {
			return 0;
		}

		
		double erg_new;
		
		// The serial number is passed as timeOfDay, and getTrainDataToTimeofDay derives the day
		// and hour from it.
		double estimate = computeExpectedValue(customerName, serialNumber) + computeHourlyTrend(customerName, serialNumber);					
		
		//add the daily trending values if we are at least 3 timeslots away from the current one 
		if (serialNumber >= this.timeslotRepo.currentSerialNumber() + 3) {
			double dailyError = computeDailyTrend(customerName, serialNumber);
			if (dailyError > 0) {
				estimate += computeDailyTrend(customerName, serialNumber);
			}
		}

		erg_new = estimate * availableCustomers;
			
		//save it in prediction map
		if (predictions.get(customerName) == null) {
			predictions.put(customerName, new HashMap<Integer, Double>());
		}
		// The per-customer value is stored so computeDailyTrend can compare it with actual data
		// later.
		predictions.get(customerName).put(serialNumber, erg_new / availableCustomers);
		
		//this way we give the value that we have to SEND and not get paid for

		return - erg_new;
	}

	@Override
	public double customerConsumption(String customerName, int customerPopulation, Timeslot timeslot) {
		return this.customerConsumption(customerName, customerPopulation, timeslot.getSerialNumber());
	}
	

	/**
	 * An empty history gives 0 rather than NaN.
	 */
	private double computeExpectedValue(String customerName, int timeOfDay) {
		double sum = 0d;
		
		List<Double> timeData = getTrainDataToTimeofDay(timeOfDay, customerName);
		
		if (!timeData.isEmpty()) {			
			for (Double val : timeData) {
				sum = sum + val;
			} 

			sum /= timeData.size();
		}
		
		return sum;
	}

	/**
	 *	Returns the summed differences between the latest known values and their mean
	 */
	private double computeHourlyTrend(String customerName, int timeslotSerialNumber) {
		double erg_trend = 0;
		double mean = computeExpectedValue(customerName, timeslotSerialNumber);
		
		List<Double> data = getTrainDataToTimeofDay(timeslotSerialNumber, customerName);
		
		// This sums the newest SLOTS deviations from the mean. For example, a mean of 10 with last
		// values 12, 9 and 11 gives 2 - 1 + 1 = 2. With fewer values, all of them are summed.
		if(data.size() >= SLOTS) { 	//if there are at least the amount of slots back known hourly values 
			for (int j = ((data.size() - 1)); j > (data.size() - SLOTS - 1); j--) { // calculate the difference
				erg_trend = erg_trend + hourlyError(mean, data.get(j)); // between the mean value and the previous three hourly values
			}															

		} else {
			for (int j = ((data.size() - 1)); j >= 0; j--) { 	// with fewer known values, do it with less iterations 
				erg_trend = erg_trend + hourlyError(mean, data.get(j));			
			}
		}
		return erg_trend;
	}
	
	/**
	 * Returns the delta between the mean data and the actual data.
	 * 
	 * @param mean the mean of the data
	 * @param actual the actual value, may be null
	 * @return actual minus mean, or 0 if actual is null
	 */
	private double hourlyError(double mean, Double actual) {
		return actual != null ? actual - mean : 0;
	}

	/**
	 *		Computes the difference between the recent actual consumption and the predictions made for it
	 * @param customerName 
	 */
	private double computeDailyTrend(String customerName, int timeOfDay) {
		// The last learn values are compared with predictions stored for timeOfDay-SLOTS onward. Where
		// there is no usable prediction, the actual value stands in, so that term adds 0.
		double erg_trend = 0;

		List<Double> data = this.getLearnData(SLOTS, customerName);
		//TODO: clean
		// calculate the difference between the ordered energy and the actual energy values
		for (int i = 0; i < data.size(); i++) {
			Double predicted;
			if (predictions.get(customerName) == null || predictions.get(customerName).size() < SLOTS) {
				// fall back to the actual data
				predicted = data.get(i);
			} else {
				predicted = predictions.get(customerName).get(timeOfDay - SLOTS + i);
			}
			if (predicted == null) {
				// if this did not exist, fall back to the actual data
				predicted = data.get(i);
			}
			
			erg_trend = erg_trend + dailyError(data.get(i), predicted);
		}

		return erg_trend;
	}
	
	

	/**
	 * Returns the difference between two doubles when possible.
	 * 
	 * @param actual the actual value, may be null
	 * @param predicted the predicted value, may be null
	 * @return actual minus predicted, or 0 if either is null
	 */
	private double dailyError(Double actual, Double predicted) {
		return actual != null && predicted != null ? actual - predicted : 0;
	}

}
