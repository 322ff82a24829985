/*
 * Extends Remote because inter-xlet registry binding requires a Remote type; it declares no
 * methods.
 */
package unnamed;

import java.rmi.Remote;

public interface TitleChangeService extends Remote {
}
