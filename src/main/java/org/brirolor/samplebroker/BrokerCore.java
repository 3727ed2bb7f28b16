/*
 * Runs one game for the broker. It starts a Spring context over org.brirolor, opens a socket to
 * the server and sends BrokerLogin. It then reads one XML message per line until SimEnd or end of
 * stream. Login acceptance, timeslot updates and timeslot completion are handled here directly.
 * All other messages go to every bean's public handleMessage method whose parameter accepts them.
 * MarketPosition and TariffTransaction are first stored or resolved to the broker's own objects.
 * Services send through sendMessage, which needs run to have opened the link.
 */
package org.brirolor.samplebroker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.brirolor.common.Broker;
import org.brirolor.common.IdGenerator;
import org.brirolor.common.MarketPosition;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.TariffTransaction;
import org.brirolor.common.TimeService;
import org.brirolor.common.msg.BrokerAccept;
import org.brirolor.common.msg.BrokerLogin;
import org.brirolor.common.msg.DistributionReport;
import org.brirolor.common.msg.SimEnd;
import org.brirolor.common.msg.TimeslotComplete;
import org.brirolor.common.msg.TimeslotUpdate;
import org.brirolor.common.repo.CustomerRepo;
import org.brirolor.common.repo.TariffRepo;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.samplebroker.interfaces.Activatable;
import org.brirolor.samplebroker.interfaces.BrokerContext;
import org.brirolor.samplebroker.interfaces.Initializable;
import org.joda.time.Instant;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.collections.MapConverter;
import com.thoughtworks.xstream.io.xml.CompactWriter;

/**
 * The broker's framework: runs the Spring context of its services, keeps the link to the game
 * server and hands each message from the server to the services that handle its type.
 */
public class BrokerCore implements BrokerContext {
  protected static Logger log = Logger.getLogger(BrokerCore.class);

  private final Properties settings;
  private final Broker broker;
  /**
   * Used both to read server lines and to write outgoing messages.
   */
  private final XStream xstream = newXStream();
  /**
   * Message class → (bean, Method) pairs, filled lazily by dispatch.
   */
  private final Map<Class<?>, List<Object[]>> handlers = new HashMap<>();
  private AnnotationConfigApplicationContext context;
  /**
   * Stays null until run connects, so sendMessage only works after that.
   */
  private PrintWriter out;

  public BrokerCore(Properties settings) {
    this.settings = settings;
    this.broker = new Broker(settings.getProperty("broker.name", "brirolor"));
  }

  /**
   * The message format both sides of the link use: one XML document a line.
   */
  public static XStream newXStream() {
    XStream xstream = new XStream();
    // Only org.brirolor types and Properties may be deserialised.
    xstream.allowTypesByWildcard(new String[] {"org.brirolor.**"});
    xstream.allowTypes(new Class[] {Properties.class});
    xstream.processAnnotations(DistributionReport.class);
    // the server's settings travel as a plain map, without reflection into java.util
    xstream.registerConverter(new MapConverter(xstream.getMapper(), Properties.class));
    return xstream;
  }

  public static String toLine(XStream xstream, Object message) {
    StringWriter text = new StringWriter();
    // CompactWriter emits no line breaks, so each message fits on the single line that println and
    // readLine exchange.
    xstream.marshal(message, new CompactWriter(text));
    return text.toString();
  }

  /**
   * Plays one game: logs in, handles the server's messages until the game ends, then closes the
   * link and the context.
   */
  public void run() throws IOException {
    context = new AnnotationConfigApplicationContext();
    // Putting the settings first lets them win over other property sources. They feed @Value
    // fields such as tariff.generator.
    context.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("settings", settings));
    context.scan("org.brirolor");
    // Beans exist only after refresh, which handle and dispatch need.
    context.refresh();
    String host = settings.getProperty("server.host", "localhost");
    int port = Integer.parseInt(settings.getProperty("server.port", "9400"));
    try (Socket socket = new Socket(host, port)) {
      // Autoflush makes each println reach the server at once.
      out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      log.info("Connected to " + host + ":" + port + " as " + broker.getUsername());
      sendMessage(new BrokerLogin(broker.getUsername()));
      String line;
      // readLine returns null when the server closes the stream, which ends the game loop like
      // SimEnd does.
      while ((line = in.readLine()) != null) {
        if (!handle(xstream.fromXML(line))) {
          break;
        }
      }
    } finally {
      // Closes the context even if the socket or a read throws.
      context.close();
    }
  }

  /**
   * Handles one message from the server; false once the game has ended.
   */
  private boolean handle(Object message) {
    if (message instanceof BrokerAccept) {
      // The prefix is set before services initialise, so ids they create from then on carry it.
      IdGenerator.setPrefix(((BrokerAccept) message).getPrefix());
      for (Initializable service : context.getBeansOfType(Initializable.class).values()) {
        service.initialize(this);
      }
    } else if (message instanceof TimeslotUpdate) {
      TimeslotUpdate update = (TimeslotUpdate) message;
      context.getBean(TimeslotRepo.class).update(update.getCurrent(), update.getFirstEnabled(), update.getLastEnabled());
      // The int serial times the long HOUR is computed as a long, so large serials don't overflow.
      context.getBean(TimeService.class).setCurrentTime(new Instant(update.getCurrent() * TimeService.HOUR));
    } else if (message instanceof TimeslotComplete) {
      for (Activatable service : context.getBeansOfType(Activatable.class).values()) {
        // Each TimeslotComplete triggers one activate call per Activatable bean, such as the
        // tariff generator tuning.
        service.activate(((TimeslotComplete) message).getTimeslotIndex());
      }
    } else if (message instanceof SimEnd) {
      log.info("Game over");
      return false;
    } else {
      if (message instanceof MarketPosition) {
        broker.addMarketPosition((MarketPosition) message);
      } else if (message instanceof TariffTransaction) {
        // Resolving before dispatch makes handlers see the objects held in TariffRepo and
        // CustomerRepo. Handlers that look up maps by object depend on this.
        resolve((TariffTransaction) message);
      }
      dispatch(message);
    }
    return true;
  }

  /**
   * Points a transaction at the broker's own customer and tariff objects.
   */
  private void resolve(TariffTransaction tx) {
    TariffSpecification own = null;
    if (tx.getTariffSpec() != null) {
      for (TariffSpecification spec : context.getBean(TariffRepo.class).findAllTariffSpecifications()) {
        // Ids are unique keys in TariffRepo, so at most one spec matches. If none does, the spec
        // becomes null.
        if (spec.getId() == tx.getTariffSpec().getId()) {
          own = spec;
        }
      }
    }
    // An unknown customer resolves to null.
    tx.resolve(context.getBean(CustomerRepo.class).findByNameAndPowerType(tx.getCustomerInfo().getName(),
        tx.getCustomerInfo().getPowerType()), own);
  }

  /**
   * Calls every service's handleMessage method that takes the message's type.
   */
  private void dispatch(Object message) {
    // The beans are scanned once per message class. isAssignableFrom also matches handlers that
    // take a supertype. For a TariffSpecification message, PortfolioManagerService's
    // handleMessage(TariffSpecification) qualifies, but its CustomerBootstrapData overload does
    // not.
    List<Object[]> targets = handlers.computeIfAbsent(message.getClass(), type -> {
      List<Object[]> found = new ArrayList<>();
      for (String name : context.getBeanDefinitionNames()) {
        Object bean = context.getBean(name);
        for (Method method : bean.getClass().getMethods()) {
          if (method.getName().equals("handleMessage") && method.getParameterCount() == 1
              && method.getParameterTypes()[0].isAssignableFrom(type)) {
            found.add(new Object[] {bean, method});
          }
        }
      }
      return found;
    });
    // Targets run in bean-definition order.
    for (Object[] target : targets) {
      try {
        ((Method) target[1]).invoke(target[0], message);
      } catch (ReflectiveOperationException e) {
        // An exception thrown by a handler is logged here, and the remaining targets still get the
        // message.
        log.error("Handling " + message.getClass().getSimpleName() + " in " + target[0].getClass().getSimpleName(), e.getCause());
      }
    }
  }

  @Override
  public Broker getBroker() {
    return broker;
  }

  @Override
  public String getBrokerUsername() {
    return broker.getUsername();
  }

  @Override
  public synchronized void sendMessage(Object message) {
    out.println(toLine(xstream, message));
  }
}
