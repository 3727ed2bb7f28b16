package org.brirolor.samplebroker.interfaces;

import java.util.List;

import org.brirolor.common.TariffSpecification;
import org.brirolor.common.Timeslot;
import org.brirolor.common.enumerations.PowerType;

/**
 * The broker's customers and tariffs.
 */
public interface PortfolioManager
{
  /**
   * The predictions registered for a timeslot, by lead, or null.
   */
  double[] getPredictions(int timeslotIndex);

  /**
   * The energy the broker's customers need in the timeslot, in kWh.
   */
  double myCollectUsage(Timeslot timeslot);

  void registerPrediction(int timeslotIndex, int predictedTimeslotIndex, double value);

  /**
   * Other brokers' tariffs of the power type.
   */
  List<TariffSpecification> getCompetingTariffs(PowerType powerType);
}
