package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Context;

import com.adwhirl.util.AdWhirlUtil.NonFatalError;
import com.adwhirl.util.DeviceInfoUtils;
import com.quameto.android.russiancell.R;

import org.json.JSONObject;

// Review requests: the stat server asks for one in its win response, the new-game dialog shows it,
// and the user's answer is sent to the review-status server (R.string.reviewStatusURL) when online.
public enum DrivenReviewsModel {
	drivenReviewsModel;

	private static final String PENDING_KEY = "reviewRequestPending";
	private static final String STATUS_KEY = "reviewStatusToSend";

	private volatile boolean reviewRequestVisible;

	private final Runnable sendStatus = () -> {
		final int status = CardGameApplication.getAppPrefs().getInt(STATUS_KEY, 0);
		if(status == 0 || D.GDPR_IGC_RESTRICTION) {
			return;
		}

		try {
			final Context context = CardGameApplication.getAppContext();
			final JSONObject request = new JSONObject()
					.put("id", DeviceInfoUtils.getDeviceId(context))
					.put("app", context.getPackageName())
					.put("action", status);
			if(Utils.serverPost(context.getString(R.string.reviewStatusURL), request.toString()) == null) {
				NonFatalError.collectReport("Review status not sent: no response");
				return;
			}
			// keep an action that was stored while this one was being sent
			if(CardGameApplication.getAppPrefs().getInt(STATUS_KEY, 0) == status) {
				CardGameApplication.getAppPrefsEditor().remove(STATUS_KEY).apply();
			}
		} catch(Throwable e) {
			NonFatalError.collectReport("Review status not sent", e);
		}
	};

	public void sendPendingStatus() {
		if(!CardGameApplication.getAppPrefs().contains(STATUS_KEY)) {
			return;
		}

		CardGameApplication.OnlineWorker.onlineWorker.postponeTask(sendStatus);
		CardGameApplication.OnlineWorker.onlineWorker.executePostponedTasksAsync();
	}

	// the stat server's answer to a win
	public void processReviewRequest(JSONObject response) {
		if(response.optBoolean("review_request", false)) {
			CardGameApplication.getAppPrefsEditor().putBoolean(PENDING_KEY, true).apply();
		}
	}

	// action: 1 review button pressed, 2 closed or disabled, 3 hidden because requests are not allowed
	public void reportUserAction(Activity activity, int action) {
		reviewRequestVisible = false;
		CardGameApplication.getAppPrefsEditor()
				.putBoolean(PENDING_KEY, false)
				.putInt(STATUS_KEY, action)
				.apply();
		sendPendingStatus();
	}

	public void launchReviewAction(Activity activity) {
		final String packageName = activity.getPackageName();
		Utils.openMarketWithAlternativeUrl(activity,
				"market://details?id=" + packageName,
				"http://play.google.com/store/apps/details?id=" + packageName);
	}

	public boolean isReviewRequestPending() {
		return CardGameApplication.getAppPrefs().getBoolean(PENDING_KEY, false);
	}

	public void setReviewRequestVisibility(boolean visible) {
		reviewRequestVisible = visible;
	}

	public boolean getReviewRequestVisibility() {
		return reviewRequestVisible;
	}

	public boolean isReviewRequestAllowed() {
		return CardGameApplication.getAppPrefs().getBoolean("russiancellreviewRequestEnable", true);
	}
}
