/*
 * Accumulates the cash flows of one tariff and its customer changes, and keeps a running balance
 * and customer count that revocation resets.
 */
package org.brirolor.maxon15.tariffGeneration;

import java.util.LinkedList;
import java.util.List;

public class TariffSuccess {

    private double cashBalance = 0.0;
    private final List<Double> cashFlow = new LinkedList<>();
    private int customerCount = 0;
    private final List<Integer> customerDevelopment = new LinkedList<>();
    /**
     * Holds -1 until the first asset is recorded, then the simulation round of the latest one.
     */
    private int lastCashflow = -1;

    /**
     * Appends the current total and resets the count to 0. For example, updates of +3 and +2
     * followed by a revoke leave the history [3, 2, 5] and a count of 0.
     */
    public void revokeTariff() {
        customerDevelopment.add(customerCount);
        customerCount = 0;
    }

    public void addAsset(double amount, int simulationRound) {
        cashFlow.add(amount);
        cashBalance += amount;
        lastCashflow = simulationRound;
    }

    /**
     * Appends the delta itself to the history, not the new total, unlike revokeTariff.
     */
    public void updateCustomer(int i) {
        customerCount += i;
        customerDevelopment.add(i);

    }

    public double getCashBalance() {
        return cashBalance;
    }

    public List<Double> getCashFlow() {
        return cashFlow;
    }

    public int getCustomer() {
        return customerCount;
    }

    public List<Integer> getCustomerDevelopment() {
        return customerDevelopment;
    }

    @Override
    public String toString() {
        return "{cash= " + cashBalance + ", customer= " + customerCount + ", last activity= " + lastCashflow + "}";
    }
}
