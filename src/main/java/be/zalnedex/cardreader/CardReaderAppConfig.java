/*
 * Holds process-wide reader settings as mutable statics, starting from built-in name lists that
 * the config reader may replace at run time.
 */
package be.zalnedex.cardreader;

import java.util.Arrays;
import java.util.List;

public class CardReaderAppConfig {

	/**
	 * When set, only a terminal with exactly this name, ignoring case, is chosen.
	 */
	public static String fixedEidReader;
	public static String fixedNfcReader;

	public static List<String> eidReaders = Arrays.asList(
		"ACR38U",
		"OMNIKEY CardMan 5x21",
		"ACS ACR1281 1S Dual Reader ICC 0",
		"OMNIKEY CardMan 3x21",
		"O2Micro",
		"Dell Smartcard Card Reader",
		"Generic Smart Card Reader Interface 0"

	);

	public static List<String> nfcReaders = Arrays.asList(
		"ACS ACR122 0",
		"ACS ACR122U PICC Interface 00 00",
		"OMNIKEY CardMan 5x21-CL 0",
		"ACS ACR1281 1S Dual Reader PICC 0",
		"Broadcom Corp Contacted SmartCard",
		"ACS ACR1281 PICC Reader 0");

	public static String configType = "";

}
