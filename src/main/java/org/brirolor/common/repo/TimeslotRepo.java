package org.brirolor.common.repo;

import java.util.ArrayList;
import java.util.List;

import org.brirolor.common.Timeslot;
import org.springframework.stereotype.Service;

/**
 * The current timeslot and the ones open for trading.
 */
@Service
public class TimeslotRepo
{
  private Timeslot current = new Timeslot(0);
  private List<Timeslot> enabled = new ArrayList<Timeslot>();

  /**
   * Sets the current serial number and enables the slots from firstEnabled to lastEnabled.
   */
  public synchronized void update(int currentSerial, int firstEnabled, int lastEnabled)
  {
    current = new Timeslot(currentSerial);
    enabled = new ArrayList<Timeslot>();
    for (int serial = firstEnabled; serial <= lastEnabled; serial++)
      enabled.add(new Timeslot(serial));
  }

  public synchronized int currentSerialNumber()
  {
    return current.getSerialNumber();
  }

  public synchronized Timeslot currentTimeslot()
  {
    return current;
  }

  public synchronized List<Timeslot> enabledTimeslots()
  {
    return enabled;
  }
}
