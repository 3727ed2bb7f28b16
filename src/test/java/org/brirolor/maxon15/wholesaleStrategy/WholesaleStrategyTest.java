/*
 * Unit tests for the strategy's bookkeeping: each test feeds prices, energy amounts, charges or
 * market positions into one SimpleStrategy and its WholesaleCostCalculator, then checks the
 * averages, shares and orders derived from them. The strategy gets a BrokerContext whose
 * sendMessage only records into a list, so order submission is checked without a connection. The
 * calculator comes from the strategy itself, so amounts added to it are what the strategy's own
 * queries read. JUnit builds a fresh instance for each test method, so no data carries over
 * between tests.
 */
package org.brirolor.maxon15.wholesaleStrategy;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.brirolor.common.Broker;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.MarketPosition;
import org.brirolor.common.Order;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.maxon15.ProductionManager;
import org.brirolor.samplebroker.interfaces.BrokerContext;
import org.junit.Test;

public class WholesaleStrategyTest {
  /**
   * Every message the strategy sends, in order; the submitOrder test reads orders back from here
   * by index.
   */
  private final List<Object> sent = new ArrayList<>();
  private final Broker me = new Broker("me");
  private final SimpleStrategy s = new SimpleStrategy(new BrokerContext() {
    public Broker getBroker() { return me; }
    public String getBrokerUsername() { return "me"; }
    public void sendMessage(Object m) { sent.add(m); }
  });
  private final WholesaleCostCalculator c = s.getWholesaleCostCalculator();

  @Test
  public void prosumptionAddsUpAndMissingSlotIsZero() {
    // Both components add up per slot: 5 + 3 gives 8 and 100 + 50 gives 150.
    c.addConsumption(5, 5, 100);
    c.addConsumption(5, 3, 50);
    assertEquals(8, c.getConsumption(5).first, 0);
    assertEquals(150, c.getConsumption(5).second, 0);
    // A slot with no production entry reads as a pair of zeros rather than null.
    assertEquals(0, c.getProduction(5).first, 0);
    assertEquals(0, c.getProduction(5).second, 0);
  }

  @Test
  public void balanceCostIsVolumeWeightedOverInclusiveWindow() {
    c.addBalanceCosts(76, 100, 10);
    c.addBalanceCosts(77, 2, 1);
    c.addBalanceCosts(100, 9, 9); // replaced by the next entry
    c.addBalanceCosts(100, 4, 3);
    c.addBalanceCosts(101, 100, 10);
    // 3.5 is (2·1 + 4·3) / (1 + 3): only slots 77 to 100, the 24 slots ending at 100, count, each
    // second argument weighted by the third; 76 lies just before the window and 101 after it.
    assertEquals(3.5, c.getBalanceCostForKWh(100, 24), 1e-9);
    // With no entry between 41 and 50 the expected cost is 0.
    assertEquals(0.0, c.getBalanceCostForKWh(50, 10), 0);
  }

  @Test
  public void clearingPriceOver168Slots() {
    s.addClearingPrice(500, 20, 10);
    s.addClearingPrice(333, 30, 30);
    s.addClearingPrice(332, 1000, 1000);
    s.addClearingPrice(501, 1000, 1000);
    // 27.5 is (20·10 + 30·30) / (10 + 30): the window is the 168 slots 333 to 500, so the entries
    // at 332 and 501 are left out.
    assertEquals(27.5, s.getClearingPrice(500), 1e-9);
    assertEquals(0.0, s.getClearingPrice(2000), 0);
  }

  @Test
  public void relativeClearingPriceWeightsEarlySlotsByAFifth() {
    s.addClearingPrice(360, 10, 50);
    s.addClearingPrice(359, 20, 50);
    // Consumption goes into the calculator, and the strategy's relative price reads it from there.
    c.addConsumption(360, 0, 40);
    // (10*50 + 20*10) / (40 + 10)
    assertEquals(14.0, s.getRelativeClearingPrice(360, 2), 1e-9);
    assertEquals(0.0, s.getRelativeClearingPrice(2000, 3), 0);
  }

  @Test
  public void costsPerConsumedKWhOnlyFrom360() {
    // The large charge and consumption at 359 would show at once if slot 359 leaked into the
    // averages.
    s.addDistributionCharge(361, -50.0, 0.0);
    s.addDistributionCharge(360, -30.0, 0.0);
    s.addDistributionCharge(359, -1000.0, 0.0);
    c.addConsumption(361, 0, 400);
    c.addConsumption(359, 0, 1000);
    // Over five slots only 360 and 361 count: (-50 - 30) / 400 = -0.2; over one slot only 361
    // counts: -50 / 400 = -0.125.
    assertEquals(-0.2, s.getDistributionCosts(361, 5), 1e-9);
    assertEquals(-0.125, s.getDistributionCosts(361, 1), 1e-9);
    s.addBalance(361, -40.0, 5.0);
    assertEquals(-0.1, s.getImbalanceCost(361, 5), 1e-9);
    // At 359 the whole five-slot window lies before 360, so the cost is 0.
    assertEquals(0.0, s.getImbalanceCost(359, 5), 0);
  }

  @Test
  public void clearingPricesAppendPerSlotAndPerHourOfWeek() {
    s.addClearingPrice(50, 20, 10);
    s.addClearingPrice(50, 21, 11);
    s.addClearingPrice(50 + 168, 30, 30);
    s.addClearingPrice(50 + 24, 40, 40);
    // Two prices at the same slot are kept as two entries, in the order they were added.
    assertEquals(2, s.getClearingPriceToTimeslot(50).size());
    assertEquals(21, s.getClearingPriceToTimeslot(50).get(1).first, 0);
    // Slot 386 is 50 + 2·168, so it shares its hour of week with 50 and 218 and sees their three
    // entries; 74 is another hour.
    assertEquals(3, s.getClearingPriceToSlotInWeek(50 + 336).size());
    // An hour of week without entries gives null, not an empty list.
    assertNull(s.getClearingPriceToSlotInWeek(51));
  }

  @Test
  public void distributionMarketShare() {
    ProductionManager pm = new ProductionManager();
    pm.initialize(null);
    pm.addProduction(10, 1000.0, new CustomerInfo("p", 1, PowerType.PRODUCTION));
    s.setProductionManager(pm);
    me.addMarketPosition(new MarketPosition(me, 10, 10.0));
    s.addBalanceAmount(10, 2.0);
    s.addTotalDistConsumption(10, 90.0);
    assertEquals(0.1, s.distributionMarketShare(10), 1e-9);
    me.addMarketPosition(new MarketPosition(me, 11, 1.0));
    s.addBalanceAmount(11, 5.0);
    // Slot 11 has a position and a balance amount but no total consumption yet, so the share is
    // null.
    assertNull(s.distributionMarketShare(11));
    s.addTotalDistConsumption(11, 90.0);
    assertEquals(0.0, s.distributionMarketShare(11), 0);
    s.addBalanceAmount(12, 2.0);
    // Slot 12 lacks a market position and slot 13 a balance amount; either gap gives null.
    assertNull(s.distributionMarketShare(12));
    me.addMarketPosition(new MarketPosition(me, 13, 10.0));
    assertNull(s.distributionMarketShare(13));
  }

  @Test
  public void submitOrderSplitsTheMissingAmountIntoThreeSteppedOrders() {
    me.addMarketPosition(new MarketPosition(me, 20, 1.0));
    // 4000 kWh needed against a 1 MWh position leaves 3 MWh, sent as three orders of 1 MWh each.
    s.submitOrder(20, 4000, 0);
    assertEquals(3, sent.size());
    double base = ((Order) sent.get(0)).getLimitPrice();
    assertTrue(base >= -45.501 && base <= -45.001);
    for (int i = 0; i < 3; i++) {
      Order o = (Order) sent.get(i);
      assertEquals(1.0, o.getMWh(), 1e-9);
      assertEquals(20, o.getTimeslotIndex());
      assertEquals(base + i * 0.003, o.getLimitPrice(), 1e-9);
    }
    // The strategy remembers the last of the three orders for the slot.
    assertSame(sent.get(2), s.getLastOrder().get(20));
    s.submitOrder(22, 300, 0); // no position: full amount
    // 300 kWh with no position is 0.3 MWh, so each of the three orders carries 0.1.
    assertEquals(0.1, ((Order) sent.get(3)).getMWh(), 1e-9);
    me.addMarketPosition(new MarketPosition(me, 21, 4.0));
    s.submitOrder(21, 4000, 0);
    // The 4 MWh position covers the 4000 kWh, so nothing is sent and the count stays at the six
    // from slots 20 and 22.
    assertEquals(6, sent.size());
  }
}
