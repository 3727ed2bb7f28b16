/*
 * Holds a list of double values under its own type.
 */
package org.brirolor.maxon15;

import java.util.ArrayList;

public class TimeSlotList extends ArrayList<Double> {
}
