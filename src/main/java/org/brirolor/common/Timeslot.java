package org.brirolor.common;

/**
 * One hour of the game. Serial 0 starts on a Monday at 00:00.
 */
public class Timeslot
{
  private int serialNumber;

  public Timeslot(int serialNumber)
  {
    this.serialNumber = serialNumber;
  }

  public int getSerialNumber()
  {
    return serialNumber;
  }

  /**
   * Hour of the day, 0..23.
   */
  public int slotInDay()
  {
    return serialNumber % 24;
  }

  /**
   * Day of the week, 1 (Monday) to 7.
   */
  public int dayOfWeek()
  {
    return serialNumber / 24 % 7 + 1;
  }

  @Override
  public String toString()
  {
    return "Timeslot " + serialNumber;
  }
}
