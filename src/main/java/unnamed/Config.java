/*
 * Holds one process-wide static flag, set through the singleton, that makes PacketParser.process
 * ignore all input while it is true.
 */
package unnamed;

public class Config extends PacketObservable {
    
    private static final Config instance = new Config();
    
    static boolean enabled = false;
    
    public static Config getInstance () {
        return instance;
    }
    
    public void setEnabled (boolean enabled) {
        Config.enabled = enabled;
    }

}
