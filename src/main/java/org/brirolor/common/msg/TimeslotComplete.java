package org.brirolor.common.msg;

/**
 * The server has sent everything of a timeslot.
 */
public class TimeslotComplete
{
  private int timeslotIndex;

  public TimeslotComplete(int timeslotIndex)
  {
    this.timeslotIndex = timeslotIndex;
  }

  public int getTimeslotIndex()
  {
    return timeslotIndex;
  }
}
