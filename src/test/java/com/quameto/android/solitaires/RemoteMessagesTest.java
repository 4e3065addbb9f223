/*
 * Checks the game menu's message panel against message files served by GameServer: a server starts
 * before and stops after each test, messages writes the file it serves, start runs the start
 * screen and answers the privacy question, and fetched waits until CommunicationTube holds a first
 * message. openMenu, shown and dismiss then report which message view the panel displays, null
 * when it is hidden.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.quameto.android.russiancell.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import example.cardgames.GameServer;

// J6: the remote messages the stand-in server is handed, shown in the game menu
@RunWith(RobolectricTestRunner.class)
public class RemoteMessagesTest {
	private GameServer server;
	private RussianCellGame game;

	@Before
	public void serve() throws Exception {
		server = GameServer.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	// the messages file handed to the server, in CommunicationTube's format
	private void messages(String... keyFormatContent) throws Exception {
		StringBuilder json = new StringBuilder("{");
		// Arguments come in triples of key, format and content, so a count not divisible by three
		// runs past the array; ("one", "text", "One") gives {"one": {"localizations":
		// [{"language": "eng", "format": "text", "content": "One"}]}}.
		for (int i = 0; i < keyFormatContent.length; i += 3)
			json.append(i > 0 ? "," : "").append(String.format("'%s': {'localizations': [{'language': 'eng', 'format': '%s', 'content': '%s'}]}",
					keyFormatContent[i], keyFormatContent[i + 1], keyFormatContent[i + 2]));
		File file = File.createTempFile("messages", ".json");
		file.deleteOnExit();
		// Every single quote turns into a double quote here, those in contents too, so a content
		// holding an apostrophe would break the JSON.
		Files.write(file.toPath(), json.append('}').toString().replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		server.messages = file;
	}

	// the start screen, as the app starts; the privacy question it asks is answered with agree
	private void start(boolean agree) throws Exception {
		Robolectric.buildActivity(StartupV2.class).setup();
		// Drains every activity the start screen started, answering only the consent question and
		// only when agree is true, so later queue reads see only new starts.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			if (agree && i.getComponent().getClassName().equals(ConsentRequestActivity.class.getName()))
				Robolectric.buildActivity(ConsentRequestActivity.class, i).setup().get().findViewById(R.id.consentAccept).performClick();
	}

	// opens the game menu (closing it first if open): the message shown in its panel, null if the panel is hidden
	private View openMenu() {
		// Built once per test and reused by each later call.
		if (game == null)
			game = Robolectric.buildActivity(RussianCellGame.class).setup().get();
		View menuButton = game.findViewById(R.id.menuButton);
		if (game.findViewById(R.id.upperPanel).isShown())
			menuButton.performClick();
		menuButton.performClick();
		return shown();
	}

	private View shown() {
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup frame = game.findViewById(R.id.notificationFrame);
		if (!game.findViewById(R.id.notificationGroup).isShown())
			return null;
		View content = frame.getChildAt(0);
		// An HTML message sits as a WebView right in the frame; a text message is the first child
		// of the group the frame holds.
		return content instanceof WebView ? content : ((ViewGroup) content).getChildAt(0);
	}

	private View dismiss() {
		game.findViewById(R.id.dismissButton).performClick();
		return shown();
	}

	private static void fetched() throws Exception {
		StartupV2Test.waitFor(() -> CommunicationTube.communicationTube.getFirstMessage() != null);
	}

	@Test
	public void gameMenuShowsTheMessagesOneByOne() throws Exception {
		messages("news", "text", "Daily challenge", "offer", "html", "<p>Half <b>price</b></p>");
		start(true);
		fetched();
		assertEquals("Daily challenge", ((TextView) openMenu()).getText().toString());

		game.findViewById(R.id.dismissButton).performClick();
		// Dismissing the text message brings the HTML one, loaded into a WebView with its markup
		// as data.
		WebView page = (WebView) ((ViewGroup) game.findViewById(R.id.notificationFrame)).getChildAt(0);
		assertEquals("<p>Half <b>price</b></p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
		assertNull(shown()); // until the page has loaded
		shadowOf(page).getWebViewClient().onPageFinished(page, null);
		assertEquals(page, shown());

		assertNull(dismiss());
	}

	@Test
	public void dismissedMessagesStayGoneAfterARestartAndNoneComeWithoutConsent() throws Exception {
		messages("one", "text", "One");
		start(false);
		assertNull(openMenu());
		// Without consent the app must send no request to the messages endpoint.
		for (String request : server.requests)
			assertFalse(request, request.startsWith("POST /messages"));

		start(true);
		fetched();
		assertEquals("One", ((TextView) openMenu()).getText().toString());
		assertNull(dismiss());

		messages("one", "text", "One", "two", "text", "Two");
		start(false); // a restart
		fetched();
		// Only the second message shows, since the first stays dismissed across the restart.
		assertEquals("Two", ((TextView) openMenu()).getText().toString());
	}
}
