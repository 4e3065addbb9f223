/*
 * Asks for privacy consent and turns the stored answer into the D.GDPR_* flags.
 * validateConsentStatus opens this screen only while no answer is stored. storeConsent saves the
 * answer and recomputes the flags; after a yes it starts the config and message fetches, which
 * check those flags.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quameto.android.russiancell.R;

// Privacy consent: asks the user, stores the answer and sets the D.GDPR_* restrictions from it.
// Until the user agrees the restrictions stay in force.
public class ConsentRequestActivity extends Activity {
	private static final String CONSENT_KEY = "privacyConsent";

	static void validateConsentStatus(Activity activity) {
		if(!CardGameApplication.getAppPrefs().contains(CONSENT_KEY)) {
			activity.startActivity(new Intent(activity, ConsentRequestActivity.class));
		}
	}

	static void updatePrivacyConsentFlags() {
		// A missing answer and a stored false both mean restricted; only a stored true lifts all
		// four flags.
		final boolean restricted = !CardGameApplication.getAppPrefs().getBoolean(CONSENT_KEY, false);
		D.GDPR_FIREBASE_RESTRICTION = restricted;
		D.GDPR_GPS_RESTRICTION = restricted;
		D.GDPR_IGC_RESTRICTION = restricted;
		D.GDPR_TRIAL_PERIOD = restricted;
		// Starts the config fetch on each call made while consent is given, not only after the
		// first answer.
		if (!restricted)
			CardGameApplication.getAdWhirlManager().start();
	}

	static Intent prepareIntent() {
		return new Intent(CardGameApplication.getAppContext(), ConsentRequestActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consent_request);
		// A tap outside does not close the screen.
		setFinishOnTouchOutside(false);
		findViewById(R.id.consentAccept).setOnClickListener(v -> storeConsent(true));
		findViewById(R.id.consentDecline).setOnClickListener(v -> storeConsent(false));
	}

	private void storeConsent(boolean agreed) {
		CardGameApplication.getAppPrefsEditor().putBoolean(CONSENT_KEY, agreed).apply();
		// Flags are updated before the message fetch below, which returns at once while
		// D.GDPR_IGC_RESTRICTION is set; apply() updates the in-memory prefs at once, so the new
		// answer is read here.
		updatePrivacyConsentFlags();
		if(agreed)
			CommunicationTube.communicationTube.getRemoteMessagesAsync.run();
		finish();
	}
}
