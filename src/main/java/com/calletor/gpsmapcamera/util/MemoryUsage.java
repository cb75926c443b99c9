/*
 * Reports heap use as a percentage of the JVM's maximum heap, where used is total minus free, so
 * 48 MB used of a 256 MB maximum gives 18.75; any exception yields 100.
 */
package com.calletor.gpsmapcamera.util;

public class MemoryUsage {

    public static float getMemoryUsagePercent() {
        try {
            Runtime rt = Runtime.getRuntime();

            long maxMemory = rt.maxMemory();
            long availableMemory = rt.freeMemory();
            long totalMemory = rt.totalMemory();
            long usedMemory = totalMemory - availableMemory;
            return (float) (usedMemory) / (float) (maxMemory) * 100;
        }
        catch(Exception exg) {
            exg.printStackTrace();
        }
        return 100;
    }

}
