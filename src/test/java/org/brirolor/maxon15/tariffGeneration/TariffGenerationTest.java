package org.brirolor.maxon15.tariffGeneration;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.brirolor.common.Broker;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.Rate;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.maxon15.consumptionPrediction.MultipleLinearRegression;
import org.brirolor.samplebroker.PortfolioManagerService.CustomerRecord;
import org.junit.Test;

public class TariffGenerationTest {
  private final CustomerPredictionManager cpm = new CustomerPredictionManager();

  private static TariffSpecification spec(PowerType type) {
    TariffSpecification s = new TariffSpecification(new Broker("x"), type);
    s.addRate(new Rate().withValue(-0.1));
    return s;
  }

  /**
   * One customer subscribed to specs at the given prices and counts; returns the predicted
   * count of each spec after the candidate is offered at candPrice.
   */
  private List<Integer> migrate(int population, double candPrice, double... pricesAndCounts) {
    CustomerInfo customer = new CustomerInfo("c", population, PowerType.CONSUMPTION);
    HashMap<TariffSpecification, HashMap<CustomerInfo, CustomerRecord>> subscriptions = new HashMap<>();
    HashMap<TariffSpecification, Double> prices = new HashMap<>();
    List<TariffSpecification> specs = new ArrayList<>();
    for (int i = 0; i < pricesAndCounts.length; i += 2) {
      TariffSpecification s = spec(PowerType.CONSUMPTION);
      CustomerRecord record = new CustomerRecord(customer);
      record.subscribedPopulation = (int) pricesAndCounts[i + 1];
      subscriptions.put(s, new HashMap<>(Map.of(customer, record)));
      prices.put(s, pricesAndCounts[i]);
      specs.add(s);
    }
    TariffSpecification candidate = spec(PowerType.CONSUMPTION);
    prices.put(candidate, candPrice);
    HashMap<CustomerInfo, HashMap<TariffSpecification, Double>> charges = new HashMap<>(Map.of(customer, prices));
    HashMap<TariffSpecification, HashMap<CustomerInfo, CustomerRecord>> result =
        cpm.predictCustomerMigration(candidate, charges, subscriptions, specs);
    List<Integer> counts = new ArrayList<>();
    specs.add(candidate);
    for (TariffSpecification s : specs)
      counts.add(result.get(s).get(customer).subscribedPopulation);
    // the input records stay as they were
    assertEquals((int) pricesAndCounts[1], subscriptions.get(specs.get(0)).get(customer).subscribedPopulation);
    return counts;
  }

  @Test
  public void migrationInterpolatesTwoPricePointsAndRescalesToThePopulation() {
    // 10 + (90 - 10) * 1.875 / 10 = 25 predicted; all scaled by 100 / 125
    assertEquals(Arrays.asList(8, 72, 20), migrate(100, 11.875, 10, 10, 20, 90));
    // above the range the top count + 1 (100, scale 0.5); below it the lowest count - 1 (60,
    // scale 0.625); a remainder carries only once it exceeds 1
    assertEquals(Arrays.asList(0, 49, 50), migrate(100, 30, 10, 1, 20, 99));
    assertEquals(Arrays.asList(38, 24, 37), migrate(100, 5, 10, 61, 20, 39));
  }

  @Test
  public void migrationAtAnExistingPriceTakesItsCountAndRescalesEqualCounts() {
    // unsubscribed 40 go to the top price 20; the candidate at 10 predicts 30; scale 100 / 130
    assertEquals(Arrays.asList(23, 23, 23), migrate(100, 10, 10, 30, 20, 30));
  }

  @Test
  public void migrationRegressesThroughOriginWithMoreThanTwoPricePoints() {
    // normalized prices 0.1, 0.5, 0.9 hold 100 * x; 90.5 maps to 1.005, so 100; scale 150 / 250
    assertEquals(Arrays.asList(6, 30, 54, 60), migrate(150, 90.5, 0, 10, 40, 50, 80, 90));
  }

  @Test
  public void successEvaluatorTracksConsumptionTariffsOnly() {
    TariffSuccessEvaluator e = new TariffSuccessEvaluator();
    TariffSpecification prod = spec(PowerType.PRODUCTION);
    TariffSpecification cons = spec(PowerType.INTERRUPTIBLE_CONSUMPTION);
    e.addTariff(prod);
    e.addTariff(cons);
    e.updateCustomerCounts(prod, 5);
    e.addAsset(cons, 5.0, 7);
    e.addAsset(cons, -2.0, 9);
    e.updateCustomerCounts(cons, 4);
    e.updateCustomerCounts(cons, -1);
    String r = e.toString();
    assertFalse(r.contains("PRODUCTION"));
    assertTrue(r, r.contains(cons.getId() + "/Rate(-0.1)/0.0 / {cash= 3.0, customer= 3, last activity= 9}"));
    e.revokeTariff(cons);
    assertTrue(e.toString().contains("customer= 0,"));
  }

  @Test
  public void revokeAppendsFinalCountToDeltas() {
    TariffSuccess t = new TariffSuccess();
    t.updateCustomer(4);
    t.updateCustomer(-1);
    t.revokeTariff();
    assertEquals(Arrays.asList(4, -1, 3), t.getCustomerDevelopment());
    assertEquals(0, t.getCustomer());
  }

  @Test
  public void evaluateTariffSumsCostOverAllCustomerSeries() {
    MultipleLinearRegression p = new MultipleLinearRegression(new TimeslotRepo());
    CustomerInfo a = new CustomerInfo("a", 1, PowerType.CONSUMPTION);
    p.addBootstrapData(a, 1.0, 0);
    p.addBootstrapData(a, 2.0, 1);
    p.addBootstrapData(new CustomerInfo("b", 1, PowerType.CONSUMPTION), 3.0, 0);
    TariffSpecification s = spec(PowerType.CONSUMPTION).withPeriodicPayment(-1.0);
    // -0.1 * (1 + 2 + 3) - 1.0 * (2 + 1) / 24
    assertEquals(-0.725, new TariffEvaluator(p, null, null, null).evaluateTariff(s), 1e-9);
  }
}
