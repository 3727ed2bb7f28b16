// A stand-in for the game server, written for this project: it plays the plain game that
// shared GAME.md describes with one broker, from a scenario file. No market or customer model.
package org.brirolor.stubs.server;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.brirolor.common.*;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.msg.*;
import org.brirolor.samplebroker.BrokerCore;

import com.thoughtworks.xstream.XStream;

/**
 * Plays one game: main(scenario file, port). Orders clear in full at their timeslot's scenario
 * price when the limit allows; each customer takes, whole, the best offer of its power type.
 */
public class GameServer {
  static final String DEFAULT = "default broker";

  /** A customer of the scenario: per-member kWh by hour, + consumption, - production. */
  static class Customer {
    CustomerInfo info;
    double[] kWh = new double[24];
    TariffSpecification tariff;
  }

  private final Properties scenario;
  private final ServerSocket serverSocket;
  private final XStream xstream = BrokerCore.newXStream();
  private final List<Customer> customers = new ArrayList<>();
  private final List<TariffSpecification> tariffs = new ArrayList<>(); // live: default's and broker's
  private final Queue<Object> inbox = new java.util.concurrent.ConcurrentLinkedQueue<>(); // from the reader thread
  private final Map<Integer, Double> position = new HashMap<>(); // MWh by timeslot
  private final double[] prices = new double[24];
  private Broker broker;
  private PrintWriter out;
  private volatile int now;
  /** Every message the broker sent, in order. */
  public final List<Object> received = Collections.synchronizedList(new ArrayList<>());
  /** The most customers (members) the broker's tariffs had in one timeslot. */
  public volatile int peakSubscribers;

  public static void main(String[] args) throws Exception {
    Properties scenario = new Properties();
    try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/server/scenario.properties")) {
      scenario.load(in);
    }
    String port = scenario.getProperty("server.port", "9400");
    scenario.setProperty("server.port", args.length > 1 ? args[1] : System.getProperty("server.port", port));
    GameServer server = new GameServer(scenario);
    server.play();
    System.out.println("game over, peak subscribers " + server.peakSubscribers);
    System.exit(0);
  }

  /** Reads the scenario and listens on its server.port (0: any free port). */
  public GameServer(Properties scenario) throws IOException {
    this.scenario = scenario;
    double[] p = numbers("prices");
    System.arraycopy(p, 0, prices, 0, 24);
    for (String name : list("customers")) {
      Customer c = new Customer();
      PowerType type = PowerType.valueOf(get("customer." + name + ".type"));
      c.info = new CustomerInfo(name, Integer.parseInt(get("customer." + name + ".population")), type);
      double[] v = numbers("customer." + name + ".kwh");
      for (int h = 0; h < 24; h++)
        c.kWh[h] = type.isConsumption() ? v[h] : -v[h];
      customers.add(c);
    }
    IdGenerator.setPrefix(0); // the server's ids; the broker gets prefix 1
    for (PowerType type : new PowerType[] {PowerType.CONSUMPTION, PowerType.PRODUCTION}) {
      TariffSpecification spec = new TariffSpecification(new Broker(DEFAULT), type);
      spec.addRate(new Rate().withValue(Double.parseDouble(get("default." + type.name().toLowerCase() + ".rate"))));
      tariffs.add(spec);
    }
    serverSocket = new ServerSocket(Integer.parseInt(get("server.port")), 1, InetAddress.getLoopbackAddress());
  }

  public int getPort() {
    return serverSocket.getLocalPort();
  }

  /** Accepts one broker, plays the scenario's timeslots, ends the game and closes. */
  public void play() throws IOException, InterruptedException {
    System.out.println("stand-in server listening on port " + getPort());
    try (ServerSocket listening = serverSocket; Socket socket = listening.accept()) {
      out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      BrokerLogin login = (BrokerLogin) receive(in.readLine());
      broker = new Broker(login.getUsername());
      send(new BrokerAccept(1));
      Thread reader = new Thread(() -> readAll(in), "broker-reader");
      reader.setDaemon(true);
      reader.start();
      setup();
      int first = Integer.parseInt(scenario.getProperty("first.timeslot", "360"));
      long length = Long.parseLong(get("timeslot.length"));
      for (int t = first; t < first + Integer.parseInt(get("timeslots")); t++) {
        timeslot(t);
        Thread.sleep(length);
      }
      send(new SimEnd());
    }
  }

  private void setup() {
    List<String> names = new ArrayList<>(List.of(broker.getUsername()));
    names.addAll(list("brokers"));
    names.add(DEFAULT);
    send(new Competition(names));
    Properties fees = new Properties();
    fees.setProperty("distributionutility.distributionUtilityService.distributionFee", get("distribution.fee"));
    fees.setProperty("tariffmarket.tariffMarketService.publicationFee", get("publication.fee"));
    send(fees);
    double[] mwh = new double[336];
    double[] price = new double[336];
    for (Customer c : customers) {
      double[] usage = new double[336];
      for (int i = 0; i < 336; i++) {
        usage[i] = c.kWh[(i + 24) % 24] * c.info.getPopulation();
        mwh[i] += Math.max(usage[i], 0) / 1000;
      }
      send(new CustomerBootstrapData(c.info, usage));
    }
    for (int i = 0; i < 336; i++)
      price[i] = prices[(i + 24) % 24];
    send(new MarketBootstrapData(mwh, price));
    for (TariffSpecification spec : tariffs)
      send(spec);
  }

  private void timeslot(int t) {
    send(new TimeslotUpdate(t, t + 1, t + 24));
    now = t;
    List<Order> orders = new ArrayList<>();
    for (Object message; (message = inbox.poll()) != null; ) { // what the broker sent takes effect now
      if (message instanceof Order)
        orders.add((Order) message);
      else if (message instanceof TariffSpecification && own((TariffSpecification) message))
        tariffs.add((TariffSpecification) message);
      else if (message instanceof TariffRevoke) {
        long id = ((TariffRevoke) message).getTariffId();
        tariffs.removeIf(spec -> own(spec) && spec.getId() == id);
      }
    }
    int cleared = 0, late = 0;
    for (Order o : orders) { // clears in full at the slot's price when the limit allows
      double price = o.getMWh() > 0 ? prices[o.getTimeslotIndex() % 24] : -prices[o.getTimeslotIndex() % 24];
      late += o.getTimeslotIndex() < t ? 1 : 0;
      if (o.getTimeslotIndex() < t || o.getLimitPrice() != null && price < o.getLimitPrice())
        continue;
      cleared++;
      double held = position.merge(o.getTimeslotIndex(), o.getMWh(), Double::sum);
      send(new MarketTransaction(broker, o.getTimeslotIndex(), o.getMWh(), price));
      send(new MarketPosition(broker, o.getTimeslotIndex(), held));
    }
    Map<Long, Integer> subscribers = new TreeMap<>();
    double net = 0, moved = 0, income = 0;
    DistributionReport report = new DistributionReport();
    for (Customer c : customers) {
      TariffSpecification best = tariffs.contains(c.tariff) ? c.tariff : null; // stays on a tie
      for (TariffSpecification spec : tariffs)
        if (spec.getPowerType() == c.info.getPowerType()
            && (best == null || spec.getRates().get(0).getValue() > best.getRates().get(0).getValue()))
          best = spec;
      if (best != c.tariff) {
        tariffTx(t, TariffTransaction.Type.WITHDRAW, c.tariff, c, 0, 0);
        tariffTx(t, TariffTransaction.Type.SIGNUP, best, c, 0, 0);
        c.tariff = best;
      }
      double kWh = c.kWh[t % 24] * c.info.getPopulation();
      if (kWh >= 0) report.addConsumption(kWh); else report.addProduction(-kWh);
      if (best == null || !own(best))
        continue;
      subscribers.merge(best.getId(), c.info.getPopulation(), Integer::sum);
      double charge = -best.getRates().get(0).getValue() * Math.abs(kWh); // money to the broker
      income += charge;
      tariffTx(t, kWh >= 0 ? TariffTransaction.Type.CONSUME : TariffTransaction.Type.PRODUCE, best, c, -kWh, charge);
      net += kWh;
      moved += Math.abs(kWh);
    }
    double fee = Double.parseDouble(get("distribution.fee"));
    send(new DistributionTransaction(broker, t, moved, fee * moved));
    double imbalance = position.getOrDefault(t, 0.0) * 1000 - net;
    send(new BalancingTransaction(broker, t, imbalance,
        Math.abs(imbalance) * Double.parseDouble(get("balancing.price"))));
    send(report);
    send(new TimeslotComplete(t));
    int total = subscribers.values().stream().mapToInt(Integer::intValue).sum();
    peakSubscribers = Math.max(peakSubscribers, total);
    StringBuilder line = new StringBuilder();
    subscribers.forEach((id, n) -> line.append(' ').append(IdGenerator.getString(id)).append('=').append(n));
    System.out.printf(Locale.ROOT, "ts %d: orders %d cleared %d late %d, subscribers%s (total %d), position %.3f MWh, need %.1f kWh, imbalance %.1f kWh, tariff income %.2f%n",
        t, orders.size(), cleared, late, line, total, position.getOrDefault(t, 0.0), net, imbalance, income);
  }

  private boolean own(TariffSpecification spec) {
    return spec.getBroker().getUsername().equals(broker.getUsername());
  }

  private void tariffTx(int t, TariffTransaction.Type type, TariffSpecification spec, Customer c, double kWh, double charge) {
    if (spec != null && own(spec))
      send(new TariffTransaction(broker, t, type, spec, c.info, c.info.getPopulation(), kWh, charge));
  }

  /** The reader thread: logs what the broker sends as it arrives and queues it for the next timeslot. */
  private void readAll(BufferedReader in) {
    try {
      String line;
      while ((line = in.readLine()) != null) {
        inbox.add(receive(line));
      }
    } catch (IOException e) {
      System.out.println("link closed: " + e);
    }
  }

  private Object receive(String line) {
    Object message = xstream.fromXML(line);
    received.add(message);
    String text = message instanceof BrokerLogin ? ((BrokerLogin) message).getUsername()
        : message instanceof TariffSpecification ? message + " " + ((TariffSpecification) message).getRates()
        : message.toString();
    System.out.println("ts " + now + " <- " + message.getClass().getSimpleName() + ": " + text);
    return message;
  }

  private synchronized void send(Object message) {
    out.println(BrokerCore.toLine(xstream, message));
  }

  private String get(String key) {
    String value = scenario.getProperty(key);
    if (value == null)
      throw new IllegalArgumentException("scenario lacks " + key);
    return value.trim();
  }

  private List<String> list(String key) {
    List<String> result = new ArrayList<>();
    for (String s : get(key).split(","))
      if (!s.isBlank())
        result.add(s.trim());
    return result;
  }

  private double[] numbers(String key) {
    double[] result = list(key).stream().mapToDouble(Double::parseDouble).toArray();
    if (result.length != 24)
      throw new IllegalArgumentException(key + " needs 24 values");
    return result;
  }
}
