package org.brirolor.common.msg;

/**
 * A new timeslot is current; the slots from firstEnabled to lastEnabled are open for trading.
 */
public class TimeslotUpdate
{
  private int current;
  private int firstEnabled;
  private int lastEnabled;

  public TimeslotUpdate(int current, int firstEnabled, int lastEnabled)
  {
    this.current = current;
    this.firstEnabled = firstEnabled;
    this.lastEnabled = lastEnabled;
  }

  public int getCurrent()
  {
    return current;
  }

  public int getFirstEnabled()
  {
    return firstEnabled;
  }

  public int getLastEnabled()
  {
    return lastEnabled;
  }
}
