package org.brirolor.maxon15;

/**
 * Little helper to print some informations while development. Only developers will get this informations!
 * In the normal work of the broker it'll do nothing. You can use the normal Logger of BrokerProxy-Framework for all other things.
 */
public class DevLogger {
 
    public static final int LOG_CH = 1;
    public static final int LOG_TU = 2;
    public static final int LOG_WC = 4;
    public static final int LOG_TARIFF = 8;
    public static final int LOG_BALANCE = 16;
    /**
     * With MODE 0, (what & 0) == what holds only for what == 0, so none of the LOG_ flags print.
     */
    private static final int MODE = 0;
    public static final int ALL = LOG_CH | LOG_TU | LOG_WC | LOG_TARIFF | LOG_BALANCE;
    
    public static void systemOut(int what, String msg){
        // A message prints only if every bit in what is also set in MODE.
        if((what&MODE) == what)
            System.out.println(msg);
    }
 
}
