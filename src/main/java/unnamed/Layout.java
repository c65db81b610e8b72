package unnamed;

// The level engine under the name that the loading step and the layouts use.
public final class Layout extends GameEngine {
    public Layout(Object args) {
        super(args);
    }
}
