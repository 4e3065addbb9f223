/*
 * Shows pending news messages saved in the default preferences, one dialog at a time, and finishes
 * when none remain. Each key starting with news_in_prefs holds one JSON message. The keys are
 * collected and sorted case-insensitively, and the head of that list is the one on screen. Closing
 * or cancelling a message deletes its key and shows the next one, while a link button leaves the
 * message stored. A screen-view hit goes to the analytics tracker on creation.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsScreen extends Activity
{
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	/**
	 * Sorted pending keys; index 0 is the message on screen.
	 */
	ArrayList<String> news = new ArrayList<String>();
	AlertDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();
		// Obtain the shared Tracker instance.
		CardGameApplication application = (CardGameApplication) getApplication();
		Tracker t = application.getDefaultTracker();

		t.setScreenName("NewsScreen");

		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloads only when no dialog is up. This avoids stacking a second dialog, and returning
		// from an opened link shows the first stored message again.
		if (dialog == null || !dialog.isShowing())
		{
			getFileList();
		}
	}

	private void getFileList()
	{
		news.clear();
		Map<String, ?> keys = prefs.getAll();
		for (Map.Entry<String, ?> entry : keys.entrySet())
		{
			String item_name = entry.getKey();

			if (item_name.startsWith("news_in_prefs"))
			{
				news.add(item_name);
			}
		}
		// With nothing queued, the activity closes without ever setting a layout.
		if (news.size() > 0)
		{
			setContentView(R.layout.root_layout);
			Collections.sort(news, String.CASE_INSENSITIVE_ORDER);
			showNews();
		} else
		{
			finish();
		}
	}

	private void showNews()
	{
		// A missing key yields " ", which fails the brace test and gets discarded.
		String jsonString = prefs.getString(news.get(0), " ");
		if (jsonString.startsWith("{"))
		{
			String type = "";
			String message = "";
			// Three button slots, filled in JSON order.
			String bName[] =
			{ "", "", "" };
			String bAction[] =
			{ "", "", "" };
			int butCount = 0;
			// Fields read before a JSON error are kept. If "id" is missing, type and message are
			// set but butCount stays 0, so only the default cancel button appears.
			try
			{
				JSONObject jsonNewsObject = new JSONObject(jsonString);
				type = jsonNewsObject.getString("t");
				message = jsonNewsObject.getString("m");
				jsonNewsObject.getString("id");
				// "b" holds a JSON array encoded as a string, so it is parsed a second time.
				JSONArray buttons = new JSONArray(jsonNewsObject.getString("b"));
				butCount = buttons.length();
				String t = "", a = "";
				for (int j = 0; j < butCount; j++)
				{
					JSONObject jbut = buttons.getJSONObject(j);
					t = jbut.getString("text");
					a = jbut.getString("action");
					bName[j] = t;
					bAction[j] = a;
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

			// Only type "1" with a message of at least three characters is shown; anything else is
			// deleted unseen.
			if (type.equals("1") && message.length() > 2)
			{
				Spanned messageHtml = Html.fromHtml(message);
				LayoutInflater factory = LayoutInflater.from(this);
				View dialogView = factory.inflate(R.layout.title, null);
				TextView title = (TextView) dialogView.findViewById(R.id.title);

				MyAlertDialogBuilder resultAlert = new MyAlertDialogBuilder(this, new ContextThemeWrapper(this, R.style.GreenHolo), null);

				resultAlert.setMessage(messageHtml);
				title.setText(R.string.news);
				resultAlert.setCustomTitle(dialogView);

				// stops at the first button with a missing or too short name or action
				for (int i = 0; i < butCount && bAction[i] != null && bName[i] != null && bAction[i].length() >= 3
						&& bName[i].length() >= 3; i++)
				{
					// A Close action takes the negative slot and marks the default cancel button
					// as unneeded.
					if (bAction[i].equals("action::Close"))
					{
						cancelButtonUsed = true;
						resultAlert.setNegativeButton(bName[i], new View.OnClickListener()
						{

							@Override
							public void onClick(View arg0)
							{
								dialog.dismiss();
								closeCurrentNews();
							}

						});
					}
					// The first http action becomes the positive button and later ones the neutral
					// button. Neither removes the message, so it shows again when the screen
					// resumes.
					if (bAction[i].startsWith("http") && !positiveButUsed)
					{
						final String link = bAction[i];
						positiveButUsed = true;
						resultAlert.setPositiveButton(bName[i], new View.OnClickListener()
						{
							public void onClick(View v)
							{
								openLink(link);
								dialog.dismiss();
							}
						});
					} else if (bAction[i].startsWith("http"))
					{
						final String link = bAction[i];
						resultAlert.setNeutralButton(bName[i], new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								openLink(link);
								dialog.dismiss();
							}
						});
					}
				}

				if (!cancelButtonUsed)
				{
					resultAlert.setNegativeButton(getString(R.string.cancel), new View.OnClickListener()
					{
						public void onClick(View currentView)
						{
							dialog.dismiss();
							closeCurrentNews();
						}
					});
				}

				// Reset so the next message, built through closeCurrentNews, starts without these
				// flags.
				cancelButtonUsed = false;
				positiveButUsed = false;

				// Cancelling with Back or an outside tap counts as closing the message.
				resultAlert.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
						closeCurrentNews();
					}
				});
				resultAlert.create();
				dialog = resultAlert.show();

				// getIdentifier returns 0 when the platform has no such id, hence the null check.
				int titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
				View titleDivider = dialog.findViewById(titleDividerId);
				if (titleDivider != null)
				{
					titleDivider.setVisibility(View.INVISIBLE);
				}

			} else
			{
				closeCurrentNews();
			}
		} else
		{
			closeCurrentNews();
		}
	}

	boolean positiveButUsed = false;
	boolean cancelButtonUsed = false;

	private void closeCurrentNews()
	{
		// apply saves asynchronously, so the in-memory list is trimmed too, and that list decides
		// what shows next.
		editor.remove(news.get(0));
		editor.apply();
		news.remove(0);
		if (news.size() > 0)
		{
			// Recurses through showNews until the list is empty.
			showNews();
		} else
		{
			finish();
		}
	}

	Handler mHandler = new Handler();

	private void openLink(String href)
	{
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
		startActivity(i);
	}
}
