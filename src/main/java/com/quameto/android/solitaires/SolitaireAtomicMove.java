/*
 * Record of one step of a move: a card position given as deck index and card index, with its face
 * before and after. SolitaireCardRef.setFacedUp records a flip as a step whose source and
 * destination are the same spot.
 */
package com.quameto.android.solitaires;

public class SolitaireAtomicMove {
	int _sourceDeckIndex;
	int _destDeckIndex;
	int _sourceCardIndex;
	int _destCardIndex;
	boolean _facedSource;
	boolean _facedDest;
	
	public SolitaireAtomicMove() {}
	
	public SolitaireAtomicMove(int sourceDeckIndex, int sourceCardIndex, boolean facedSource,
			int destDeckIndex, int destCardIndex, boolean facedDest) {
		this._sourceDeckIndex = sourceDeckIndex;
		this._destDeckIndex = destDeckIndex;
		this._sourceCardIndex = sourceCardIndex;
		this._destCardIndex = destCardIndex;
		this._facedSource = facedSource;
		this._facedDest = facedDest;
	}
}
