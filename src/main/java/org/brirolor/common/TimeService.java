/*
 * Holds the simulation clock, which BrokerCore sets to serial × HOUR on each TimeslotUpdate. For
 * example, serial 5 gives 18,000,000 ms.
 */
package org.brirolor.common;

import org.joda.time.Instant;
import org.springframework.stereotype.Service;

/**
 * The simulation's current time, set by the broker on each timeslot update.
 */
@Service("timeService")
public class TimeService
{
  /**
   * 3,600,000 ms. WEEK is 168 hours, or 604,800,000 ms.
   */
  public static final long HOUR = 60 * 60 * 1000L;
  public static final long WEEK = 7 * 24 * HOUR;

  private static TimeService instance;
  private Instant currentTime = new Instant(0L);

  public TimeService()
  {
    // Each construction overwrites the static instance, so the object built last is the one
    // getInstance returns.
    instance = this;
  }

  public static synchronized TimeService getInstance()
  {
    if (instance == null)
      new TimeService();
    return instance;
  }

  public Instant getCurrentTime()
  {
    return currentTime;
  }

  public void setCurrentTime(Instant currentTime)
  {
    this.currentTime = currentTime;
  }
}
