/*
 * Holds one static connection flag for the whole process, starting as false.
 */
package de.evsavo.wifialert20;

public class Variables {

    public static boolean isNetworkConnected = false;

}
