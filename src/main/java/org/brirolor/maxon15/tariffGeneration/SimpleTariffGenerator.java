/*
 * Publishes a single consumption tariff priced from the market manager's mean market price and
 * pairs it with a balancing order. At timeslot serial 380 it replaces the first consumption tariff
 * found for the broker with a fixed-rate successor that supersedes it, then revokes the old one.
 * Publishing and revoking go through the base class, which keeps the subscription map, repo and
 * success tracking in step with the messages sent.
 */
package org.brirolor.maxon15.tariffGeneration;

import java.util.HashMap;
import java.util.List;

import org.brirolor.common.CustomerInfo;
import org.brirolor.common.Rate;
import org.brirolor.common.TariffSpecification;
import org.brirolor.common.enumerations.PowerType;
import org.brirolor.common.msg.BalancingOrder;
import org.brirolor.common.repo.TariffRepo;
import org.brirolor.common.repo.TimeslotRepo;
import org.brirolor.samplebroker.PortfolioManagerService;
import org.brirolor.samplebroker.interfaces.BrokerContext;
import org.brirolor.samplebroker.interfaces.MarketManager;

public class SimpleTariffGenerator extends TariffGenerator{
    /**
     * Applied as a multiplier of (1 + margin), so 0.5 raises the combined per-kWh value by half.
     */
    private final double defaultMargin = 0.5; // ToDo Init this value to a meaningful value
    private final double fixedPerKwh = -0.06;
    private final double defaultPeriodicPayment = -1.0;
    private final MarketManager marketManager;


    public SimpleTariffGenerator(MarketManager marketManager, TimeslotRepo timeslotRepo, TariffRepo tariffRepo, BrokerContext brokerContext, HashMap<TariffSpecification, HashMap<CustomerInfo, PortfolioManagerService.CustomerRecord>> customerSubscriptions) {
        // Passes null for the wholesale strategy, predictor, customer list and portfolio manager;
        // this generator uses only the market manager, the repos and the broker context.
        super(timeslotRepo, tariffRepo, brokerContext, customerSubscriptions, null, null, null, null);
        this.marketManager = marketManager;
    }

    /**
     * Make an initial tariff.
     */
    @Override
    public void createInitialTariffs() {
        // For now, we just create a single consumption tariff that is simple and fairly good
        double rateValue;
        // rate value is (mean market price per kWh + fixed part) plus the default margin
        double meanMarketPrice = marketManager.getMeanMarketPrice();
        // The mean price is divided by 1000 before the fixed part is added; for example, a mean of
        // 40.0 gives (0.04 - 0.06) * 1.5 = -0.03.
        rateValue = ((meanMarketPrice / 1000.0) + fixedPerKwh) * (1.0 + defaultMargin);
        TariffSpecification spec = new TariffSpecification(brokerContext.getBroker(), PowerType.CONSUMPTION).withPeriodicPayment(defaultPeriodicPayment);
        Rate rate = new Rate().withValue(rateValue);
        spec.addRate(rate);
        publishTariff(spec);

        // set up a balancing order for the new tariff, limit at 90% of min rate
        double limitPrice = spec.getRates().get(0).getMinValue() * 0.9;
        // The balancing order is built against the spec just published, with ratio 0.5 and the
        // limit price taken as 90% of the first rate's minimum value.
        BalancingOrder order = new BalancingOrder(brokerContext.getBroker(), spec, 0.5, limitPrice);
        brokerContext.sendMessage(order);
    }

    /**
     * Intentionally empty, so no tariff is ever revoked on limit checks.
     */
    @Override
    public void checkLimits() {
        //no revokes
    }

    /**
     * Acts only when the current timeslot serial is exactly 380; in any other timeslot the call
     * does nothing.
     */
    @Override
    public void improveTariffs() {
        double rateValue;
        double variablePeriodicPayment;

        int  currentTimeslotSerial = timeslotRepo.currentTimeslot().getSerialNumber();
		if(380 == currentTimeslotSerial) {
			// replace the first consumption tariff by a new one
            TariffSpecification oldSpec = null;
            List<TariffSpecification> specs = this.tariffRepo.findTariffSpecificationsByBroker((brokerContext.getBroker()));
            if (null == specs || 0 == specs.size()) {
                log.error("No tariffs found for broker");
            } else {
                // Takes the first consumption spec in the order the repo returns them, so with
                // several consumption tariffs only one is replaced.
                for (TariffSpecification spec: specs) {
                    if (spec.getPowerType()==PowerType.CONSUMPTION) {
                        oldSpec = spec;
                        break;
                    }
                }
                if (null == oldSpec) {
                    log.warn("No CONSUMPTION tariffs found");
                    return;
                }

                oldSpec.getRates().get(0).getValue();
                rateValue = -0.12;
                variablePeriodicPayment = 1.1;
                // The periodic payment is stored negated, so 1.1 becomes -1.1, next to a fixed
                // rate of -0.12.
                TariffSpecification spec = new TariffSpecification(brokerContext.getBroker(), PowerType.CONSUMPTION).withPeriodicPayment(-variablePeriodicPayment);
                Rate rate = new Rate().withValue(rateValue);
                spec.addRate(rate);
                if (null != oldSpec) {
                    spec.addSupersedes(oldSpec.getId());
                }
                // The successor is published before the old spec is revoked. revokeTariff expects
                // the old spec to have been registered with the success evaluator through
                // publishTariff.
                publishTariff(spec);
                revokeTariff(oldSpec);
            }
		}
    }


}
