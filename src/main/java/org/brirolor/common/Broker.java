package org.brirolor.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A broker of the game, known by its username. The broker's own Broker holds the market
 * positions that the server sends, by timeslot; they are not sent along with messages.
 */
public class Broker
{
  private String username;
  private transient Map<Integer, MarketPosition> marketPositions;

  public Broker(String username)
  {
    this.username = username;
  }

  public String getUsername()
  {
    return username;
  }

  public synchronized void addMarketPosition(MarketPosition position)
  {
    if (marketPositions == null)
      marketPositions = new HashMap<Integer, MarketPosition>();
    marketPositions.put(position.getTimeslotIndex(), position);
  }

  /**
   * Returns null when no position is held for the timeslot.
   */
  public synchronized MarketPosition findMarketPositionByTimeslot(int timeslotIndex)
  {
    return marketPositions == null ? null : marketPositions.get(timeslotIndex);
  }

  @Override
  public String toString()
  {
    return username;
  }
}
