/*
 * Keeps one Socket.IO connection to the multiplayer server and copies each server message into a
 * MultiplayData model that is saved to disk. Every change is announced as a local broadcast whose
 * "event" extra names what happened. On first use the controller registers its receiver and builds
 * the socket with all its listeners, then loads the saved model. Outgoing moves and undos are
 * numbered, stored in the model's history, and emitted at once only while connected and not
 * replaying. After a reconnect, the resume acknowledgement resets the last sent number, and the
 * stored moves from that point are sent again in order.
 */
package com.quameto.android.solitaires;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.quameto.android.russiancell.R;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiplayerController {

	private static MultiplayerController instance;
	private Socket socket;
	private MultiplayData model;
	private String appDataPath;
	private Handler handler;

	/**
	 * Listens on the same action that broadcastMessage sends, so it also hears this controller's
	 * own events. Only a local avatar change leads to any action.
	 */
	private final BroadcastReceiver modelChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getStringExtra("event");
            if("game Local Avatar Changed".equals(action))
				sendLocalAvatar();
        }
    };
	
	/**
	 * Builds the controller on the first call; every later call returns that same object.
	 */
	public static MultiplayerController getInstance() {
		if(instance == null)
			instance = new MultiplayerController();
		return instance;
	}
	
	/**
	 * init registers the receiver and creates the socket; initModel then loads the saved state and
	 * the avatars.
	 */
	private MultiplayerController() {
		init();
		initModel();
	}

	private void createSocket() {
		try {
			X509TrustManager myX509TrustManager = null;
			SSLContext sc = null;
			try {
				// Passing a null KeyStore makes the factory use the platform's default trust
				// store. The first trust manager it returns is used as the X509 manager for
				// OkHttp.
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				final TrustManager[] trustManagers = tmf.getTrustManagers();
				myX509TrustManager = (X509TrustManager)trustManagers[0];
				sc = SSLContext.getInstance("SSL");
				sc.init(null, trustManagers, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			SSLSocketFactory factory = sc.getSocketFactory();
			IO.Options options = new IO.Options();
			options.forceNew = true;
			OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.hostnameVerifier((hostname, session) -> HttpsURLConnection.getDefaultHostnameVerifier().verify("play.cardserver.example", session));
				builder.sslSocketFactory(factory, myX509TrustManager);
				OkHttpClient client = builder.build();
				IO.setDefaultOkHttpWebSocketFactory(client);
				IO.setDefaultOkHttpCallFactory(client);
				options = new IO.Options();
				options.callFactory = client;
				options.webSocketFactory = client;
			// Only creates the socket; the connection is opened later by socket.connect() in
			// resumeMultiplayGame.
			socket = IO.socket("https://play.cardserver.example:8090/");
		} catch (URISyntaxException | ExceptionInInitializerError e) {
			e.printStackTrace();
			model.setConnected(false);
			broadcastMessage("Connection Status Changed");
		}

		// If the socket could not be created, no listeners are attached.
		if(socket == null)
			return;
		
		// Each field is optional: a missing rating, alias or time limit keeps the model's earlier
		// value. DealPreset is required, and without it the start is reported as "game Finished
		// Abnormal". When it is present, the preset goes out as the long parameter of "game
		// Started".
		socket.on("JMultiplayServerMessageGameStart", args -> {
			JSONObject data = (JSONObject) args[0];
			String nick = "";
			try {
				model.setLocalPlayerRating(data.getInt("PlayerRating"));	
			} catch (JSONException e1) {
			}
			try {
				model.setRemotePlayerRating(data.getInt("OpponentRating"));	
			} catch (JSONException e1) {
			}
			try {
				nick = data.getString("OpponentAlias");	
			} catch (JSONException e1) {
			}
			// An empty or missing alias is shown as the localized anonymous name.
			if(nick.isEmpty())
				nick = CardGameApplication.getAppContext().getString(R.string.anonymous);
			model.setRemotePlayerNick(nick);
			
			try {
				model.setTimePerMove(data.getInt("TimePerMove"));	
			} catch (JSONException e1) {
			}
			
			try {
				long preset = data.getLong("DealPreset");
				model.setPresetNumber(preset);				
				model.setCurrentGameState(102);
				
				saveState();
				broadcastMessage("game Started", preset);
				
				sendLocalAvatar();
			} catch (JSONException e) {
				broadcastMessage("game Finished Abnormal");
			}
		});

		// Fields missing from an update keep their old values, but the state is still saved and a
		// change is still broadcast.
		socket.on("JMultiplayServerMessageUpdateState", args -> {
			JSONObject data = (JSONObject) args[0];
			printSocketID(socket);
			try {
				model.setRemotePlayerScores(data.getInt("OpponentPoints"));
			} catch (JSONException e1) {
			}
			try {
				model.setContestantCards(data.getJSONArray("OpponentHomeDecks"));
			} catch (JSONException e1) {
			}
			try {
				model.synchronizeTimers(data.getInt("PlayerSecondsLeft"), data.getInt("OpponentSecondsLeft"));
			} catch (JSONException e1) {
			}

			saveState();
			
			broadcastMessage("game State Changed");
		});

		// Downloads the opponent's avatar in the background into the app data directory;
		// QuietDownload decodes it once the download ends.
		socket.on("JMultiplayServerMessageSetAvatar", args -> {
			JSONObject data = (JSONObject) args[0];
			try {
				final String remoteAvatarUrl = data.getString("AvatarURL");
				new QuietDownload(appDataPath).execute(remoteAvatarUrl);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		});

		socket.on("JMultiplayServerMessageGameFinish", args -> storeFinishDetails(args));

		// Status broadcasts happen only when the flag actually changes, so each connect or
		// disconnect is announced once.
		socket.on(Socket.EVENT_DISCONNECT, args -> {
			if(model.getConnected())
			{
				model.setConnected(false);
				broadcastMessage("Connection Status Changed");
			}
		});

		socket.on(Socket.EVENT_CONNECT, args -> {
			if(!model.getConnected())
			{
				model.setConnected(true);
				broadcastMessage("Connection Status Changed");
			}
		});
	}

	/**
	 * Reads args[0], so it serves both the finish event and a resume acknowledgement with status
	 * GameFinished. Missing fields keep their old values, but state 103 is always set and saved.
	 */
	private void storeFinishDetails(Object... args) {
		JSONObject data = (JSONObject) args[0];
		try {
			model.setLocalPlayerRating(data.getInt("PlayerRating"));	
		} catch (JSONException e1) {
		}
		try {
			model.setLocalPlayerRatingDelta(data.getInt("PlayerRatingDelta"));			
		} catch (JSONException e1) {
		}
		try {
			model.setRemotePlayerRating(data.getInt("OpponentRating"));		
		} catch (JSONException e1) {
		}
		try {
			model.setRemotePlayerScores(data.getInt("OpponentPoints"));			
		} catch (JSONException e1) {
		}
		try {
			model.setRemotePlayerRatingDelta(data.getInt("OpponentRatingDelta"));			
		} catch (JSONException e1) {
		}
		try {
			model.setGameResult(data.getString("GameResult"));			
		} catch (JSONException e1) {
		}
		try {
			model.setResultDetails(data.getString("ResultDetails"));			
		} catch (JSONException e1) {
		}
		model.setCurrentGameState(103);
		saveState();
		broadcastMessage("game Finished Normal");
	}

	private void printSocketID(Socket s) {
		if(s != null)
			s.id();
	}
	
	/**
	 * The Handler is bound to the main looper, so saveState always runs model.saveState on the
	 * main thread.
	 */
	private void init() {
		appDataPath = CardGameApplication.getAppContext().getApplicationInfo().dataDir;
		handler = new Handler(Looper.getMainLooper());
		CardGameApplication.getLbm().registerReceiver(modelChangeReceiver, new IntentFilter("com.quameto.solitaires.MultiplayerModelData.changed"));
		createSocket();
	}

	/**
	 * Does nothing if there is no socket. Afterwards socket is null, so resumeMultiplayGame builds
	 * a new one. Any failure while unregistering the receiver is ignored.
	 */
	public void disconnect() {
		if(socket == null)
			return;
		socket.disconnect();
		socket.close();
		socket = null;
		try {
			CardGameApplication.getLbm().unregisterReceiver(modelChangeReceiver);
		} catch (Throwable th) {}
	}
	
	/**
	 * The state is checked again after resumeMultiplayGame, because that method sets state 100
	 * right away when there is no peer id or the game is not at 102.
	 */
	public void sendGameFinish(boolean resign) {
		if(model.getCurrentGameState() != 102)
			return;
		if(!model.getConnected())
			resumeMultiplayGame();
		if(model.getCurrentGameState() != 102)
			return;

		JSONObject data = new JSONObject();
		try {
			data.put("PlayerRequest", resign ? "Resign" : "ClaimVictory");
			socket.emit("JMultiplayClientMessageGameFinish", data);
			printSocketID(socket);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The move number is raised before the message is built, so the message carries the same
	 * number as its history entry. For example, 4 becomes 5 and the undo is stored as move 5. When
	 * offline or during a replay, the entry waits in history for sendDelayedMoves.
	 */
	public void sendUndoMove(int undoCount) {
		if(model.getCurrentGameState() != 102)
			return;
		
		model.setMoveNumber(model.getMoveNumber() + 1);

		JSONObject data = new JSONObject();
		try {
			data.put("MoveNumber", model.getMoveNumber());
			data.put("UndoCount", undoCount);
			data.put("Type", "JMultiplayClientMessageGameUndoMoves");
			model.addMoveToHistory(data);
			printSocketID(socket);
			if(model.getConnected() && !model.getHistorySendingProcess())
				emitMove(model.getMoveNumber());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		broadcastMessage("game State Changed");
	}
	
	public void sendMove(ByteBuffer buf) {
		if(model.getCurrentGameState() != 102)
			return;
		model.setMoveNumber(model.getMoveNumber() + 1);
		
	    JSONObject data = new JSONObject();
	    try {
	    	// Encodes the buffer's whole backing array, not just position to limit. The encoding
	    	// has no line breaks and uses '-' and '_' in place of '+' and '/'.
	    	String s = Base64.encodeToString(buf.array(), Base64.NO_WRAP | Base64.URL_SAFE);
	        data.put("MoveNumber", model.getMoveNumber());
	        data.put("PlayerMoves", s);
			data.put("Type", "JMultiplayClientMessageGameMoves");
			model.addMoveToHistory(data);
			printSocketID(socket);
			if(model.getConnected() && !model.getHistorySendingProcess())
				emitMove(model.getMoveNumber());
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    broadcastMessage("game User Move");
	}

	/**
	 * If no entry is stored for moveNumber, it returns without changing the last sent number, and
	 * sendDelayedMoves depends on that to stop. A missing Type is emitted as an empty event name.
	 */
	private void emitMove(int moveNumber) {
		JSONObject data = model.getMoveFromHistory(moveNumber);
		if(data == null)
			return;
		String type = "";
		try {
			type = data.getString("Type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		printSocketID(socket);
		socket.emit(type, data);
		model.setlastSentMoveNumber(moveNumber);
		saveState();
	}
	
	/**
	 * Sends stored moves one by one after the last one sent. For example, with last sent 2 and
	 * move number 5, it emits 3, 4 and 5 and then stops. If move 4 were missing, the last sent
	 * number would stay 3 after the second try, and the loop would end there.
	 */
	private void sendDelayedMoves() {
		while(true) {
			int next = model.getlastSentMoveNumber() + 1;
			emitMove(next);
			if(model.getlastSentMoveNumber() != next || next == model.getMoveNumber())
				break;
		}
	}
	
	/**
	 * Runs on its own thread because it compresses the avatar to JPEG at quality 100 and
	 * Base64-encodes it. It does nothing outside state 102 or when there is no local avatar.
	 */
	private void sendLocalAvatar() {
		new Thread() {
			public void run() {
				if(model.getCurrentGameState() != 102
						|| model.getLocalPlayerAvatar() == null)
					return;
				if(!model.getConnected())
					resumeMultiplayGame();
				JSONObject data = new JSONObject();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				model.getLocalPlayerAvatar().compress(Bitmap.CompressFormat.JPEG, 100, stream);
				byte[] jpegByteArray = stream.toByteArray();
				try {
					data.put("AvatarJPEG", Base64.encodeToString(jpegByteArray, Base64.NO_WRAP | Base64.URL_SAFE));
					socket.emit("JMultiplayClientMessageSetAvatar", data);
					printSocketID(socket);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Returns at once if already connected. A missing peer id, or any state other than 102, ends
	 * the game abnormally with state 100 before any network call is made.
	 */
	public void resumeMultiplayGame() {
		if(model.getConnected())
			return;
		if(model.getPeerId() == null || model.getPeerId().isEmpty()
				|| model.getCurrentGameState() != 102) {
			model.setCurrentGameState(100);
			broadcastMessage("game Finished Abnormal");
			return;
		}
		
		if(socket == null)
			createSocket();
		socket.connect();
		
		JSONObject data = new JSONObject();
		try {
			data.put("PeerID", model.getPeerId());
			printSocketID(socket);
			socket.emit("JMultiplayClientMessageResume", data, (Ack) args -> {
				JSONObject response = (JSONObject) args[0];
				try {
					// Sets the last sent number one below the move the server expects, so
					// sendDelayedMoves starts there. For example, expected 4 gives last sent 3,
					// and the replay begins with move 4.
					if(response.has("ExpectedMoveNumber"))
			    		model.setlastSentMoveNumber(response.getInt("ExpectedMoveNumber") - 1);
					int status = 0;
					switch(response.getString("Status")) {
					case "OK":
						status = 0;
						break;
					case "InvalidParam":
						status = 1;
						break;
					case "InvalidState":
						status = 2;
						break;
					case "NoPeer":
						status = 3;
						break;
					case "GameFinished":
						status = 4;
						break;
					default:
						status = -1;
						break;
					}
					// InvalidParam and InvalidState leave the state as it is. An unknown status
					// string is reported as abnormal but keeps the current state. The model is
					// saved after every acknowledgement, even one that could not be parsed.
					switch(status) {
					case 0:
						model.setCurrentGameState(102);
						sendDelayedMoves();
						broadcastMessage("game State Changed");
						break;
					case 1:
					case 2:
						break;
					case 3:
						model.setCurrentGameState(100);
						broadcastMessage("game Finished Abnormal");
						break;
					case 4:
						storeFinishDetails(args);
						break;
					default:
						broadcastMessage("game Finished Abnormal");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				saveState();
			});
		} catch (JSONException e) {
			e.printStackTrace();
			broadcastMessage("game Finished Abnormal");
		}
	}

	/**
	 * A missing or undecodable file leaves the earlier remote avatar in place, and then no
	 * broadcast is sent.
	 */
	private void decodeRemoteAvatar() {
		File avatarFile = new File(appDataPath + "/avatar.jpg");
		if(!avatarFile.exists())
			return;
		Bitmap bm = BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
		if(bm == null)
			return;
		model.setRemoteAvatar(bm);
		broadcastMessage("game Remote Avatar Changed");
	}
	
	/**
	 * Download errors are not reported. The partly written file is deleted instead, and
	 * onPostExecute, which runs on the main thread, then finds no file to decode.
	 */
	class QuietDownload extends AsyncTask<String, String, String> {
		
		final String path;
		
		QuietDownload(String path) {
			this.path = path;
		}
		
		@Override
		protected String doInBackground(String... f_url) {
			HttpsURLConnection connection = null;
			try {
				URL url = new URL(f_url[0]);
				connection = (HttpsURLConnection) url.openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setHostnameVerifier((hostname, session) 
						-> HttpsURLConnection.getDefaultHostnameVerifier().verify("play.cardserver.example", session));
				connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
				connection.connect();

				// Reads through a 10 KB buffered stream and copies 1 KB chunks until read returns
				// -1.
				try (InputStream input = new BufferedInputStream(url.openStream(), 10 * 1024);
						OutputStream output = new FileOutputStream(path + "/avatar.jpg")) {
					byte data[] = new byte[1024];
					int count;

					while ((count = input.read(data)) != -1)
						output.write(data, 0, count);

					output.flush();
				}
			} catch (Exception e) {
				// no stale or partly written avatar is shown as the opponent's
				new File(path + "/avatar.jpg").delete();
			} finally {
				if (connection != null)
					connection.disconnect();
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(String file_url) {
			decodeRemoteAvatar();
		}
	}

	/**
	 * Loads the model on demand if it is not already set.
	 */
	public MultiplayData getModel() {
		if(model == null)
			initModel();
		return model;
	}

	/**
	 * The remote avatar is read from the last downloaded file, and the local avatar is loaded by
	 * the model itself.
	 */
	private void initModel() {
		model = loadModelState();
		decodeRemoteAvatar();
		model.loadLocalAvatar();
	}
	
	/**
	 * -1 is the long parameter used when an event carries no value.
	 */
	private void broadcastMessage(String message) {
        broadcastMessage(message, -1L);
    }
    
    private void broadcastMessage(String message, long param) {
        Intent intent = new Intent("com.quameto.solitaires.MultiplayerModelData.changed");
        intent.putExtra("event", message);
        intent.putExtra("parameter_long", param);
        CardGameApplication.getLbm().sendBroadcast(intent);
    }
	
	/**
	 * With no saved model a fresh one is used. The delayed moves are always read from their own
	 * file and attached to the model.
	 */
	private MultiplayData loadModelState() {
		MultiplayData m = (MultiplayData) MultiplayData.loadObject("model.ser");
		if(m == null)
			m = new MultiplayData();
		m.deserializeDelayedMoves((String) MultiplayData.loadObject("moves.ser"));
		return m;
	}
	
	/**
	 * The write is posted rather than run directly, so it happens later on the main thread, in the
	 * same order as the calls.
	 */
	public void saveState() {
		handler.post(() -> model.saveState());
	}
}
