package org.brirolor.common.msg;

/**
 * The server's answer to a login: the id prefix of the broker's ids.
 */
public class BrokerAccept
{
  private int prefix;

  public BrokerAccept(int prefix)
  {
    this.prefix = prefix;
  }

  public int getPrefix()
  {
    return prefix;
  }
}
