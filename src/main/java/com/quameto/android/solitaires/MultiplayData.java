/*
 * Holds the state of one multiplayer game: both players' nicknames, ratings, scores and avatars,
 * move counters, timer deadlines, result strings and the connection flag. Controllers and
 * MultiplayBar read and write it through plain accessors. saveState serializes the whole object to
 * "model.ser" and the pending moves, as a JSON string, to "moves.ser", because the JSONArray and
 * bitmaps are transient. loadObject reads either file back, and deserializeDelayedMoves restores
 * the moves. Loading the local avatar is asynchronous: ImageManager calls onImageLoaded, which
 * broadcasts "game Local Avatar Changed" to local receivers.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.adwhirl.util.AdWhirlUtil;
import com.google.android.gms.common.images.ImageManager;
import com.quameto.android.russiancell.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiplayData implements ImageManager.OnImageLoadedListener, Serializable {
	public void setDoNotDestroyAD(boolean doNotDestroyAD) {
		this.doNotDestroyAD = doNotDestroyAD;
	}

	/**
	 * Bitmaps are not serialized, so after loading they are null until set or loaded again.
	 */
	private transient Bitmap remoteAvatar;
	private String LocalPlayerNick;
	private int LocalPlayerRating;
	private transient Bitmap LocalPlayerAvatar;
	private int LocalPlayerScores;
	private int LocalPlayerRatingDelta;
	private String RemotePlayerNick;
	private int RemotePlayerRating;
	private int RemotePlayerScores;
	private long presetNumber;
	private int dealBy;
	private String playerUri;
	/**
	 * Field initializers don't run on deserialization, so a restored model has null here until
	 * deserializeDelayedMoves gets a non-empty string.
	 */
	private transient JSONArray delayedMoves = new JSONArray();
	private int RemotePlayerRatingDelta;
	private String peerId;
	private boolean isPairingFinished = false;
	private int multiplayStartTimer = -1;
	/**
	 * In seconds, matching getSystemTime; added to the current time when the local timer resets.
	 */
	private int timePerMove = 120;
	private int moveNumber = -1;
	private String gameResult = "";
	private String resultDetails = "";
	/**
	 * Not serialized, so a restored model starts as disconnected.
	 */
	private transient boolean connected = false;
	/**
	 * MultiplayBar reacts to states 102 and 103.
	 */
	private int currentState = 100;
	/**
	 * Compared with moveNumber in getHistorySendingProcess; both start at -1, which gives true.
	 */
	private int lastSentMoveNumber = -1;
	private boolean doNotDestroyAD = false;
	/**
	 * Index 0 is the local timer and 1 the remote one; values are absolute deadlines in epoch
	 * seconds.
	 */
	private final long finishTime[] = new long[2];
	private int lastTimerResetLocalScores;

	public MultiplayData(){
	}

	public void setLocalPlayerScores(int localPlayerScores){
		LocalPlayerScores = localPlayerScores;
	}

	public void setLocalPlayerRating(int playerRating){
		LocalPlayerRating = playerRating;
	}

	private void setLocalPlayerAvatar(Bitmap avatar){
		LocalPlayerAvatar = avatar;
	}

	private void setTimerFinishTime(int timer, long time){
		finishTime[timer] = time;
	}

	public void setRemotePlayerScores(int scores){
		RemotePlayerScores = scores;
	}

	public  void setRemotePlayerRating(int playerRating){
		RemotePlayerRating = playerRating;
	}

	public  void setTimePerMove(int seconds){ timePerMove = seconds; }

	public void setRemotePlayerNick(String name){
		RemotePlayerNick = name;
	}

	public void setContestantCards(JSONArray cards)
	{
		throw new IllegalStateException("Unsupported legacy code");
	}

	public void setContestantGhosts(SolitaireCardRef[] ghosts){

	}

	public void addMoveToHistory(JSONObject move) {
		delayedMoves.put(move);
		// Each added move saves the whole model and all moves at once.
		saveState();
	}

	public void deserializeDelayedMoves(String delayedMoves) {
		// Null or empty input keeps the current array; malformed JSON is reported and also keeps
		// it.
		if(delayedMoves != null && !delayedMoves.isEmpty()) {
			try {
				this.delayedMoves = new JSONArray(delayedMoves);
			} catch (Throwable e) {
				AdWhirlUtil.NonFatalError.collectReport(String.format("JSON parsing failed: %s", delayedMoves), e);
			}
		}
	}

	/**
	 * An index past the end or a non-object entry is reported and yields null.
	 */
	public JSONObject getMoveFromHistory(int num){
		JSONObject move = null;
		try {
			move = delayedMoves.getJSONObject(num);
		} catch (Throwable e) {
			AdWhirlUtil.NonFatalError.collectReport(String.format("failure for index: %s", num), e);
		}
		return move;
	}

	public void synchronizeTimers(long localFinishTime, long remoteFinishTime){
		// Both arguments are durations in seconds from now; e.g. now 1000 and local 30 give a
		// deadline of 1030.
		setTimerFinishTime(0, getSystemTime() + localFinishTime);
		setTimerFinishTime(1, getSystemTime() + remoteFinishTime);
	}

	public void resetLocalTimer(){
		// E.g. now 1000 with the default 120 gives a local deadline of 1120.
		setTimerFinishTime(0, getSystemTime() + timePerMove);
	}

	public void setMoveNumber(int moveNumber){
		this.moveNumber = moveNumber;
	}

	public void setRemotePlayerRatingDelta(int rating) {
		RemotePlayerRatingDelta = rating;
	}

	public void setLocalPlayerRatingDelta(int rating) {
		LocalPlayerRatingDelta = rating;
	}

	public void setGameResult(String gameResult) {
		// Null is ignored, so the previous result, initially "", is kept.
		if(gameResult != null)
			this.gameResult = gameResult;
	}

	public void setResultDetails(String resultDetails) {
		if(resultDetails != null)
			this.resultDetails = resultDetails;
	}

	public void setPresetNumber(long presetNumber){
		this.presetNumber = presetNumber;
	}

	public void setRemoteAvatar(Bitmap avatar){
		remoteAvatar = avatar;
	}

	public Bitmap getRemoteAvatar(){
		return remoteAvatar;
	}

	public int getDealBy() {
		return dealBy;
	}

	public long getPresetNumber() {
		return presetNumber;
	}

	public int getRemotePlayerRating() {
		return RemotePlayerRating;
	}

	public int getLocalPlayerRating() {
		return LocalPlayerRating;
	}

	public String getRemotePlayerNick() {
		return RemotePlayerNick;
	}

	public String getLocalPlayerNick() {
		return LocalPlayerNick;
	}

	public Bitmap getLocalPlayerAvatar(){
		return LocalPlayerAvatar;
	}

	public long getTimerFinishTime(int timer){
		return finishTime[timer];
	}

	public int getMoveNumber(){
		return moveNumber;
	}

	public int getRemotePlayerScores(){
		return RemotePlayerScores;
	}

	public int getLocalPlayerScores(){
		return LocalPlayerScores;
	}

	public String getPeerId(){
		return peerId;
	}

	public int getRemotePlayerRatingDelta(){
		return RemotePlayerRatingDelta;
	}

	public int getLocalPlayerRatingDelta(){
		return LocalPlayerRatingDelta;
	}

	public boolean getIsPairingFinished(){
		return isPairingFinished;
	}

	public void setMultiplayStartTimer(int timer){
		multiplayStartTimer = timer;
	}

	public int getMultiplayStartTimer(){
		return multiplayStartTimer;
	}

	public void setIsPairingFinished(boolean isFinished){
		isPairingFinished = isFinished;
	}

	public String getGameResult(){
		return gameResult;
	}

	public String getResultDetails() {
		return resultDetails;
	}

	public boolean getDoNotDestroyAD(){
		return doNotDestroyAD;
	}

	public void saveState(){
		// The model goes first; moves are written as a string because the array itself is
		// transient.
		saveObject("model.ser", this);
		if (delayedMoves != null) {
			saveObject("moves.ser", delayedMoves.toString());
		}
	}

	private void saveObject(String fileName, Object object){
		try{
			FileOutputStream fos = CardGameApplication.getAppContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(object);
			os.close(); // close the stream
			fos.close(); // close the output
		}
		catch(Throwable e){
			AdWhirlUtil.NonFatalError.collectReport(e);
		}
	}

	public static Object loadObject(String fileName){
		// A missing file returns null without a report; read failures are reported and also return
		// null, and callers cast the result.
		if(!CardGameApplication.getAppContext().getFileStreamPath(fileName).exists())
			return null;
		Object object = null;
		try (FileInputStream fis = CardGameApplication.getAppContext().openFileInput(fileName);
				ObjectInputStream is = new ObjectInputStream(fis)) {
			object = is.readObject();
		}
		catch(Throwable e){
			AdWhirlUtil.NonFatalError.collectReport(e);
		}

		return object;
	}

	public void loadLocalAvatar() {
		if (playerUri == null) {
			return;
		}
		ImageManager mgr = ImageManager.create(CardGameApplication.getAppContext());
		try {
			// camera_crop_width is the default image for the request; the result arrives in
			// onImageLoaded on this object.
			mgr.loadImage(this, Uri.parse(playerUri), R.drawable.camera_crop_width);
		} catch (Throwable e) {
			AdWhirlUtil.NonFatalError.collectReport(e);
		}
	}

	@Override
	public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
		// A null drawable leaves the avatar unchanged and sends no broadcast.
		if (drawable == null) return;
		setLocalPlayerAvatar(Utils.drawableToBitmap(drawable));
		broadcastMessage("game Local Avatar Changed");
	}

	private void broadcastMessage(String msg) {
		Log.d("MultiplayData", "Broadcasting model change");
		// The action matches the filter MultiplayBar registers, and the "event" extra selects its
		// handler.
		final Intent localMsg = new Intent("com.quameto.solitaires.MultiplayerModelData.changed");
		localMsg.putExtra("event", msg);
		CardGameApplication.getLbm().sendBroadcast(localMsg);
	}

	public void setConnected(boolean connected){
		this.connected = connected;
	}

	public boolean getConnected(){
		return connected;
	}

	public void setCurrentGameState(int state){
		currentState = state;
	}

	public int getCurrentGameState(){
		return currentState;
	}

	public boolean getHistorySendingProcess(){
		// True unless moveNumber is exactly one past the last sent; e.g. last sent 4: move 5 gives
		// false, move 7 gives true.
		return moveNumber != lastSentMoveNumber + 1;
	}

	public int getlastSentMoveNumber(){
		return lastSentMoveNumber;
	}

	public void setlastSentMoveNumber(int number){
		lastSentMoveNumber = number;
	}

	public int getLastResetLocalScores(){
		return lastTimerResetLocalScores;
	}

	public long getSystemTime(){
		// Whole seconds, truncated; all timer arithmetic here uses this unit.
		return System.currentTimeMillis()/1000;
	}

	public void setlastTimerResetLocalScores(int num){
		lastTimerResetLocalScores = num;
	}
}
