/*
 * The object bound in the inter-xlet registry by PlaybackManager.init; it adds no methods.
 */
package unnamed;

public class TitleChangeHandler implements TitleChangeService {
}
