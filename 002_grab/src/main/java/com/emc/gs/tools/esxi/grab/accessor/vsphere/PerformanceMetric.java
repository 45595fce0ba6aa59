/*
 * Collects current values for a fixed set of host performance counters. getData first asks the
 * service instance's PerformanceManager for all counter definitions and keeps those whose label is
 * in COUNTERS_NEEDED. It then runs one queryPerf per kept counter against the inherited host.
 * Summation counters are reported as the sum of all returned samples and the others as the latest
 * sample, each stored as text under a key formatted from the counter label.
 */
package com.emc.gs.tools.esxi.grab.accessor.vsphere;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricIntSeries;
import com.vmware.vim25.PerfMetricSeries;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.PerformanceManager;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PerformanceMetric extends AbstractVsphereAccessor {

    /**
     * Labels are matched with exact, case-sensitive equals against each counter's name label; a
     * listed label that no counter carries produces no entry.
     */
    private final String[] COUNTERS_NEEDED = { "Packets received", "Packets transmitted", "droppedRx", "Receive packets dropped",
            "droppedTx", "Transmit packets dropped", "CPU active (15 min. average)", "Resource CPU active (5 min. average)", "Uptime" };

    private static final Logger LOGGER = Logger.getLogger(PerformanceMetric.class);

    public PerformanceMetric(ViHostConnectionManager mgr, String outputFile, boolean valuesOnly) {
        super(mgr, outputFile, valuesOnly);
    }

    @Override
    public Map<String, String> getData(ExecutionRequest request) throws Exception {
        Map<String, String> result = new LinkedHashMap<>();
        PerformanceManager perfMgr = serviceInstance.getPerformanceManager();
        List<PerfCounterInfo> neededCounters = getNeededCounters(perfMgr);
        for (PerfCounterInfo pci : neededCounters) {
            PerfMetricId ourCounter = new PerfMetricId();
            // The "*" instance asks for every instance of the counter, but only the first returned
            // series is read in getCounterMetricValue.
            ourCounter.setInstance("*");
            ourCounter.setCounterId(pci.getKey());
            long val = 0;
            // Example: samples 3, 5 and 7 give 15 for a summation counter and 7 for any other
            // rollup type.
            if (pci.getRollupType().toString().equals("summation")) {
                val = getCounterMetricValue(perfMgr, ourCounter, true);
            } else {
                val = getCounterMetricValue(perfMgr, ourCounter, false);
            }
            // The key comes from the label alone, so if two counters share a label, the later
            // one's value replaces the earlier one in the map.
            result.put(namingStrategy.format(pci.getNameInfo().getLabel()), "" + val);
            LOGGER.debug(pci.getNameInfo().getLabel() + " COUNTER-VALUE=" + val);
        }
        return result;
    }

    private long getCounterMetricValue(PerformanceManager perfMgr, PerfMetricId ourCounter, boolean sumAll) throws RemoteException,
            RuntimeFault {
        long total = 0;
        PerfQuerySpec qSpec = new PerfQuerySpec();
        qSpec.setEntity(host.getMOR());
        qSpec.setMetricId(new PerfMetricId[] { ourCounter });
        qSpec.setIntervalId(20);
        PerfQuerySpec[] qSpecs = { qSpec };
        PerfEntityMetricBase[] samples = perfMgr.queryPerf(qSpecs);
        if (samples != null && samples.length > 0) {
            LOGGER.debug(samples.length + " Samples Found");
            // Only the first entity's first series is used, and the casts expect an entity metric
            // with an integer series.
            PerfMetricSeries[] vals = ((PerfEntityMetric) samples[0]).getValue();
            long[] values = vals != null && vals.length > 0 ? ((PerfMetricIntSeries) vals[0]).getValue() : null;
            if (values == null) {
                values = new long[0];
            }
            if (sumAll) {
                for (long value : values) {
                    total += value;
                }
            } else if (values.length > 0) {
                total = values[values.length - 1];
            }
        } else {
            // With no samples, or an empty series above, the method returns 0, which is written to
            // the output like a real reading.
            LOGGER.debug("No Samples Found");
        }
        return total;
    }

    private List<PerfCounterInfo> getNeededCounters(PerformanceManager perfMgr) {
        PerfCounterInfo[] allCounters = perfMgr.getPerfCounter();
        List<PerfCounterInfo> neededCounters = new ArrayList<>();
        // A counter is added once for each listed label equal to its own; the list holds no
        // duplicate labels, so each counter is added at most once.
        for (PerfCounterInfo pci : allCounters) {
            LOGGER.debug("Found perf counter:" + pci.getKey() + pci.getNameInfo().getLabel());
            for (String counterNeeded : COUNTERS_NEEDED) {
                if (counterNeeded.equals(pci.getNameInfo().getLabel())) {
                    neededCounters.add(pci);
                    LOGGER.debug("Using perf counter:" + pci.getKey());
                }
            }
        }
        return neededCounters;
    }

}
