package org.brirolor.maxon15.consumptionPrediction;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.brirolor.common.CustomerInfo;
import org.brirolor.common.Timeslot;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.repo.CustomerRepo;
import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPDouble;
import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.REXPString;
import org.rosuda.REngine.REngine;
import org.rosuda.REngine.REngineException;

public class DLMConsumptionPredictor extends ConsumptionPredictor {

	/**
	 * The engine is static, so it is shared by all instances, and each constructor replaces it.
	 */
	private static REngine re;
	private REXP err;
	private final CustomerRepo customerRepo;
	
	// load the native library
	static {
		try {
			// If the native library fails to load, the JVM exits as soon as this class is loaded.
			System.loadLibrary("jri");
		} catch (UnsatisfiedLinkError e) {
			System.err.println("Unable to load the R library!\n\t" + e.getMessage());   
			System.exit(-1);
		}
	}
	
	public DLMConsumptionPredictor(CustomerRepo customerRepo) {
		// No TimeslotRepo is kept, so base methods that read timeslotRepo cannot be used on this
		// predictor.
		super(null);

		try{
			initializeR(); // init R binding and load R functions
		} catch (REngineException | REXPMismatchException rex){
			throw new RuntimeException("Error wihle initializeing R!" + rex);
		}
		this.customerRepo = customerRepo; // to get customer population data
	}
	

    @Override
	public double customerConsumption(String customerName, int customerPopulation, PowerType powerType) {
		REXPDouble learnData; // historic consumption data in R format
		double customerConsumption = 0d;
		CustomerInfo ci;
		int actualPopulation;
		REXP prediction; // forecasted consumption data in R format
		
		// check if enough data for the given customer is present
		if(this.customerData.containsKey(customerName) && this.customerData.get(customerName).size() >= 5) {
			// obtaining the actual customer population from the repository
			ci = customerRepo.findByNameAndPowerType(customerName, powerType);
			actualPopulation = ci.getPopulation();
			// forecasting consumption for a customer group
			try {
				// passing the customer and the learning data to the R environment
				re.assign("customer", new REXPString(customerName));
				// extracting the specified number of the historic consumption data
				learnData = convertLearnData(getLearnData(48, customerName), actualPopulation);
				// passing the learndata as one numeric vector
				re.assign("learndata", learnData);
				// evaluating R expression to obtain the forecast
				prediction = re.parseAndEval("forecastCustGroup(learndata, customer)");
				errorHandling(prediction);
				// normalizing forecasted consumption and adjusting it to the customer population size
				customerConsumption = (prediction.asDoubles()[23] / actualPopulation) * customerPopulation;
			} catch (REngineException | REXPMismatchException ex) {
				throw new RuntimeException("Error within the R engine!\n" + ex);
			}
		} else {
			System.out.println("I don't know enough to compute a good forecast for this customer ;(");
		}


		return customerConsumption;
	}
	
	// conversion of learning data to one numeric vector of type REXPDouble and multiplying the values with customer population
	private REXPDouble convertLearnData(List<Double> learnData, int population) {
		double[] populationSpecificData = new double[learnData.size()];
		int i = 0;
		
		for (Double datum : learnData) {
			populationSpecificData[i++] = datum * population;
		}
		
		return new REXPDouble(populationSpecificData);	
	}

	// creating the actual binding of R and java
	private void initializeR() throws REngineException, REXPMismatchException {
		// get reference to the R engine
		try {
			re = REngine.engineForClass("org.rosuda.REngine.JRI.JRIEngine");
		} catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
			throw new UnsatisfiedLinkError("Failed to load R! \n" + e.getMessage());
		}
		//log file
	    try{
	    	// R output and messages are appended to maxon_R_output.log in R's working directory.
	    	re.parseAndEval("log<-file('maxon_R_output.log')");
	    	re.parseAndEval("sink(log, append=TRUE)");
	       	re.parseAndEval("sink(log, append=TRUE, type='message')");
	    }catch (REngineException | REXPMismatchException e){
	    	throw new RuntimeException("Could not initialize the log file! \n" + e.getMessage());
	    }
		//load dlm library
		err = re.parseAndEval("try({library(dlm)}, silent=TRUE)");
		errorHandling(err); // check if loading failed
		// load model
		re.parseAndEval("setwd(\""+System.getProperty("user.dir").replace("\\", "\\\\")+"\")");  
		re.parseAndEval("load(\"briroLor_models2.RData\")");
		// nAhead NAs are appended so dlmFilter produces forecasts past the data, and the last
		// nAhead of them are returned.
		re.parseAndEval("forecastCustGroup = function(learnData, customer, nAhead=24)"
				+ "{ \n"
				+ "filter_trig_mR =  dlmFilter(c(learnData, rep(NA, nAhead)), dlms[[customer]])\n"
				+ " length = length(filter_trig_mR$f)\n "
				+ "return(filter_trig_mR$f[(length-nAhead+1):length]) \n}");
	}
	
	// hard error handling (close R if case of failure)
	private static void errorHandling(REXP result) throws REXPMismatchException, REngineException {
		// The shared engine is closed before throwing, which leaves it unusable for every
		// instance.
		if (result.inherits("try-error")) {
			re.close();
			throw new REngineException(re, "[R] "+result.asString());
		}
	}
	@Override
	public double customerConsumption(String customerName, int customerPopulation, int serialNumber) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	@Override
	public double customerConsumption(String customerName, int customerPopulation, Timeslot timeslot) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
