package org.brirolor.maxon15.consumptionPrediction;

import org.brirolor.common.Timeslot;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.maxon15.TimeSlotList;

public class BayesianConsumptionPredictor extends ConsumptionPredictor {

	public BayesianConsumptionPredictor(TimeslotRepo timeslotRepo) {
		super(timeslotRepo);
	}

//	The new forecast is equal to the historical mean at the 
//	given time of day plus a weighted sum of the last three 
//	errors, where the error of a period is equal to the actual period's consumption less 
//	the prediction for the same period
	@Override
	public double customerConsumption(String customerName, int customerPopulation, PowerType powerType) {
		double alpha = -0.12352975;
		double beta = 0.138858490;
		double gamma = -0.026567290;
		
		int timeOfDay = this.timeslotRepo.currentTimeslot().slotInDay();
		
		// The three earlier hours of the day wrap around midnight, so they stay in 0..23. For
		// example, timeOfDay 1 gives 0, 23 and 22.
		int lastHour = moduloHelper(timeOfDay - 1, 24);
		int hourBeforeLastHour = moduloHelper(timeOfDay - 2, 24);
		int thirdLastHour = moduloHelper(timeOfDay - 3, 24);
		
		//first mean value
		double fore1 = computeExpectedValue(customerName, timeOfDay);
		//other mean values from the previous three time slots
		double fore2 = computeExpectedValue(customerName, lastHour);
		double fore3 = computeExpectedValue(customerName, hourBeforeLastHour);
		double fore4 = computeExpectedValue(customerName, thirdLastHour);
		
		//error calculation: each earlier hour's newest value less that hour's mean
		double err1 = this.error(fore2, newestValue(customerName, lastHour));
		double err2 = this.error(fore3, newestValue(customerName, hourBeforeLastHour));
		double err3 = this.error(fore4, newestValue(customerName, thirdLastHour));
				
		//multiply with the given weights
		double error = alpha * err1 + beta * err2 + gamma * err3;
		
		// The per-customer estimate is scaled to the requested population.
		return (fore1 + error) * customerPopulation;
	}
	
	/**
	 * Java's % keeps the sign of the dividend, so b is added back to a negative remainder. For
	 * example, -1 % 24 is -1, which becomes 23.
	 */
	private int moduloHelper(int a, int b)
	{
		int mod = a % b;
		if(mod < 0) {
			mod = mod + b;
		}
		return mod;
	}
	
	@SuppressWarnings("unused")
	private double absoluteError(double real, double predict)
	{
		return Math.abs(real - predict);
	}
	
	private double error(double realEnergy, double predictedEnergy)
	{
		return predictedEnergy - realEnergy;
	}
		
	@SuppressWarnings("unused")
	private double percentualVariance(double old, double new1)
	{
		double temp;
		if(old == 0 && new1 == 0) {
			temp = 0;
		}else if(old == 0 && new1 != 0) {
			temp = 100;
		}else{
			temp = (100/old * new1) - 100;
		}
		return temp;
	}
	
	/**
	 * The last value of the history for one hour of the day, the newest one known.
	 */
	private double newestValue(String customerName, int timeOfDay) {
		TimeSlotList hourData = getTrainData(customerName, timeOfDay);
		return hourData.get(hourData.size() - 1);
	}
	
	/**
	 * This is the mean of the history for one hour of the day, and an empty list gives 0/0 = NaN.
	 * getTrainData also fills nulls in every hour's list, not only this one.
	 */
	private double computeExpectedValue(String customerName, int timeOfDay) {
		double sum = 0.0d;

		TimeSlotList customerData = getTrainData(customerName, timeOfDay);
		for (Double val : customerData) {
			sum += val;
		}
		return sum / customerData.size();
	}	
	
	@Override
	public double customerConsumption(String customerName, int customerPopulation, Timeslot timeslot) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	@Override
	public double customerConsumption(String customerName, int availableCustomers, int serialNumber) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
