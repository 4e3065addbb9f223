/*
 * Activity that loads a game implementation by reflection at startup and forwards the game
 * callbacks to it. onCreate reads the preference prefix from the activity's manifest meta-data,
 * builds a class name from this activity's own name, creates it as an ExternalGame and calls
 * preInit, all before the base onCreate runs. If any step throws, the base activity still starts,
 * but an error dialog appears whose Close button finishes the activity. The super-prefixed methods
 * let the game reach the base class's own drop, undo and auto-home logic, because the plain
 * overrides send those calls to the game.
 */
package com.quameto.android.solitaires;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

public class StubActivity extends CardGameActivity {
		
	
	
	
	public void onCreate(Bundle savedInstanceState) {
		
		// The game class is named after this activity, e.g. YukonActivity -> YukonGame
		String gameClassUnqualifiedName = getLocalClassName().replace("Activity", "Game");
		Class gameClass;
		Object gameClassInst;
		boolean initOK = false;
		try {
			// If the activity declares no meta-data, metaData is null and the exception falls into
			// the empty catch, so initOK stays false.
			ActivityInfo ai =  getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			PREFIX = ai.metaData.getString("PREF");
			ComponentName cn;
			cn = new ComponentName(this, gameClassUnqualifiedName);
			gameClass = Class.forName(cn.getClassName());
			gameClassInst = gameClass.newInstance();
			// A loaded class that is not an ExternalGame fails this cast and takes the same error
			// path as a class that cannot be found.
			game = (ExternalGame)gameClassInst;
			game.preInit(this);
			initOK = true;
		} catch(Exception exx) {
		}
		// Base setup runs whether or not loading worked; the error dialog is only built after it.
		super.onCreate(savedInstanceState);
		
		if (!initOK)
			new AlertDialog.Builder(this)
		    .setMessage("Error starting game. Please download game module and try again")
		    .setNeutralButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
				            finish();
				        }
				    })
		    .setTitle(this.getTitle())
		    .setIcon(R.drawable.icon)
		    .create().show();
		
		
		
	}
	
	
    public void onCreateDecks() {
    	game.onCreateDecks();
    }
    
    public void onCreateAllCards() {
    	game.onCreateAllCards();
	}
	
	
	public void onDealCards() {    	
    	game.onDealCards();
	}

	
	public void onCardDoubleClick(SolitaireCardRef cardRef) {
		game.onCardDoubleClick(cardRef);		
	}

	
	public void onBaseClick(SolitaireDeckRef deckRef) {
		game.onBaseClick(deckRef);
	}

	
	public void onEmptyBaseClick() {
		game.onEmptyBaseClick();
	}

	
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef cardRef) {
		return game.onGetBottomCard(cardRef);
	}

	
	public int onGetDropIndex(SolitaireDeckRef destination, SolitaireDeckRef source, int startIndex) {
		return game.onGetDropIndex(destination, source, startIndex);
	}

	
	public boolean checkForNoMoves() {
		return game.checkForNoMoves();
	}

	
	public boolean isGameFinished() {
		return game.isGameFinished();
	}

	
	public boolean forceAutoPlacement() {
		return game.forceAutoPlacement();		
	}

	
	public boolean isCardAcceptable(SolitaireDeckRef toDeckRef, SolitaireCardRef cardRef) {
		return game.isCardAcceptable(toDeckRef, cardRef);
	}

	
	public int tryCardToHome(SolitaireCardRef draggingCardRef) {
		return game.tryCardToHome(draggingCardRef);
	}
	
	/**
	 * Lets the game fall back to the base drop logic, since dropCards below sends the call to the
	 * game instead.
	 */
	public boolean superDropCards(SolitaireCardRef startCardRef) {
		return super.dropCards(startCardRef);
	}

	
	public boolean dropCards(SolitaireCardRef cardRef) {
		return game.dropCards(cardRef);
	}

	
	public void onCardClick(SolitaireCardRef cardRef) {
		game.onCardClick(cardRef);		
	}

	
	
	
	public boolean loadUndo() {
		return game.loadUndo();
	}
	
	/**
	 * Base undo loading, reachable by the game because loadUndo here forwards to it.
	 */
	public boolean superLoadUndo() {
		return super.loadUndo();
	}
	
	
	/**
	 * Base auto-home move; both autoHomeMove overloads below go to the game instead.
	 */
	public void superAutoHomeMove(boolean bFromThread) {
		super.autoHomeMove(bFromThread);
	}
	
	public void autoHomeMove() {
		game.autoHomeMove();
	}

	
	public void autoHomeMove(boolean bFromThread) {
		game.autoHomeMove(bFromThread);
		
	}
	

	public ArrayList<Integer> calculateAchievement(boolean _isScoringVegas, int _dealBy,
			long points, int _rotationsCount, int _movesCount, int secCount) {
		return game.calculateAchievement(_isScoringVegas, _dealBy, points, _rotationsCount, _movesCount, secCount);
	}
    

}
