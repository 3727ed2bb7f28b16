package org.brirolor.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's setup as the brokers see it: the names of all brokers.
 */
public class Competition
{
  private List<String> brokers = new ArrayList<String>();

  public Competition(List<String> brokers)
  {
    this.brokers.addAll(brokers);
  }

  public List<String> getBrokers()
  {
    return brokers;
  }
}
