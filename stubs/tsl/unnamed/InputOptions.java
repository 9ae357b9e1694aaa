/*
 * Stand-in for a type of the TSL ASCII reader library (no registry serves it), with the members
 * the app calls. The stand-in reader does not use the settings.
 */
package unnamed;

public class InputOptions implements ReaderCommand, ReaderEventHandler {
    private TagListener listener;

    public void setPrimary(OptionValue primary) {
    }

    public void setTertiary(OptionValue tertiary) {
    }

    public void setQuaternary(OptionValue quaternary) {
    }

    public void setAuxiliary(OptionValue auxiliary) {
    }

    public void setActive(boolean active) {
    }

    public void setAntennaPower(int antennaPower) {
    }

    public void setListener(TagListener listener) {
        this.listener = listener;
    }

    TagListener getListener() {
        return listener;
    }
}
