/*
 * Returns x out of y as a rounded percentage, e.g. 1 of 3 gives 33.
 */
package com.fennerix.discovery.probe.adobe;

public class AdobeUtil
{
    public static int percentDone(int x, int y) {
        return (int)Math.round((((double)x)/y) * 100);
    }

}
