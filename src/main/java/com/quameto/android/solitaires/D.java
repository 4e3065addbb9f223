package com.quameto.android.solitaires;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;

// This build's flags and constants (Russian Cell), and the flags set at run time.
public class D {
	// the game of this build: none of these
	public static boolean klondikeGame = false;
	public static boolean freecellGame = false;
	public static boolean pyramidGame = false;
	public static boolean gladiatorGame = false;
	public static boolean spideretteGame = false;

	// set by CardGameApplication
	public static boolean GOOGLE_GMS;
	public static boolean GOOGLE_IAP;

	// set by ConsentRequestActivity from the stored consent: restricted until the user agrees
	public static boolean GDPR_FIREBASE_RESTRICTION = true;
	public static boolean GDPR_GPS_RESTRICTION = true;
	public static boolean GDPR_IGC_RESTRICTION = true;
	public static boolean GDPR_TRIAL_PERIOD = true;

	public static boolean MULTIPLAY;
	public static boolean FINISHING_MULTIPLAY_DEAL_IN_SINGLEPLAY;

	public static long MOVE_DURATION = 250;
	public static long FREECELL_SUPERMOVE_DURATION = 150;
	public static SolitaireCardRef EMPTY_BASE_REF = new SolitaireCardRef(0, 0);

	public static final Charset UTF_8 = StandardCharsets.UTF_8;

	public static Date apkInstallTime;
	public static Date apkUpdateTime;

	// where the card sets of each type are downloaded from (types 0 and 5 are made on the device)
	public static String[] cardsetURLForType = {
			"", "https://cardgames.example/cardsets/1/", "https://cardgames.example/cardsets/2/",
			"https://cardgames.example/cardsets/3/", "https://cardgames.example/cardsets/4/", "" };
}
