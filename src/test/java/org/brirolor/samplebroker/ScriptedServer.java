/*
 * Plays the server end of a connection: the constructor starts BrokerCore on its own thread,
 * pointed at a free local port, and accepts its connection, while a daemon thread turns every line
 * the broker writes into an object in received. Tests push messages with send, poll for replies
 * with await or sent, and close the game with finish. Messages go both ways as single lines,
 * written and read with the broker's own XStream setup.
 */
package org.brirolor.samplebroker;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.brirolor.common.Broker;
import org.brirolor.common.Competition;
import org.brirolor.common.CustomerInfo;
import org.brirolor.common.Rate;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.msg.BrokerAccept;
import org.brirolor.common.msg.CustomerBootstrapData;
import org.brirolor.common.msg.MarketBootstrapData;
import org.brirolor.common.msg.SimEnd;

import com.thoughtworks.xstream.XStream;

/**
 * Plays the server's side of a game from a test: the real broker connects to it on localhost,
 * the test sends the server's messages and reads back what the broker sent.
 */
class ScriptedServer {
  static final CustomerInfo HOUSEHOLDS = new CustomerInfo("households", 100, PowerType.CONSUMPTION);
  static final CustomerInfo SOLARPARK = new CustomerInfo("solarpark", 10, PowerType.PRODUCTION);

  final List<Object> received = Collections.synchronizedList(new ArrayList<>());
  private final XStream xstream = BrokerCore.newXStream();
  private final Thread broker;
  private final PrintWriter out;

  ScriptedServer(String tariffGenerator) throws Exception {
    // Only the listening socket closes at the end of this block; the accepted socket stays open
    // for the game, and the 10 s timeout makes accept fail if the broker never connects.
    try (ServerSocket server = new ServerSocket(0)) {
      server.setSoTimeout(10000);
      Properties settings = new Properties();
      settings.setProperty("server.port", Integer.toString(server.getLocalPort()));
      settings.setProperty("tariff.generator", tariffGenerator);
      broker = new Thread(() -> {
        try {
          // Only the port and the tariff generator are set for the broker.
          new BrokerCore(settings).run();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      broker.start();
      Socket socket = server.accept();
      // Autoflush pushes out each message as soon as println writes it.
      out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      Thread reader = new Thread(() -> in.lines().forEach(line -> received.add(xstream.fromXML(line))));
      // Daemon, so a reader blocked on the open socket does not keep the JVM alive.
      reader.setDaemon(true);
      reader.start();
    }
  }

  void send(Object... messages) {
    for (Object message : messages) {
      out.println(BrokerCore.toLine(xstream, message));
    }
  }

  /**
   * Login and setup as GAME.md orders them: households use 2 kWh and the solar park's members
   * produce 5 kWh each hour; the market cleared 10 MWh at -40 per MWh.
   */
  void setup() {
    Properties fees = new Properties();
    fees.setProperty("distributionutility.distributionUtilityService.distributionFee", "-0.02");
    fees.setProperty("tariffmarket.tariffMarketService.publicationFee", "-100");
    double[] households = new double[336];
    double[] solarpark = new double[336];
    double[] mwh = new double[336];
    double[] prices = new double[336];
    // 200 kWh an hour over 100 households is 2 kWh each; -50 over the park's 10 members is 5 kWh
    // each produced; 336 entries are two weeks of hours.
    Arrays.fill(households, 200.0);
    Arrays.fill(solarpark, -50.0);
    Arrays.fill(mwh, 10.0);
    Arrays.fill(prices, -40.0);
    TariffSpecification defaultTariff = new TariffSpecification(new Broker("default broker"), PowerType.CONSUMPTION);
    defaultTariff.addRate(new Rate().withValue(-0.5));
    send(new BrokerAccept(1), new Competition(Arrays.asList("brirolor", "other1", "other2", "default broker")), fees,
        new CustomerBootstrapData(HOUSEHOLDS, households), new CustomerBootstrapData(SOLARPARK, solarpark),
        new MarketBootstrapData(mwh, prices), defaultTariff);
  }

  /**
   * Waits until the broker has sent count messages of the type, and returns them all.
   */
  <T> List<T> await(Class<T> type, int count) throws InterruptedException {
    // Polls up to 400 times at 25 ms, about 10 s, and returns every message of the type so far,
    // which may be more than count.
    for (int i = 0; i < 400; i++) {
      List<T> found = sent(type);
      if (found.size() >= count) {
        return found;
      }
      Thread.sleep(25);
    }
    // fail throws an AssertionError, so the null below is never returned.
    fail("the broker sent fewer than " + count + " " + type.getSimpleName() + ": " + sent(type).size());
    return null;
  }

  <T> List<T> sent(Class<T> type) {
    List<T> found = new ArrayList<>();
    // Iterating a synchronized list needs its lock, because the reader thread adds to it
    // meanwhile.
    synchronized (received) {
      for (Object message : received) {
        if (type.isInstance(message)) {
          found.add(type.cast(message));
        }
      }
    }
    return found;
  }

  /**
   * Ends the game; returns once the broker has handled every message.
   */
  void finish() throws InterruptedException {
    send(new SimEnd());
    // Waits at most 10 s for the broker thread to end and returns either way.
    broker.join(10000);
  }
}
