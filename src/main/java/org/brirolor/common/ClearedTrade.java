package org.brirolor.common;

/**
 * The volume and price at which a timeslot's market cleared.
 */
public class ClearedTrade
{
}
