/*
 * Stand-in for a type of the TSL ASCII reader library (no registry serves it), with the members
 * the app calls. The stand-in reader does not use the settings.
 */
package unnamed;

public class AlignOptions implements ReaderCommand {
    public void setDither(Dither dither) {
    }

    public void setVolume(Level volume) {
    }

    public void setBandwidth(Level bandwidth) {
    }

    public void setTiming(Timing timing) {
    }
}
