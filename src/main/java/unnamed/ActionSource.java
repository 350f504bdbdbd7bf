package unnamed;

/** A two-argument function. */
public interface ActionSource {
    Object invoke(Object first, Object second);
}
