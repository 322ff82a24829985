/*
 * Behaves like DefaultTask: when its playlist ends it passes its key to FirstPlayXlet's dispatcher
 * and ignores errors.
 */
package unnamed;

import com.lormevio.fox.FirstPlayXlet;

public class LanguageTask extends TitleTask {

	private final String key;
	private final FirstPlayXlet xlet;

	public LanguageTask(FirstPlayXlet xlet, int titleId, String key) {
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
