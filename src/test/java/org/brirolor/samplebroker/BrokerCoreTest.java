/*
 * Integration tests that run the broker's real core against a ScriptedServer over a local socket,
 * the test acting as the game server. Each test starts a server with a named tariff generator,
 * runs setup and completes timeslot 409 to get the initial tariffs, then sends timeslot messages,
 * waits for the broker's orders or tariffs and ends the game with finish before asserting. The
 * static helpers build the server's messages and sum or filter what the broker sent back.
 */
package org.brirolor.samplebroker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.brirolor.common.BalancingTransaction;
import org.brirolor.common.Broker;
import org.brirolor.common.MarketPosition;
import org.brirolor.common.MarketTransaction;
import org.brirolor.common.Order;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.TariffTransaction;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.msg.BalancingOrder;
import org.brirolor.common.msg.DistributionReport;
import org.brirolor.common.msg.TimeslotComplete;
import org.brirolor.common.msg.TimeslotUpdate;
import org.brirolor.common.spring.SpringApplicationContext;
import org.brirolor.maxon15.ProductionManager;
import org.junit.Test;

/**
 * The broker as it joins itself: the real Spring context and core, fed the server's messages in
 * a game's order.
 */
public class BrokerCoreTest {
  /**
   * The broker's identity in the server's transactions and positions; "brirolor" is also first in
   * the competition that ScriptedServer.setup sends.
   */
  private static final Broker ME = new Broker("brirolor");

  /**
   * Brackets the extra messages between the slot's TimeslotUpdate and TimeslotComplete so the
   * broker gets them within slot t; the array goes to send as its varargs, so each element is sent
   * on its own, and with no energy nothing comes in between.
   */
  private static void complete(ScriptedServer server, int t, Object... energy) {
    server.send(new TimeslotUpdate(t, t + 1, t + 24));
    server.send(energy);
    server.send(new TimeslotComplete(t));
  }

  /** Publishes the initial tariffs at 409 and returns the broker's spec of the power type. */
  private static TariffSpecification start(ScriptedServer server, int tariffs, PowerType type) throws Exception {
    server.setup();
    complete(server, 409);
    // Waits for at least the given count of specs and returns the first of the power type, or null
    // if none matches.
    for (TariffSpecification spec : server.await(TariffSpecification.class, tariffs)) {
      if (spec.getPowerType() == type) {
        return spec;
      }
    }
    return null;
  }

  private static TariffTransaction tx(TariffTransaction.Type type, int t, TariffSpecification spec, double kWh) {
    // Consumption specs go to the 100 households, all others to the 10-member solar park; the
    // charge is always 0.
    boolean households = spec.getPowerType() == PowerType.CONSUMPTION;
    return new TariffTransaction(ME, t, type, spec, households ? ScriptedServer.HOUSEHOLDS : ScriptedServer.SOLARPARK,
        households ? 100 : 10, kWh, 0.0);
  }

  private static double ordered(List<Order> orders, int slot) {
    double mWh = 0;
    for (Order order : orders) {
      mWh += order.getTimeslotIndex() == slot ? order.getMWh() : 0;
    }
    return mWh;
  }

  private static List<Double> rates(List<TariffSpecification> specs, PowerType type) {
    List<Double> rates = new ArrayList<>();
    for (TariffSpecification spec : specs) {
      if (spec.getPowerType() == type) {
        // Only the first rate of each spec, in the order the broker sent them.
        rates.add(spec.getRates().get(0).getValue());
      }
    }
    return rates;
  }

  @Test
  public void completedTimeslotOrdersThreeTimesPerEnabledSlotAtLeadMultiplierNetOfPosition() throws Exception {
    ScriptedServer server = new ScriptedServer("marketShare");
    TariffSpecification spec = start(server, 6, PowerType.CONSUMPTION);
    // Signs the households up in slot 410 and gives the broker a 0.05 MWh position in slot 420,
    // which the orders for that slot must net out.
    server.send(tx(TariffTransaction.Type.SIGNUP, 410, spec, 0), new MarketPosition(ME, 420, 0.05));
    complete(server, 410);
    // 72 orders are three for each of the 24 slots from 411 to 434.
    List<Order> orders = server.await(Order.class, 72);
    server.finish();

    assertEquals(72, orders.size());
    for (int slot = 411; slot <= 434; slot++) {
      // 100 households at 2 kWh; from 410 on, slots beyond the next three at 90 %
      double need = 0.2 * (slot <= 413 ? 1.0 : 0.9) - (slot == 420 ? 0.05 : 0.0);
      // For slot 420 this gives 0.2 · 0.9 - 0.05 = 0.13 MWh.
      assertEquals("slot " + slot, need, ordered(orders, slot), 1e-9);
    }
    Order first = orders.get(0);
    // The three orders step up by 0.003 from a base between -45.501 and -45.001, as in the
    // strategy's unit test.
    assertTrue(first.getLimitPrice() <= -45.001 && first.getLimitPrice() >= -45.501);
    assertEquals(first.getLimitPrice() + 0.003, orders.get(1).getLimitPrice(), 1e-9);
    assertEquals(first.getLimitPrice() + 0.006, orders.get(2).getLimitPrice(), 1e-9);
  }

  @Test
  public void eachTariffGeneratorPublishesItsInitialTariffs() throws Exception {
    ScriptedServer server = new ScriptedServer("marketShare");
    start(server, 6, PowerType.CONSUMPTION);
    server.finish();
    List<TariffSpecification> specs = server.sent(TariffSpecification.class);
    // distribution fee -0.02 and clearing price -0.04, less 0.0175 with several brokers
    assertEquals(List.of(-0.088, -0.0845, -0.081, -0.0775), rates(specs, PowerType.CONSUMPTION));
    assertEquals(0.01885, rates(specs, PowerType.PRODUCTION).get(0), 1e-9);
    assertEquals(0.01635, rates(specs, PowerType.PRODUCTION).get(1), 1e-9);

    server = new ScriptedServer("simple");
    TariffSpecification simple = start(server, 1, PowerType.CONSUMPTION);
    // The simple generator is expected to send a balancing order, and the test waits for it before
    // ending the game.
    server.await(BalancingOrder.class, 1);
    server.finish();
    // a mean market price of 40 per MWh
    assertEquals(-0.03, simple.getRates().get(0).getValue(), 1e-9);
    assertEquals(-1.0, simple.getPeriodicPayment(), 0);

    server = new ScriptedServer("flexible");
    TariffSpecification flexible = start(server, 1, PowerType.CONSUMPTION);
    server.finish();
    assertEquals(-0.13, flexible.getRates().get(0).getValue(), 1e-9);
    assertEquals(-5.0, flexible.getEarlyWithdrawPayment(), 0);
  }

  @Test
  public void marketShareBelowTheBandPublishesAnImprovedConsumptionTariff() throws Exception {
    ScriptedServer server = new ScriptedServer("marketShare");
    start(server, 6, PowerType.CONSUMPTION);
    // Sixteen slots, 410 to 425, each with a 0.1 MWh position, a zero balancing transaction and a
    // report of 10000 kWh consumption.
    for (int t = 410; t <= 425; t++) {
      DistributionReport report = new DistributionReport();
      report.addConsumption(10000);
      // 0.1 of 10 MWh is a share of 0.01
      complete(server, t, new MarketPosition(ME, t, 0.1), new BalancingTransaction(ME, t, 0, 0), report);
    }
    // Seven specs: the six initial ones plus one new consumption tariff.
    List<TariffSpecification> specs = server.await(TariffSpecification.class, 7);
    server.finish();

    assertEquals(7, specs.size());
    // the living bottom line -0.0775 rises by 0.0035, less the first rotation's 0.00905
    assertEquals(-0.08305, specs.get(6).getRates().get(0).getValue(), 1e-9);
    assertEquals(PowerType.CONSUMPTION, specs.get(6).getPowerType());
  }

  @Test
  public void flexibleGeneratorPricesCandidatesForItsConsumptionCustomers() throws Exception {
    // the bootstrap customers hold the solar park; the households sign up
    ScriptedServer server = new ScriptedServer("flexible");
    TariffSpecification spec = start(server, 1, PowerType.CONSUMPTION);
    server.send(tx(TariffTransaction.Type.SIGNUP, 410, spec, 0));
    complete(server, 410);
    // a trade for a later slot raises the predicted demand cost and with it the candidate's utility
    complete(server, 411, new MarketTransaction(ME, 434, 10, -40));
    // Three specs in all, so two beyond the initial one.
    List<TariffSpecification> specs = server.await(TariffSpecification.class, 3);
    server.finish();

    assertEquals(3, specs.size());
    assertEquals(-0.03, specs.get(2).getRates().get(0).getValue(), 1e-9);
  }

  @Test
  public void signupAndConsumptionReachTheSubscriptionsAndPredictor() throws Exception {
    ScriptedServer server = new ScriptedServer("marketShare");
    TariffSpecification spec = start(server, 6, PowerType.CONSUMPTION);
    complete(server, 410);
    // The signup comes only in slot 411, after slot 410 completed with no subscribers.
    server.send(tx(TariffTransaction.Type.SIGNUP, 411, spec, 0));
    complete(server, 411);
    // The first 72 orders follow slot 411; their amount for slot 430 is the baseline, 0.2 · 0.9 =
    // 0.18 MWh.
    double before = ordered(server.await(Order.class, 72), 430);
    // households now use 8 kWh a member instead of 2
    for (int t = 412; t <= 415; t++) {
      // -800 kWh over 100 members is 8 kWh each, four times the 2 kWh of the bootstrap data.
      complete(server, t, tx(TariffTransaction.Type.CONSUME, t, spec, -800));
    }
    // 360 orders are five rounds of 72, after slots 411 to 415.
    List<Order> orders = server.await(Order.class, 360);
    server.finish();

    assertEquals(0.18, before, 1e-9);
    // Index 288 starts the fifth round, sent after slot 415 completed with four slots of higher
    // consumption behind it.
    double after = ordered(orders.subList(288, orders.size()), 430);
    assertTrue("ordered " + after, after > 2 * before);
  }

  @Test
  public void productionReachesTheProductionManager() throws Exception {
    ScriptedServer server = new ScriptedServer("marketShare");
    TariffSpecification spec = start(server, 6, PowerType.PRODUCTION);
    // The test expects the bean from the Spring context to be the production manager that the core
    // feeds.
    ProductionManager production = (ProductionManager) SpringApplicationContext.getBean("productionManager");
    server.send(tx(TariffTransaction.Type.SIGNUP, 410, spec, 0));
    complete(server, 410, tx(TariffTransaction.Type.PRODUCE, 410, spec, 50), tx(TariffTransaction.Type.PRODUCE, 410, spec, 25));
    server.finish();

    // 50 + 25 kWh in slot 410 reads back as 0.075 MWh; slot 411 got nothing and reads 0.
    assertEquals(0.075, production.getTotalProduction(410), 1e-9);
    assertEquals(0.0, production.getTotalProduction(411), 0);
  }
}
