/**
 * A Platform subclass that adds nothing of its own.
 */
public final class KeyMapping extends Platform {
}
