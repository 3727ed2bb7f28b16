/*
 * Tests MultipleLinearRegression and the Bayesian predictor against one TimeslotRepo whose current
 * timeslot cur sets. It covers how bootstrap and live values are bucketed and read back,
 * predictions stored by lead, running consumption totals, stepwise forecasts, and the regression
 * with hourly and daily trends. Expected values are traced in the comments beside them.
 */
package org.brirolor.maxon15.consumptionPrediction;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.brirolor.common.CustomerInfo;
import org.brirolor.common.Timeslot;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.repo.TimeslotRepo;
import org.junit.Test;

public class ConsumptionPredictorTest {
  private final TimeslotRepo repo = new TimeslotRepo();
  /**
   * The predictor reads the current timeslot from repo, so every cur call changes what it predicts
   * from.
   */
  private final MultipleLinearRegression p = new MultipleLinearRegression(repo);
  private final CustomerInfo a = new CustomerInfo("a", 10, PowerType.CONSUMPTION);
  private final CustomerInfo b = new CustomerInfo("b", 10, PowerType.CONSUMPTION);

  private void boot(CustomerInfo c, double v, int serial) {
    p.addBootstrapData(c, v, serial);
  }

  /**
   * Makes serial the current timeslot; the other two arguments lie 1 and 24 timeslots after it.
   */
  private void cur(int serial) {
    repo.update(serial, serial + 1, serial + 24);
  }

  @Test
  public void bootstrapAndLiveDataShareDayAndHourBuckets() {
    boot(a, 5.0, 50); // hour 2, day 3
    // The value at 50 is read back for 50 + 168, a week later, but not for 50 + 24, so buckets
    // separate the day as well as the hour.
    assertEquals(Arrays.asList(5.0), p.getTrainDataToTimeofDay(50 + 168, "a"));
    assertTrue(p.getTrainDataToTimeofDay(50 + 24, "a").isEmpty());
    p.addCustomerData(a, 7.0, new Timeslot(50 + 168));
    // The null value yields a second 7.0 in the expected list, a copy of the value before it.
    p.addCustomerData(a, null, new Timeslot(50 + 336));
    assertEquals(Arrays.asList(5.0, 7.0, 7.0), p.getTrainDataToTimeofDay(50, "a"));
  }

  @Test
  public void learnDataExcludesNewestValue() {
    for (int i = 0; i < 10; i++)
      boot(a, i, i);
    for (int i = 0; i < 4; i++)
      boot(b, i, i);
    // Of a's ten values 0 to 9, the newest (9) is left out and the three before it are returned;
    // b's list is kept apart from a's.
    assertEquals(Arrays.asList(6.0, 7.0, 8.0), p.getLearnData(3, "a"));
    assertEquals(Arrays.asList(0.0, 1.0, 2.0), p.getLearnData(3, "b"));
  }

  @Test
  public void predictionsAreStoredByLead() {
    p.registerPrediction(100, 101, 2.0);
    // A second registration for the same pair adds to the first, giving 5.0 at lead 1.
    p.registerPrediction(100, 101, 3.0);
    p.registerPrediction(77, 101, 1.0);
    // Leads 1 to 24 sit at indexes 0 to 23. From 77, lead 24 is stored, while 76 (lead 25) and 101
    // (lead 0) leave no trace, so the sum is 2 + 3 + 1 = 6.
    p.registerPrediction(76, 101, 9.0);
    p.registerPrediction(101, 101, 9.0);
    double[] r = p.getPredictions(101);
    assertEquals(5.0, r[0], 0);
    assertEquals(1.0, r[23], 0);
    assertEquals(6.0, Arrays.stream(r).sum(), 0);
    assertNull(p.getPredictions(102));
  }

  @Test
  public void totalConsumptionIsARunningSum() {
    p.addToTotalConsumption(5, 1.5);
    p.addToTotalConsumption(5, 2.0);
    // A stored 0.0 is still a total, unlike timeslot 6, which never got one and reads as null.
    p.addToTotalConsumption(7, 0.0);
    assertEquals(3.5, p.getTotalConsumption(5), 0);
    assertEquals(0.0, p.getTotalConsumption(7), 0);
    assertNull(p.getTotalConsumption(6));
  }

  @Test
  public void predictConsumptionLongAndStepwise() {
    double[][] totals = {{200, 5}, {177, 12}, {176, 10}, {178, 24},
        {276, 10}, {252, 20}, {228, 30}, {204, 40}};
    for (double[] t : totals)
      p.addToTotalConsumption((int) t[0], t[1]);
    // Timeslots 201 and 202 have no totals, so the forecast for 202 is built from 200 in steps.
    cur(200);
    // step 201: 0.8*(5 + 5*0.2) + 0.2*12 = 7.2; step 202: 0.8*(7.2 + 7.2*1) + 0.2*24
    assertEquals(16.32, p.predictConsumption(202), 1e-9);
    // The intermediate step is not written back into the totals.
    assertNull(p.getTotalConsumption(201));
    cur(293); // 7 ahead: 0.8*10 + 0.2*mean(10,20,30,40)
    assertEquals(13.0, p.predictConsumption(300), 1e-9);
  }

  @Test
  public void regressionUsesMeanPlusHourlyTrend() {
    // With no history for the customer, a fixed 20000 comes back.
    assertEquals(20000, p.customerConsumption("a", 3, 361), 0);
    double[] v = {8, 12, 9, 11};
    // Serials 30, 198, 366 and 534 are one week apart, so the four values share one bucket.
    for (int i = 0; i < 4; i++)
      boot(a, v[i], 30 + 168 * i);
    assertEquals(0, p.customerConsumption("a", 0, 702), 0);
    // The expected result is negative and scaled by the population: -(10 + 2) * 3 = -36.
    cur(700);
    // mean 10, trend 2 - 1 + 1
    assertEquals(-36, p.customerConsumption("a", 3, 702), 1e-9);
  }

  /**
   * Builds an hour list of 7 and then 5, with the three earlier hours predicted and stored at 10.
   * It records actual for the three timeslots before t, then returns the forecast for t at
   * population 2, with the current timeslot moved back to t - 3.
   */
  private double withDailyTrend(double actual) {
    int t = 1000;
    boot(a, 7.0, t - 168);
    for (int i = 1; i <= 3; i++)
      boot(a, 10.0, t - i - 168);
    cur(t - 1);
    for (int i = 1; i <= 3; i++)
      p.customerConsumption("a", 1, t - i); // stores 10 each
    for (int i = 3; i >= 1; i--)
      p.addCustomerData(a, actual, new Timeslot(t - i));
    p.addCustomerData(a, 5.0, new Timeslot(t));
    cur(t - 3);
    return p.customerConsumption("a", 2, t);
  }

  @Test
  public void positiveDailyTrendIsAdded() {
    // hour list 7, 5: mean 6, trend 1 - 1; daily 3 * (20 - 10)
    assertEquals(-2 * (6 + 30), withDailyTrend(20.0), 1e-9);
  }

  @Test
  public void negativeDailyTrendIsIgnored() {
    // An actual of 1.0 below the stored 10 adds no daily term, leaving -2 times the mean 6.
    assertEquals(-2 * 6, withDailyTrend(1.0), 1e-9);
  }

  @Test
  public void bayesianAddsWeightedErrorsWithWrapAround() {
    BayesianConsumptionPredictor bp = new BayesianConsumptionPredictor(repo);
    for (int h = 0; h < 24; h++)
      bp.addBootstrapData(a, h == 0 ? 2.0 : h == 23 ? 4.0 : h == 22 ? 8.0 : 10.0, h);
    // Days 1 to 4 add 20 to 50 at hour 1, so together with the 10 at serial 1 the hour-1 list is
    // 10 to 50.
    for (int d = 1; d <= 4; d++)
      bp.addBootstrapData(a, 10.0 + 10 * d, 1 + 24 * d);
    bp.addBootstrapData(a, 6.0, 24);
    bp.addBootstrapData(a, 10.0, 47);
    bp.addBootstrapData(a, 2.0, 46);
    cur(121); // hour 1: list 10..50, mean 30; earlier hours 0 (2, 6), 23 (4, 10), 22 (8, 2)
    // each earlier hour's newest value less its mean
    double err = -0.12352975 * (6 - 4) + 0.138858490 * (10 - 7) - 0.026567290 * (2 - 5);
    assertEquals((30 + err) * 2, bp.customerConsumption("a", 2, PowerType.CONSUMPTION), 1e-9);
  }
}
