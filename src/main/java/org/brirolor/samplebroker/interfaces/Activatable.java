package org.brirolor.samplebroker.interfaces;

/**
 * A service that acts once each timeslot is complete.
 */
public interface Activatable
{
  void activate(int timeslotIndex);
}
