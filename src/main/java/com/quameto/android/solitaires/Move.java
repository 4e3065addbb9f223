package com.quameto.android.solitaires;

public class Move {
	int _sourceDeckIndex;
	int _destDeckIndex;
	int _sourceCardIndex;
	int _destCardIndex;
	boolean _facedSource;
	boolean _facedDest;
	
	public Move() {}
	
	public Move(int sourceDeckIndex, int sourceCardIndex, boolean facedSource,
			int destDeckIndex, int destCardIndex, boolean facedDest) {
		this._sourceDeckIndex = sourceDeckIndex;
		this._destDeckIndex = destDeckIndex;
		this._sourceCardIndex = sourceCardIndex;
		this._destCardIndex = destCardIndex;
		this._facedSource = facedSource;
		this._facedDest = facedDest;
	}
}
