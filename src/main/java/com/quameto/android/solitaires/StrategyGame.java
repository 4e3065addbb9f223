/*
 * Sets up a one-deck game with eight columns, four home piles and a stock pile that stays out of
 * play. A card taken from baseDeck may be dropped on any column. Home piles take value 0 at any
 * time, but build up by suit only once baseDeck is empty. From then on, checkForNoMoves reports a
 * dead end when no column's top card fits a home. onDealCards deals nothing.
 */
package com.quameto.android.solitaires;

public class StrategyGame extends CardGameActivity
{
	public StrategyGame()
	{
		DEALT_DECKS = 8;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 4;
		CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
		_isBackPresent = false;	
	}


	@Override
	public void onDealCards() 
	{
		
	}
	@Override
	public void onCreateDecks() 
	{
		// Eight card widths share the width with DEALT_DECKS + 1 gaps: 720 pixels and 80-pixel
		// cards give (720 - 640) / 9 = 8.
		DECKS_GAP_X = (screenWidth - cardWidth*8) / (DEALT_DECKS + 1);
		DECKS_GAP_Y = (int) (5 * kY);
		
		int curX = DECKS_GAP_X;
		int curY = DECKS_GAP_Y;
		int xStep = cardWidth + DECKS_GAP_X;
		int yStep = cardHeight + DECKS_GAP_Y;
		
	    homeDecks = new SolitaireDeckRef[HOME_DECKS];
	    dealtDecks = new SolitaireDeckRef[DEALT_DECKS];
	    
	    // Deck types: 0 base, 1 opened, 2 home, 3 dealt
	    baseDeck = new SolitaireDeckRef(curX, curY, 0, this);
	    baseDeck.setDeckDirections(0, 0, 0.2f, 0.1f);
	    baseDeck._deckEnabled = true;
	    baseDeck._dragEnabled = true;
	    baseDeck._acceptsCards = false;
	    baseDeck._autoHomeEnabled = true;
	    baseDeck.allowLeftHanded();
	    allDecks.add(baseDeck);
	    
	    // The stock pile is created disabled and is not added to allDecks.
	    openedBaseDeck = new SolitaireDeckRef(curX, curY, 1, this);
	    openedBaseDeck._deckEnabled = false;
	    openedBaseDeck._dragEnabled = false;
	    openedBaseDeck._acceptsCards = false;

	    curY = DECKS_GAP_Y;
	    // The homes start one step in from the right edge and run leftwards, and the columns below
	    // do the same. Both sets go into allDecks in reverse, so the list reads left to right.
	    curX = screenWidth - xStep;
	    for (int i = 0; i < homeDecks.length; i++) {
		    homeDecks[i] = new SolitaireDeckRef(curX, curY, 2, this);
		    homeDecks[i].setDeckDirections(0, 0, 0, 0);
		    homeDecks[i].setDeckAttribute(3);
		    homeDecks[i]._deckEnabled = true;
		    homeDecks[i]._dragEnabled = false;
		    homeDecks[i]._acceptsCards = true;
		    homeDecks[i]._autoHomeEnabled = false;
		    homeDecks[i].allowLeftHanded();
			curX -= xStep;
		}
	    for (int i = 0; i < homeDecks.length; i++) 
		    allDecks.add(homeDecks[homeDecks.length - 1 - i]);

	    curX = screenWidth - xStep;
	    curY = DECKS_GAP_Y * 2 + yStep;
	    for (int i = 0; i < DEALT_DECKS; i++) {
	    	dealtDecks[i] = new SolitaireDeckRef(curX, curY, 3, this);
		    dealtDecks[i].setDeckAttribute(2);
		    dealtDecks[i].setDeckDirections(0, 3, 0, 14);
		    dealtDecks[i]._deckEnabled = true;
		    dealtDecks[i]._dragEnabled = true;
		    dealtDecks[i]._acceptsCards = true;
		    dealtDecks[i]._autoHomeEnabled = false;
		    dealtDecks[i].allowLeftHanded();
			curX -= xStep;
		}
	    for (int i = 0; i < dealtDecks.length; i++) 
		    allDecks.add(dealtDecks[dealtDecks.length - 1 - i]);
	}

	@Override
	public boolean checkForNoMoves() 
	{	
		// Base deck is not empty
		if (baseDeck._cards.size() != 0)
			return false;
		
		// Reached only with baseDeck empty. The result is true when no non-empty column has a top
		// card that fits any home, and a nonzero moves count stops the outer loop after the first
		// fit.
		int moves = 0;
		for(int i = 0; i < DEALT_DECKS && moves == 0; i++)
			for(int j = 0; j < HOME_DECKS; j++)
				if (dealtDecks[i]._cards.size() != 0 && 
						homeDecks[j].isCardAcceptable(dealtDecks[i].getTopCard())) {
					moves++;
					break;
				}
		return (moves == 0);
	}
	
	@Override
	public int onGetDropIndex(SolitaireDeckRef dstDeck, SolitaireDeckRef srcDeck, int startPosition) 
	{
		int cardOffset;
		final int size = srcDeck._cards.size();
		try {
			// The scan runs down from the top, so the highest acceptable index wins. It returns -1
			// when nothing fits or the scan threw and was reported.
			for (cardOffset = size - 1; cardOffset >= startPosition; cardOffset--) 
				if (dstDeck.isCardAcceptable(srcDeck._cards.get(cardOffset))) 
					return cardOffset;
		} catch (Throwable ex) {
			collectReportWithDecks("onGetDropIndex Failed. " + 
					"startIndex: " +  startPosition +
					", src:" + srcDeck +
					", dst:" + dstDeck);
		}
		return -1;
	}

	@Override
	public void onCardDoubleClick(SolitaireCardRef card) 
	{
		for(int i = 0; i < HOME_DECKS; i++) {
			if (isCardAcceptable(homeDecks[i], card)) {
				moveCardToHome(homeDecks[i], card);
				autoHomeMove();
				break;
			}
		}
	}
	
	@Override
	public boolean loadUndo() 
	{
		// Deck selections are refreshed after every undo load, and the parent's result is passed
		// through unchanged.
		boolean retVar = super.loadUndo();
		wasteCardsAndUpdateDecksSelections();
		return retVar;
	}

	@Override
	protected boolean isGameFinished() 
	{
		return (CARDS_COUNT == 
			homeDecks[0]._cards.size() +
			homeDecks[1]._cards.size() +
			homeDecks[2]._cards.size() +
			homeDecks[3]._cards.size());
	}

	@Override
	public boolean isCardAcceptable(SolitaireDeckRef dstDeck, SolitaireCardRef cardRef)
	{
		SolitaireCardRef destCard = dstDeck.getTopCard();
		int cardValue = cardRef._value;
		int destCardValue = destCard != null ? destCard._value : -1;
		int cardSuit = cardRef._suit;
		int destCardSuit = destCard != null ? destCard._suit : cardSuit;

		// Only cards coming from baseDeck may go to a column, onto any column whatever it holds;
		// nothing moves between columns.
		if (dstDeck._deckType == 3 &&
				cardRef._deckRef._deckType == 0)
			return true;

		if (dstDeck._deckType == 2) {
			// For an empty home, destCardSuit equals cardSuit and destCardValue is -1, so only
			// value 0 passes. While baseDeck still holds cards, a filled home refuses everything.
			if (destCard == null && cardValue == 0)
				return true;
			else if (baseDeck._cards.size() == 0 && 
					cardSuit == destCardSuit && 
					destCardValue + 1 == cardValue)
				return true;
		}
		return false;
	}

	@Override
	public int tryCardToHome(SolitaireCardRef cardRef) 
	{
		for(int i = 0; i < HOME_DECKS; i++) {
			if (isCardAcceptable(homeDecks[i], cardRef)) {
				cardRef.setCardState(0);
				moveCardToHome(homeDecks[i], cardRef);
				return 1;
			}
		}
		return 0;
	}
}
