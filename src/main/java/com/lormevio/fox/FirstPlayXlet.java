/*
 * Runs the disc's startup sequence. initXlet unpacks country, region and language codes from
 * player registers. startXlet then loads startup.properties, copies gprN entries into general
 * purpose registers and checks region and parental level. A failed check plays the playlist from
 * an invalid* property; otherwise a chain of playlists runs, each step chosen by dispatchPlaylist
 * from the key of the step that just ended or was skipped. LanguageTask and DefaultTask call back
 * through dispatchFor when their playlist ends, and startProfile ends the chain by starting an
 * application or a title.
 */
package com.lormevio.fox;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;
import javax.tv.xlet.XletStateChangeException;

import org.bluray.system.RegisterAccess;
import org.dvb.application.AppAttributes;
import org.dvb.application.AppID;
import org.dvb.application.AppProxy;
import org.dvb.application.AppsDatabase;
import org.dvb.application.CurrentServiceFilter;

import unnamed.DefaultTask;
import unnamed.LanguageTask;
import unnamed.PlaybackManager;
import unnamed.PlayerRegisters;
import unnamed.SceneManager;

/**
 * The first BD-Java program that is run when the disc is inserted.
 * User parental level and region are checked.
 * The next BD-Java playlist is launched depending on the current event.
 *
 */
public class FirstPlayXlet implements Xlet {

	private static String fskWarning = "fskwarning";
	private static String invalidKey = "invalid";
	private static String fbiWarning = "fbiwarning";
	private static String firmwareUpdate = "firmwareupdate";
	private static String dutchAgeCertTrailer = "dutchAgeCertTrailer";
	private static String dutchLanguageCode = "nld";
	private static String germanLanguageCode = "deu";
	private Properties props;
	private XletContext xletContext;
	private String regionCode;
	private String countryCode;
	private String languageCode;

	public void initXlet(XletContext ctx) {
		this.xletContext = ctx;
		countryCode = readCountryCode();
		regionCode = readRegionCode();
		languageCode = readLanguageCode();
	}

	public void startXlet() throws XletStateChangeException {
		try {
			// Must run first: it stores the context that later playback calls use.
			PlaybackManager.init(xletContext, null);
			props = new Properties();
			loadProperties();
			applyGprSettings();

			if (!matchesRegion()) {
				playInvalidRegion();
			} else if (!parentalAllowed()) {
				playInvalidParentalLevel();
			} else {
				playLocalized(germanLanguageCode, fskWarning);
			}
		} catch (Exception e) {
			throw new XletStateChangeException("Unable to start xlet " + e.getMessage());
		}
	}

	private void startApp(int aid) {
		AppProxy app = AppsDatabase.getAppsDatabase().getAppProxy(findAppId(aid));
		app.start();
	}

	private AppID findAppId(int aid) {
		AppsDatabase db = AppsDatabase.getAppsDatabase();
		Enumeration it = db.getAppAttributes(new CurrentServiceFilter());
		while (it.hasMoreElements()) {
			AppAttributes attrs = (AppAttributes)it.nextElement();
			if (aid == attrs.getIdentifier().getAID())
				return attrs.getIdentifier();
		}

		return null;
	}

	/**
	 * Reads profile2 on a profile 3 player, else profile1. A 0x prefix marks a hexadecimal
	 * application id, so "0x4001" starts AID 16385; any other value is a decimal title number.
	 */
	public void startProfile() {
		String key = "profile1";
		if (PlayerRegisters.isProfileThree()) {
			key = "profile2";
		}

		String value = props.getProperty(key);
		if (value.startsWith("0x")) {
			int aid = Integer.parseInt(value.substring(2), 16);
			startApp(aid);
		} else {
			PlaybackManager.playTitle(Integer.parseInt(value));
		}
	}

	public void pauseXlet() {
	}

	public void destroyXlet(boolean unconditional) {
		PlaybackManager.release();
		SceneManager.releaseScene();
	}

	private void loadProperties() throws IOException {
		FileInputStream is = new FileInputStream(startupPropertiesPath());
		try {
			props.load(is);
		} finally {
			is.close();
		}
	}

	private void applyGprSettings() {
		Enumeration e = props.propertyNames();
		while (e.hasMoreElements()) {
			String propName = String.valueOf(e.nextElement());
			if (propName.toLowerCase().startsWith("gpr")) {
				setGpr(propName, props.getProperty(propName));
			}
		}
	}

	private void setGpr(String key, String value) {
		RegisterAccess regs = RegisterAccess.getInstance();
		// The register number follows the three-letter prefix: "gpr12=7" sets register 12 to 7.
		regs.setGPR(Integer.parseInt(key.substring(3)), Integer.parseInt(value));
	}

	private String startupPropertiesPath() {
		StringBuffer sb = new StringBuffer();
		sb.append(System.getProperty("bluray.vfs.root"));
		sb.append(File.separator);
		sb.append("BDMV");
		sb.append(File.separator);
		sb.append("JAR");
		sb.append(File.separator);
		sb.append("99901");
		sb.append(File.separator);
		sb.append("startup.properties");
		return sb.toString();
	}

	/**
	 * Builds a mask with A=1, B=2 and C=4, so "A,C" gives 5. Tokens are not trimmed, unknown
	 * tokens are ignored, and a missing property fails the check.
	 */
	private boolean matchesRegion() {
		String regionNames = props.getProperty("region");
		if (regionNames == null)
			return false;

		int mask = 0;
		StringTokenizer tokens = new StringTokenizer(regionNames, ",");
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			if ("A".equalsIgnoreCase(token)) {
				mask |= 1;
			} else if ("B".equalsIgnoreCase(token)) {
				mask |= 2;
			} else if ("C".equalsIgnoreCase(token)) {
				mask |= 4;
			}
		}

		return PlayerRegisters.matchesRegionMask(mask);
	}

	private void playInvalidRegion() {
		playTitleProperty("invalidRegionPlaylist");
	}

	/**
	 * Tries name.country.region, name.country, name.default.region, name.region, then
	 * name.default, and takes the first one found. For "fskwarning", "deu" and "B" the first key
	 * tried is "fskwarning.deu.B". Returns -1 when nothing is found or the value is not an
	 * integer.
	 */
	private int readIntProperty(String name) {
		String value = props.getProperty(name + "." + countryCode + "." + regionCode);
		if (value == null) {
			value = props.getProperty(name + "." + countryCode);
			if (value == null)
				value = props.getProperty(name + ".default." + regionCode);
			if (value == null)
				value = props.getProperty(name + "." + regionCode);
			if (value == null)
				value = props.getProperty(name + ".default");
		}

		int result = -1;
		try {
			if (value != null)
				result = Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
		}

		return result;
	}

	/**
	 * invalid* leads to fskwarning, fskwarning to dutchAgeCertTrailer, that key or fbiwarning to
	 * firmwareupdate, and firmwareupdate to startProfile; any other key ends the chain. Exceptions
	 * are only printed, because callers include task callbacks.
	 */
	private void dispatchPlaylist(String key) {
		try {
			if (key.startsWith(invalidKey))
				playLocalized(germanLanguageCode, fskWarning);
			else if (key.startsWith(fskWarning))
				playLocalized(dutchLanguageCode, dutchAgeCertTrailer);
			else if (key.endsWith(dutchAgeCertTrailer))
				playFirmwareUpdate();
			else if (key.endsWith(fbiWarning))
				playFirmwareUpdate();
			else if (key.startsWith(firmwareUpdate))
				startProfile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A language mismatch skips the step by dispatching its key as if the step had ended.
	 */
	private void playLocalized(String lng, String key) {
		if (languageCode.equals(lng))
			playWithKey(key);
		else
			dispatchPlaylist(key);
	}

	private void playFirmwareUpdate() {
		playWithOverride("firmwareupdate");
	}

	public void playWithKey(String key) {
		int titleNumber = readIntProperty(key);
		// A missing, negative or non-numeric entry skips the step the same way.
		if (titleNumber >= 0) {
			new LanguageTask(this, titleNumber, key).play();
		} else {
			dispatchPlaylist(key);
		}
	}

	public void playWithOverride(String key) {
		int titleNumber = readIntProperty(key);
		if (titleNumber >= 0) {
			new DefaultTask(this, titleNumber, key).play();
		} else {
			dispatchPlaylist(key);
		}
	}

	/**
	 * Needs a number above 0 and plays without an observer, so nothing dispatches after this
	 * playlist ends. A missing or zero value dispatches the key instead, which leads into the
	 * fskwarning step.
	 */
	private void playTitleProperty(String key) {
		int titleNumber = readIntProperty(key);
		if (titleNumber > 0)
			PlaybackManager.playItem(titleNumber, 0, null);
		else
			dispatchPlaylist(key);
	}

	private boolean parentalAllowed() {
		return PlayerRegisters.getParentalLevel() >= parseParentalLevel();
	}

	/**
	 * Names match case-insensitively: G and none give 0, PG 8, PG13 13, R 17, NC17 18. A missing
	 * property gives 255, which only a player level of 255 passes. Any other text must be decimal
	 * or parsing throws.
	 */
	private int parseParentalLevel() {
		String value = props.getProperty("parentalLevel");
		if (value == null) {
			return 255;
		} else if ("G".equalsIgnoreCase(value)) {
			return 0;
		} else if ("PG".equalsIgnoreCase(value)) {
			return 8;
		} else if ("PG13".equalsIgnoreCase(value)) {
			return 13;
		} else if ("R".equalsIgnoreCase(value)) {
			return 17;
		} else if ("NC17".equalsIgnoreCase(value)) {
			return 18;
		} else if ("none".equalsIgnoreCase(value)) {
			return 0;
		}

		return Integer.parseInt(value);
	}

	private void playInvalidParentalLevel() {
		playTitleProperty("invalidParentalLevelPlaylist");
	}

	/**
	 * Reads the menu description language register; the result serves as the country part of
	 * property keys.
	 */
	private String readCountryCode() {
		return unpackCode(PlayerRegisters.getCountryCode());
	}

	/**
	 * Values other than 4 and 2, including 0 or combined bits such as 3, give "A".
	 */
	private String readRegionCode() {
		int code = PlayerRegisters.getRegionCode();
		if (code == 4)
			return "C";
		if (code == 2)
			return "B";

		return "A";
	}

	/**
	 * Bits 16-23, 8-15 and 0-7 become three characters, high byte first: 0x646575 gives "deu".
	 */
	private String unpackCode(int code) {
		StringBuffer value = new StringBuffer();
		value.append((char)((code & 0xFF0000) >>> 16));
		value.append((char)((code & 0xFF00) >>> 8));
		value.append((char)(code & 0xFF));
		return value.toString();
	}

	private String readLanguageCode() {
		return unpackCode(PlayerRegisters.getLanguageCode());
	}

	/**
	 * Lets task classes in another package reach the private dispatcher.
	 */
	public static void dispatchFor(FirstPlayXlet xlet, String key) {
		xlet.dispatchPlaylist(key);
	}
}
