package org.brirolor.common.msg;

/**
 * The net imbalance of all brokers in a timeslot.
 */
public class BalanceReport
{
}
