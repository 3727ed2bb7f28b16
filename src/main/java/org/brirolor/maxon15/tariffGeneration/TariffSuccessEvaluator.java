/*
 * Tracks one TariffSuccess record per consumption tariff, keyed by specification, and routes asset
 * and customer updates to it. An id-ordered index lets the report list tariffs in ascending id
 * order.
 */
package org.brirolor.maxon15.tariffGeneration;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.brirolor.common.TariffSpecification;
import org.brirolor.maxon15.DevLogger;

public class TariffSuccessEvaluator {

    /**
     * Maps spec ids to specs in sorted order; it is used only for ordering the report.
     */
    private final TreeMap<Long, TariffSpecification> tariffIndex;
    private final Map<TariffSpecification, TariffSuccess> tariffs = new HashMap<>();


    public TariffSuccessEvaluator() {
        tariffIndex = new TreeMap<>();
    }

    /**
     * Non-consumption specs are ignored, so later calls for them find no record.
     */
    public void addTariff(TariffSpecification tariff) {
        if (tariff.getPowerType().isConsumption()) {
            tariffs.put(tariff, new TariffSuccess());
            tariffIndex.put(tariff.getId(), tariff);

        }
    }

    /**
     * Requires the spec to have been added first, because there is no membership check here.
     */
    public void addAsset(TariffSpecification tariff, double delta, int actualTimeslot) {
        tariffs.get(tariff).addAsset(delta, actualTimeslot);

    }

    public void updateCustomerCounts(TariffSpecification spec, int customerDelta) {
        if(tariffs.containsKey(spec)) {
            tariffs.get(spec).updateCustomer(customerDelta);
        } else {
            // Unknown specs are only logged, and no record is created for them.
            DevLogger.systemOut(DevLogger.LOG_TU, "Spec not found: "+spec);
        }
    }

    public void revokeTariff(TariffSpecification tariff) {
        tariffs.get(tariff).revokeTariff();
    }


    @Override
    public String toString() {
        String r = "Tariff success: \n";
        for(Map.Entry<Long,TariffSpecification> e: tariffIndex.entrySet()){
            TariffSpecification t = e.getValue();
            TariffSuccess vals = tariffs.get(t);
            // Shows only the first rate of each tariff, followed by its early withdrawal payment
            // and its success record.
            r+="  "+t.getId()+"/"+t.getRates().get(0)+"/"+t.getEarlyWithdrawPayment() +" / " + vals+"("+ t.getPowerType()+ ")"+"\n";
        }
        return r;
    }
}
