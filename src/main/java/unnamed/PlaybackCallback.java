package unnamed;

/**
 * Handed to PlaybackManager.init, which stores it; it declares no methods.
 */
public interface PlaybackCallback {
}
