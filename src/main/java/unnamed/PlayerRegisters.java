/*
 * Reads player status registers and masks them into the values the startup and playback code use;
 * every getter goes through readPsr.
 */
package unnamed;

import org.bluray.system.RegisterAccess;

public class PlayerRegisters {

	public static int getParentalLevel() {
		// Only the low 8 bits are kept, giving 0 to 255.
		return readPsr(RegisterAccess.PSR_PARENTAL_LVL) & 255;
	}

	public static boolean matchesRegionMask(int mask) {
		return (getRegionCode() & mask) != 0;
	}

	public static int getRegionCode() {
		return readPsr(RegisterAccess.PSR_REGION_PLAYBACK_CODE) & 255;
	}

	public static int getLanguageCode() {
		// The low 24 bits hold three packed characters, unpacked by FirstPlayXlet.unpackCode.
		return readPsr(RegisterAccess.PSR_LANG_CODE_PG_TXTST) & 0xFFFFFF;
	}

	public static int getCountryCode() {
		return readPsr(RegisterAccess.PSR_MENU_DESCR_LANG_CODE) & 0xFFFFFF;
	}

	public static int getPlayerProfile() {
		// Bits 16 to 19: a PSR 31 value of 0x30200 gives 3.
		return (readPsr(RegisterAccess.PSR_PLAYER_PROFILE) & 0xF0000) >>> 16;
	}

	public static boolean isProfileThree() {
		return getPlayerProfile() == 3;
	}

	public static int readPsr(int index) {
		RegisterAccess regs = RegisterAccess.getInstance();
		// Returns 0 when no RegisterAccess instance exists; region checks then fail and
		// readRegionCode yields "A".
		return regs != null ? regs.getPSR(index) : 0;
	}

}
