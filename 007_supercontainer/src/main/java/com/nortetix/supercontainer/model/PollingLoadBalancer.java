/*
 * Produces a polling delay in milliseconds from the recent request rate, aiming at 50 requests per
 * second, and returns it as characters.
 */
package com.nortetix.supercontainer.model;

public class PollingLoadBalancer {
    private static PollingLoadBalancer instance = new PollingLoadBalancer();
    private int targetRequestsPerSecond = 50;
    private long timeStarted = System.currentTimeMillis() - 1000;
    /**
     * Starting at 50 hits over one second seeds the average with exactly the target rate.
     */
    private int hitsSinceTimeStarted = targetRequestsPerSecond;
    private int delayInMillis = 1000;
    private char[] cachedResult = String.valueOf(delayInMillis).toCharArray();
    
    private PollingLoadBalancer(){}

    public static PollingLoadBalancer getInstance() {
        return instance;
    }

    public synchronized char[] adjustedLoadFactor() {
        hitsSinceTimeStarted++;
        long now = System.currentTimeMillis();
        int actualElapsedMillis = ((int)(now - timeStarted));
        if (actualElapsedMillis > 10000) {
            // Integer arithmetic runs left to right. For example, 600 hits over 11000 ms gives
            // 1000*600/50*1000/11000 = 1090 ms, raising the delay because 54.5 hits per second
            // exceeds the target.
            delayInMillis = delayInMillis * hitsSinceTimeStarted / targetRequestsPerSecond * 1000 / actualElapsedMillis;
            delayInMillis = Math.max(1000, delayInMillis); // Min one second delay
            cachedResult = String.valueOf(delayInMillis).toCharArray();
            System.out.println("Averaging " + hitsSinceTimeStarted * 1000f / actualElapsedMillis + " hits/sec");
            System.out.println("New delay: " + delayInMillis);
            System.out.println("-");
            // Halve the measurement window so older hits decay over time
            timeStarted = now - (actualElapsedMillis >> 1);
            hitsSinceTimeStarted>>=1;
        }
        System.out.print(".");
        // The same array is returned to every caller until the next recalculation replaces it.
        return cachedResult;
    }
}
