/*
 * Plays a whole short game: a GameServer runs a shortened scenario on its own thread while the
 * real BrokerCore connects from the test thread. Afterwards the test checks that the server
 * finished without error and that the broker logged in, published tariffs, placed orders and
 * gained subscribers.
 */
package org.brirolor.samplebroker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.brirolor.common.Order;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.msg.BrokerLogin;
import org.brirolor.stubs.server.GameServer;
import org.junit.Test;

/**
 * The real broker plays a short game against the stand-in server (stubs/server).
 */
public class GameTest {

  @Test(timeout = 120000)
  public void brokerPlaysShortGame() throws Exception {
    Properties scenario = new Properties();
    try (InputStream in = new FileInputStream("stubs/server/scenario.properties")) {
      scenario.load(in);
    }
    // Thirty timeslots of 50 ms each keep the game to a few seconds.
    scenario.setProperty("timeslots", "30");
    scenario.setProperty("timeslot.length", "50");
    scenario.setProperty("server.port", "0"); // any free port
    GameServer server = new GameServer(scenario);
    AtomicReference<Throwable> failure = new AtomicReference<>();
    Thread game = new Thread(() -> {
      try {
        server.play();
      } catch (Throwable e) {
        // Errors on the server thread are kept here, since an exception there would not fail the
        // test by itself.
        failure.set(e);
      }
    }, "stand-in server");
    game.start();

    Properties settings = new Properties();
    settings.setProperty("server.host", "127.0.0.1");
    // The port is known before play starts, because the constructor already binds the socket.
    settings.setProperty("server.port", Integer.toString(server.getPort()));
    settings.setProperty("broker.name", "brirolor");
    new BrokerCore(settings).run();
    game.join(30000);
    assertFalse("the server ends the game", game.isAlive());
    assertNull("server failure", failure.get());

    List<Object> received;
    // Copied under the list's own lock, as the server's reader thread may still add to it.
    synchronized (server.received) {
      received = new ArrayList<>(server.received);
    }
    assertTrue("logged in", received.get(0) instanceof BrokerLogin);
    assertTrue("published tariffs", received.stream().anyMatch(m -> m instanceof TariffSpecification));
    assertTrue("ordered energy", received.stream().anyMatch(m -> m instanceof Order));
    assertTrue("gained subscribers", server.peakSubscribers > 0);
  }
}
