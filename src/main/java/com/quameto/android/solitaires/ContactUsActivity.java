package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.adwhirl.util.AdWhirlUtil;

// Contact us: mails the app's log to the support address (SendErrorLogUtils), then closes.
public class ContactUsActivity extends Activity {
	static Intent prepareIntent() {
		return new Intent(CardGameApplication.getAppContext(), ContactUsActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			SendErrorLogUtils.sendLog(this);
		} catch (Throwable e) {
			AdWhirlUtil.NonFatalError.collectReport(e);
		}
		finish();
	}
}
