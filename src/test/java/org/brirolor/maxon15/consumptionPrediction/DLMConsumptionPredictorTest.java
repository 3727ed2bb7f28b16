package org.brirolor.maxon15.consumptionPrediction;

import static org.junit.Assert.assertEquals;

import org.brirolor.common.CustomerInfo;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.repo.CustomerRepo;
import org.junit.Test;

/**
 * Runs the predictor on R for real: it needs R, JRI (see the surefire settings in pom.xml), the
 * dlm package (stubs/dlm) and briroLor_models2.RData in the project root (src/main/R/models.R).
 */
public class DLMConsumptionPredictorTest {

	/** Per-member hourly consumption with a daily pattern, 6 to 14 kWh. */
	private static double perMember(int serial) {
		return 10 + 4 * Math.sin(2 * Math.PI * (serial % 24) / 24);
	}

	@Test
	public void forecastsTheLastOfTwentyFourHoursAheadScaledToTheRequestedPopulation() {
		CustomerInfo households = new CustomerInfo("households", 100, PowerType.CONSUMPTION);
		CustomerRepo repo = new CustomerRepo();
		repo.add(households);
		DLMConsumptionPredictor predictor = new DLMConsumptionPredictor(repo);
		for (int serial = 0; serial < 50; serial++) {
			predictor.addBootstrapData(households, perMember(serial), serial);
		}

		// Learn data are serials 1..48 (the newest is left out) for 100 members; the forecast
		// used is the 24th after them, serial 72 at hour 0, scaled from 100 members to 40.
		double forecast = predictor.customerConsumption("households", 40, PowerType.CONSUMPTION);

		assertEquals(perMember(72) * 40, forecast, 4);
	}
}
