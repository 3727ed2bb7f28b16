package org.brirolor.common;

/**
 * The uncleared orders of a timeslot after a clearing.
 */
public class Orderbook
{
}
