package org.brirolor.common.msg;

/**
 * A broker opens its link to the server with its name.
 */
public class BrokerLogin
{
  private String username;

  public BrokerLogin(String username)
  {
    this.username = username;
  }

  public String getUsername()
  {
    return username;
  }
}
