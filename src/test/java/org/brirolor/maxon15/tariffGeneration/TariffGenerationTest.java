/*
 * Tests the tariff side of the broker: customer migration forecasts, success tracking, tariff
 * evaluation, and the market-share, simple and flexible generators. The BrokerContext stub appends
 * every message sent through it to sent, in call order. Generators and the SimpleStrategy built on
 * it share that context, so tests read published specs, revokes and orders back from sent by
 * index. at sets the repo's current timeslot before each time-dependent step, and the static
 * MarketShareTariffGenerator.initialTariffs list is cleared whenever a market-share generator is
 * built.
 */
package org.brirolor.maxon15.tariffGeneration;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.brirolor.common.Broker;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.Order;
import org.brirolor.common.Rate;
import org.brirolor.common.Tariff;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.Timeslot;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.msg.TariffRevoke;
import org.brirolor.common.repo.TariffRepo;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.maxon15.ProductionManager;
import org.brirolor.maxon15.consumptionPrediction.MultipleLinearRegression;
import org.brirolor.maxon15.wholesaleStrategy.SimpleStrategy;
import org.brirolor.maxon15.wholesaleStrategy.WholesaleCostCalculator;
import org.brirolor.samplebroker.MarketManagerService;
import org.brirolor.samplebroker.PortfolioManagerService.CustomerRecord;
import org.brirolor.samplebroker.interfaces.BrokerContext;
import org.brirolor.samplebroker.interfaces.PortfolioManager;
import org.junit.Test;

public class TariffGenerationTest {
  private final CustomerPredictionManager cpm = new CustomerPredictionManager();
  /**
   * Holds each message sent through context, in call order; tests clear it to look only at what
   * follows.
   */
  private final List<Object> sent = new ArrayList<>();
  private final Broker me = new Broker("me");
  private final BrokerContext context = new BrokerContext() {
    public Broker getBroker() { return me; }
    public String getBrokerUsername() { return "me"; }
    public void sendMessage(Object m) { sent.add(m); }
  };
  /**
   * Uses the same context, so its orders also land in sent.
   */
  private final SimpleStrategy strategy = new SimpleStrategy(context);
  private final TimeslotRepo timeslots = new TimeslotRepo();
  private final TariffRepo tariffs = new TariffRepo();

  /**
   * A market-share generator among four brokers, its initial tariffs published at 410 from a
   * distribution fee of -0.02 and a clearing price of -0.04.
   */
  private MarketShareTariffGenerator marketShare() {
    for (String name : Arrays.asList("me", "a", "b", "default broker"))
      strategy.addToBrokerList(name);
    strategy.setDistributionCosts(-0.02);
    strategy.addClearingPrice(409, -0.04, 10);
    // The list is static and would otherwise keep tariffs from an earlier test; the revoke test
    // reads it back.
    MarketShareTariffGenerator.initialTariffs.clear();
    MarketShareTariffGenerator g = new MarketShareTariffGenerator(timeslots, tariffs, context, new HashMap<>(), strategy,
        null, new ArrayList<>(), null);
    // Initial tariffs are created with 410 as the current timeslot, after the clearing price for
    // 409 is set.
    at(410);
    g.createInitialTariffs();
    // Drops the initial tariffs from sent so that callers see only later messages.
    sent.clear();
    return g;
  }

  private void at(int serial) {
    timeslots.update(serial, serial + 1, serial + 24);
  }

  private static TariffSpecification spec(PowerType type) {
    // A spec of broker x, not me, with a single rate of -0.1.
    TariffSpecification s = new TariffSpecification(new Broker("x"), type);
    s.addRate(new Rate().withValue(-0.1));
    return s;
  }

  /**
   * One customer subscribed to specs at the given prices and counts; returns the predicted
   * count of each spec after the candidate is offered at candPrice.
   */
  private List<Integer> migrate(int population, double candPrice, double... pricesAndCounts) {
    // pricesAndCounts is read in pairs of price and subscribed count, so an odd length runs past
    // the array end; all specs share the one customer.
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
    // The customer's charge on each spec, the candidate included, is that spec's price.
    HashMap<CustomerInfo, HashMap<TariffSpecification, Double>> charges = new HashMap<>(Map.of(customer, prices));
    HashMap<TariffSpecification, HashMap<CustomerInfo, CustomerRecord>> result =
        cpm.predictCustomerMigration(candidate, charges, subscriptions, specs);
    List<Integer> counts = new ArrayList<>();
    // The candidate goes last, so the returned counts follow the input order and end with its
    // count.
    specs.add(candidate);
    for (TariffSpecification s : specs)
      counts.add(result.get(s).get(customer).subscribedPopulation);
    // the input records stay as they were
    assertEquals((int) pricesAndCounts[1], subscriptions.get(specs.get(0)).get(customer).subscribedPopulation);
    return counts;
  }

  /** No competitors. */
  private final PortfolioManager portfolio = new PortfolioManager() {
    // Gives no stored predictions and an empty competitor list, so no competitor's tariff holds
    // unsubscribed customers.
    public double[] getPredictions(int t) { return null; }
    public double myCollectUsage(Timeslot t) { return 0; }
    public void registerPrediction(int t, int predicted, double value) { }
    public List<TariffSpecification> getCompetingTariffs(PowerType type) { return new ArrayList<>(); }
  };

  /** A flexible generator at 500. */
  private FlexibleTariffGenerator flexible(HashMap<TariffSpecification, HashMap<CustomerInfo, CustomerRecord>> subscriptions,
      MultipleLinearRegression predictor, CustomerInfo... customers) {
    // Sets 500 as the current timeslot before the generator is built.
    at(500);
    return new FlexibleTariffGenerator(timeslots, tariffs, context, subscriptions, strategy, predictor,
        new ArrayList<>(Arrays.asList(customers)), portfolio);
  }

  /** Each member of the customers uses 1 kWh every hour of the week. */
  private MultipleLinearRegression predictor(CustomerInfo... customers) {
    MultipleLinearRegression p = new MultipleLinearRegression(timeslots);
    // 168 hourly values cover every hour of a week, so every hour-of-week bucket holds 1.0.
    for (CustomerInfo c : customers)
      for (int t = 0; t < 168; t++)
        p.addBootstrapData(c, 1.0, t);
    return p;
  }

  /** Own consumption tariffs at the given rates and counts of the customer. */
  private HashMap<TariffSpecification, HashMap<CustomerInfo, CustomerRecord>> own(CustomerInfo customer, double... ratesAndCounts) {
    HashMap<TariffSpecification, HashMap<CustomerInfo, CustomerRecord>> subscriptions = new HashMap<>();
    for (int i = 0; i < ratesAndCounts.length; i += 2) {
      // Issued by me and added to the tariff repo as well as to subscriptions.
      TariffSpecification s = new TariffSpecification(me, PowerType.CONSUMPTION);
      s.addRate(new Rate().withValue(ratesAndCounts[i]));
      CustomerRecord record = new CustomerRecord(customer);
      record.subscribedPopulation = (int) ratesAndCounts[i + 1];
      subscriptions.put(s, new HashMap<>(Map.of(customer, record)));
      tariffs.addSpecification(s);
    }
    return subscriptions;
  }

  /**
   * First case traced: counts of 10 at price 10 and 90 at price 20 give 25 for 11.875. The total
   * of 125 is scaled to 100, so 10, 90 and 25 become 8, 72 and 20.
   */
  @Test
  public void migrationInterpolatesTwoPricePointsAndRescalesToThePopulation() {
    // 10 + (90 - 10) * 1.875 / 10 = 25 predicted; all scaled by 100 / 125
    assertEquals(Arrays.asList(8, 72, 20), migrate(100, 11.875, 10, 10, 20, 90));
    // above the range the top count + 1 (100, scale 0.5); below it the lowest count - 1 (60,
    // scale 0.625); a remainder carries only once it exceeds 1
    assertEquals(Arrays.asList(0, 49, 50), migrate(100, 30, 10, 1, 20, 99));
    // Traced: 5 is below 10, so the candidate gets 61 - 1 = 60. The sum 61 + 39 + 60 = 160 is
    // scaled by 0.625 to 38.125, 24.375 and 37.5, and the remainders add to exactly 1, so none
    // carries.
    assertEquals(Arrays.asList(38, 24, 37), migrate(100, 5, 10, 61, 20, 39));
    // with prices below zero the unsubscribed 40 still go to the top price -10: 30 + 10 / 2
    assertEquals(Arrays.asList(22, 22, 26), migrate(100, -15, -20, 30, -10, 30));
  }

  /**
   * The candidate's price equals an existing one, so it takes that price's count; 30 * 100 / 130
   * rounds down to 23 for all three.
   */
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
    // The production spec is added and counted but must not appear in the report.
    TariffSpecification prod = spec(PowerType.PRODUCTION);
    TariffSpecification cons = spec(PowerType.INTERRUPTIBLE_CONSUMPTION);
    e.addTariff(prod);
    e.addTariff(cons);
    e.updateCustomerCounts(prod, 5);
    e.addAsset(cons, 5.0, 7);
    // Cash adds to 5.0 - 2.0 = 3.0, and the last activity is 9, the timeslot of the later asset.
    e.addAsset(cons, -2.0, 9);
    e.updateCustomerCounts(cons, 4);
    // Customer changes of 4 and -1 leave 3.
    e.updateCustomerCounts(cons, -1);
    String r = e.toString();
    assertFalse(r.contains("PRODUCTION"));
    assertTrue(r, r.contains(cons.getId() + "/Rate(-0.1)/0.0 / {cash= 3.0, customer= 3, last activity= 9}"));
    // Revoking drops the reported count to 0.
    e.revokeTariff(cons);
    assertTrue(e.toString().contains("customer= 0,"));
  }

  @Test
  public void revokeAppendsFinalCountToDeltas() {
    TariffSuccess t = new TariffSuccess();
    t.updateCustomer(4);
    t.updateCustomer(-1);
    // Revoking appends the final count 4 - 1 = 3 to the deltas and resets the count to 0.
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
    // The rate applies to all three recorded values of both customers, and the periodic payment to
    // three entries at 1/24 each; the evaluator is given only the predictor.
    TariffSpecification s = spec(PowerType.CONSUMPTION).withPeriodicPayment(-1.0);
    // -0.1 * (1 + 2 + 3) - 1.0 * (2 + 1) / 24
    assertEquals(-0.725, new TariffEvaluator(p, null, null, null).evaluateTariff(s), 1e-9);
  }

  @Test
  public void checkLimitsMovesTheOrderLimitAtMostOnceInSixTimeslots() {
    MarketShareTariffGenerator g = marketShare();
    // The consumption added to this calculator below is what checkLimits reads.
    WholesaleCostCalculator c = strategy.getWholesaleCostCalculator();
    // no imbalance and a relative clearing price of -0.04 from 419 on
    for (int t = 419; t <= 432; t++) {
      c.addConsumption(t, 0, 100);
      strategy.addClearingPrice(t, -0.04, 100);
    }
    // Baseline limit; each check below records the change from it.
    double limit = strategy.getLimit();
    List<Double> limits = new ArrayList<>();
    // Index i of limits holds the change after the check at 420 + i: 0 at 420, +0.005 at 421 and
    // 426, and +0.01 at 427 and 433.
    for (int t = 420; t <= 433; t++) {
      at(t);
      g.checkLimits();
      limits.add(strategy.getLimit() - limit);
    }
    // below 420 nothing; raised at 420 and 426, then no more once at -0.0375 or above
    assertEquals(0.0, limits.get(0), 0);
    assertEquals(0.005, limits.get(1), 1e-9);
    assertEquals(0.005, limits.get(6), 1e-9);
    assertEquals(0.01, limits.get(7), 1e-9);
    assertEquals(0.01, limits.get(13), 1e-9);
    // An order placed now carries the raised limit times 1000, at most 0.0005 * 1000 below it.
    strategy.submitOrder(500, 3000, 0);
    double orderLimit = ((Order) sent.get(0)).getLimitPrice();
    assertTrue("" + orderLimit, orderLimit <= (limit + 0.01) * 1000 && orderLimit >= (limit + 0.01 - 0.0005) * 1000);

    // imbalance cost -0.05 and a relative clearing price of -0.01 lower it
    c.addConsumption(460, 0, 100);
    strategy.addClearingPrice(460, -0.01, 100);
    // With the imbalance cost and clearing price at 460, the check at 461 lowers the limit by one
    // step of 0.005 from +0.01.
    strategy.addBalance(460, -5.0, 0.0);
    at(461);
    g.checkLimits();
    assertEquals(limit + 0.005, strategy.getLimit(), 1e-9);
  }

  @Test
  public void revokeInitialTariffsSupersedesEachByACheaperOne() {
    MarketShareTariffGenerator g = marketShare();
    List<TariffSpecification> initial = new ArrayList<>(MarketShareTariffGenerator.initialTariffs);
    // Each of the four initial tariffs is followed in sent by its revoke and then by a successor
    // that supersedes it.
    g.revokeInitialTariffs();

    assertEquals(8, sent.size());
    for (int j = 0; j < 4; j++) {
      assertEquals(initial.get(j).getId(), ((TariffRevoke) sent.get(2 * j)).getTariffId());
      TariffSpecification successor = (TariffSpecification) sent.get(2 * j + 1);
      assertEquals(Arrays.asList(initial.get(j).getId()), successor.getSupersedes());
      // Successors step down by 0.003 per position in the initial list, starting from -0.08.
      assertEquals(-4.0, successor.getEarlyWithdrawPayment(), 0);
      // -0.02 - 0.04 - 0.015 - 0.005, stepped by -0.003
      assertEquals(-0.08 - 0.003 * j, successor.getRates().get(0).getValue(), 1e-9);
    }
  }

  @Test
  public void productionTariffFollowsTheProductionShareEveryHundredTimeslots() {
    // initial production tariffs at 0.01885 and 0.01635
    MarketShareTariffGenerator g = marketShare();
    ProductionManager production = new ProductionManager();
    production.initialize(context);
    strategy.setProductionManager(production);
    CustomerInfo park = new CustomerInfo("park", 1, PowerType.PRODUCTION);
    // Production is 900 at 509 and 510 and 300 from 610 on, each timeslot with a distributed
    // production of 1.0.
    for (int t : new int[] { 509, 510, 610, 611, 712 }) {
      strategy.addTotalDistProduction(t, 1.0);
      production.addProduction(t, t <= 510 ? 900.0 : 300.0, park);
    }
    // a share of 0.9 underbids the bottom rate, once more than 100 timeslots have passed
    at(510);
    // At 510 no production tariff is sent yet.
    g.improveTariffs();
    assertTrue(sent.isEmpty());
    at(511);
    g.improveTariffs();
    // The underbid lands 0.008 times 0.1 below the bottom rate of 0.01635.
    TariffSpecification underbid = (TariffSpecification) sent.get(0);
    assertEquals(0.01635 - 0.008 * 0.1, underbid.getRates().get(0).getValue(), 1e-9);
    assertEquals(PowerType.PRODUCTION, underbid.getPowerType());

    // a share of 0.3 goes above the top rate
    at(611);
    // Nothing new is sent at 611, exactly 100 timeslots after the underbid at 511; the raise comes
    // at 612.
    g.improveTariffs();
    assertEquals(1, sent.size());
    at(612);
    g.improveTariffs();
    assertEquals(0.01885 + 0.005 * 0.2, ((TariffSpecification) sent.get(1)).getRates().get(0).getValue(), 1e-9);

    // but not once the own top rate is above 0.0350001
    TariffSpecification top = new TariffSpecification(me, PowerType.PRODUCTION);
    top.addRate(new Rate().withValue(0.036));
    // This publication is the third message; with the own top rate at 0.036, the check at 713 adds
    // none.
    g.publishTariff(top);
    at(713);
    g.improveTariffs();
    assertEquals(3, sent.size());
  }

  @Test
  public void simpleGeneratorReplacesTheFirstConsumptionTariffAt380Only() {
    SimpleTariffGenerator g = new SimpleTariffGenerator(new MarketManagerService(), timeslots, tariffs, context,
        new HashMap<>());
    // Published before the initial tariffs, so it is sent.get(0) and the first initial tariff is
    // sent.get(1).
    g.publishTariff(new TariffSpecification(me, PowerType.PRODUCTION));
    g.createInitialTariffs();
    TariffSpecification first = (TariffSpecification) sent.get(1);
    // A second own consumption tariff, published after the first.
    g.publishTariff(new TariffSpecification(me, PowerType.CONSUMPTION));
    sent.clear();
    // Only timeslot 380 triggers a replacement; 379 and 381 send nothing.
    for (int t : new int[] { 379, 381 }) {
      at(t);
      g.improveTariffs();
    }
    assertTrue(sent.isEmpty());
    at(380);
    g.improveTariffs();

    // The successor is sent before the revoke of the tariff it supersedes, the reverse of the
    // market-share generator's order.
    assertEquals(2, sent.size());
    TariffSpecification successor = (TariffSpecification) sent.get(0);
    assertEquals(-0.12, successor.getRates().get(0).getValue(), 0);
    assertEquals(-1.1, successor.getPeriodicPayment(), 0);
    assertEquals(Arrays.asList(first.getId()), successor.getSupersedes());
    assertEquals(first.getId(), ((TariffRevoke) sent.get(1)).getTariffId());
  }

  @Test
  public void flexibleGeneratorDropsANullTariffAndPublishesItsInterruptibleTariff() {
    HashMap<TariffSpecification, HashMap<CustomerInfo, CustomerRecord>> subscriptions = new HashMap<>();
    subscriptions.put(null, new HashMap<>());
    subscriptions.put(spec(PowerType.CONSUMPTION), new HashMap<>());
    // The constructor drops the null key, leaving one entry in subscriptions.
    FlexibleTariffGenerator g = flexible(subscriptions, null);
    assertEquals(1, subscriptions.size());

    strategy.setDistributionCosts(-0.02);
    g.createInitialInterruptibleTariff();
    TariffSpecification spec = (TariffSpecification) sent.get(0);
    assertEquals(PowerType.INTERRUPTIBLE_CONSUMPTION, spec.getPowerType());
    // -0.02 - 0.08 + no clearing price - 0.03
    assertEquals(-0.13, spec.getRates().get(0).getValue(), 1e-9);
    // The second message's text names the new tariff's id.
    assertTrue(sent.get(1).toString().contains("tariff " + spec.getId() + " "));
  }

  @Test
  public void flexibleCandidatesStepDownWhileTheUtilityImproves() {
    CustomerInfo c = new CustomerInfo("c", 120, PowerType.CONSUMPTION);
    // Own tariffs at -0.03 with 10 members and at -0.09 with 90 leave 20 of the 120 unsubscribed.
    FlexibleTariffGenerator g = flexible(own(c, -0.03, 10, -0.09, 90), predictor(c), c);
    // no publication fee known: no candidate can be evaluated, so none is published
    g.improveTariffs();
    assertTrue(sent.isEmpty());

    // With a publication fee of 0 the candidates can be evaluated.
    strategy.setPublicationFee(0.0);
    g.improveTariffs();
    // candidates from -0.03 down draw more of the customer, up to -0.05; its 20 members on no
    // tariff are left out, as no competitor's tariff holds them
    assertEquals(1, sent.size());
    // Exactly one tariff is published, at -0.05.
    assertEquals(-0.05, ((TariffSpecification) sent.get(0)).getRates().get(0).getValue(), 1e-9);
  }

  @Test
  public void economicEfficiencyCountsThePublicationFeeOnceAndSkipsOtherCustomers() {
    CustomerInfo c = new CustomerInfo("c", 100, PowerType.CONSUMPTION);
    CustomerInfo e = new CustomerInfo("e", 100, PowerType.CONSUMPTION);
    CustomerInfo other = new CustomerInfo("other", 50, PowerType.CONSUMPTION);
    MultipleLinearRegression p = predictor(c, e, other);
    // Customer c is on the active own tariff with all 100 members; e is added to it below, and
    // other is on no tariff.
    HashMap<TariffSpecification, HashMap<CustomerInfo, CustomerRecord>> subscriptions = own(c, -0.1, 100);
    TariffSpecification active = subscriptions.keySet().iterator().next();
    CustomerRecord record = new CustomerRecord(e);
    record.subscribedPopulation = 100;
    subscriptions.get(active).put(e, record);
    Tariff candidate = new Tariff(spec(PowerType.CONSUMPTION));
    candidate.init();
    at(500);
    TariffEvaluator evaluator = new TariffEvaluator(p, strategy, tariffs, portfolio);
    // Utility is computed once with a fee of 0 and once with -100. Their difference equals the
    // fee, so it counts once although two customers are on the active tariff.
    double[] utility = new double[2];
    for (int i = 0; i < 2; i++) {
      strategy.setPublicationFee(-100.0 * i);
      utility[i] = evaluator.computeEconomicEfficiency(candidate, p, Arrays.asList(c, e, other), subscriptions,
          timeslots.currentTimeslot(), Arrays.asList(active));
    }
    assertEquals(-100.0, utility[1] - utility[0], 1e-9);
  }
}
