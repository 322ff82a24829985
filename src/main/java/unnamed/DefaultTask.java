/*
 * Plays one playlist and, when it ends, hands its key to FirstPlayXlet's dispatcher to pick the
 * next step, ignoring errors.
 */
package unnamed;

import com.lormevio.fox.FirstPlayXlet;

public class DefaultTask extends TitleTask {

	private final String key;
	private final FirstPlayXlet xlet;

	public DefaultTask(FirstPlayXlet xlet, int titleId, String key) {
		super(titleId);
		this.xlet = xlet;
		this.key = key;
	}

	public void onEnd() {
		try {
			FirstPlayXlet.dispatchFor(xlet, key);
		} catch (Exception e) {
		}
	}

}
