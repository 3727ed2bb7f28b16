package org.brirolor.samplebroker;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Starts the broker: reads the settings file (the first argument, broker.properties by default)
 * and plays one game.
 */
public class BrokerMain {

  public static void main(String[] args) throws IOException {
    Properties settings = new Properties();
    try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "broker.properties")) {
      settings.load(in);
    }
    new BrokerCore(settings).run();
    System.exit(0);
  }
}
