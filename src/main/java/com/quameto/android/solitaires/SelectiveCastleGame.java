/*
 * Runs a patience in which all 52 cards are dealt into eight tableau columns and built onto four
 * home piles that wrap from value 12 back to 0. The first card sent home fixes the base value of
 * every home pile. isCardAcceptable reads that base from the rang field, which
 * wasteCardsAndUpdateDecksSelections recomputes from the home piles and loadUndo refreshes after
 * an undo. The drop-index search and double-click both rely on isCardAcceptable for the move
 * rules.
 */
package com.quameto.android.solitaires;

public class SelectiveCastleGame extends CardGameActivity {
	
	
	public SelectiveCastleGame() {
		DEALT_DECKS = 8;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 4;
		CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
		_isBackPresent = false;
	}
	
	/**
	 * Base value for empty home piles; 15 means no base is fixed yet and any value may start a
	 * pile.
	 */
	private int rang = 15;
	
	@Override
	public void onCreateDecks() {
		// Eight card widths plus nine equal gaps span the screen width.
		int _dx = (screenWidth - cardWidth * 8) / 9;
		int _dy = (int) (kY * 5.0F);

		DECKS_GAP_X = _dx;
		DECKS_GAP_Y = _dy;

		int extendX = cardWidth + _dx;
		int extendY = cardHeight + _dy;

		// The base deck and the first home pile share the third column of the top row; the home
		// piles then fill columns 2 to 5 (zero-based).
		int tempX = DECKS_GAP_X + 2*extendX;
		int tempY = _dy;

		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

		baseDeck = new SolitaireDeckRef(tempX, tempY, 0, this);
		baseDeck.setDeckDirections(.2f, .1f, 0f, 0f);
		baseDeck._deckEnabled = false;
		baseDeck._dragEnabled = false;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;
		
		openedBaseDeck = new SolitaireDeckRef(tempX, tempY, 1, this);
		openedBaseDeck._deckEnabled = false;
		openedBaseDeck._dragEnabled = false;
		openedBaseDeck._acceptsCards = false;

		for (int i = 0; i < homeDecks.length; i++) {
			SolitaireDeckRef deck = new SolitaireDeckRef(tempX, tempY, 2, this);
			deck.setDeckDirections(0f, 0f, 0f, 0f);
			
			deck.setDeckAttribute(1);
			deck._deckEnabled = true;
			deck._dragEnabled = false;
			deck._acceptsCards = true;
			deck._autoHomeEnabled = false;
			
			allDecks.add(deck);
			homeDecks[i] = deck;
			tempX += extendX;
		}
		

		tempX = _dx;
		// Two gaps separate the tableau row from the bottom of the top row.
		tempY = 2*_dy + extendY;
		for (int i = 0; i < DEALT_DECKS; i++) {
			SolitaireDeckRef deck = new SolitaireDeckRef(tempX, tempY, 3, this);
			deck.setDeckAttribute(2);
			
			deck.setDeckDirections(0f, 3f, 0f, 14f);
			deck._deckEnabled = true;
			deck._dragEnabled = true;
			deck._acceptsCards = true;
			deck._autoHomeEnabled = true;
			allDecks.add(deck);
			dealtDecks[i] = deck;
			tempX += extendX;
		}
	}

	@Override
	public void onDealCards() {
		// Round-robin deal over seven passes. The 52 cards give six full passes of 8 and a seventh
		// that reaches only decks 0 to 3, so those hold 7 cards and decks 4 to 7 hold 6. Once the
		// base deck is empty, each pass stops at once.
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < DEALT_DECKS; j++) {
				SolitaireCardRef card = baseDeck.getTopCard();
				
				if (card == null)
					break;

				baseDeck.moveCard(card, dealtDecks[j]);
			}
		}
	}
	
	@Override
	public void onBaseClick(SolitaireDeckRef deckRef) {
		SolitaireCardRef cardRef = deckRef.getTopCard();

		// Moves the clicked deck's top card, face up, onto the opened pile and restacks that pile.
		deckRef.moveCard(cardRef, openedBaseDeck);
		cardRef.setFacedUp(true);
		openedBaseDeck.lineUpCards();

		finaliseMove(false);
	}
	
	@Override
	public int onGetDropIndex(SolitaireDeckRef dstDeck, SolitaireDeckRef srcDeck, int startIndex) {
		
		int deckSize = srcDeck._cards.size();
		SolitaireCardRef cardRef;

		try {
			for (int i = deckSize - 1; i >= startIndex; i--) {
				cardRef = srcDeck._cards.get(i);
				if (dstDeck.isCardAcceptable(cardRef))
					return i;
			}
		} catch (Throwable err) {
			collectReportWithDecks("onGetDropIndex Failed. " + "startIndex: " + startIndex + ", src:" + srcDeck + ", dst:" + dstDeck);
		}

		return -1;
	}
	
	@Override
	public void onCardDoubleClick(SolitaireCardRef card) {
		
		// Only home piles are tried; a card that no home pile accepts stays put.
		for (int i = 0; i < HOME_DECKS; i++) {
			if (isCardAcceptable(homeDecks[i], card)) {
				moveCardToHome(homeDecks[i], card);
				autoHomeMove();
				break;
			}
		}
	}

	@Override
	public boolean loadUndo() {
		// Undo can change what sits on the home piles, so rang and the pile attributes are
		// recomputed after restoring.
		boolean isLoaded = super.loadUndo();
		
		wasteCardsAndUpdateDecksSelections();
		
		return isLoaded;
	}
	
	@Override
	public void wasteCardsAndUpdateDecksSelections() {
		
		super.wasteCardsAndUpdateDecksSelections();
		
		int homeCardsCount = homeDecks[0]._cards.size() + homeDecks[1]._cards.size() + homeDecks[2]._cards.size() + homeDecks[3]._cards.size();
		
		// The bottom card of the first non-empty home pile sets rang, and every home pile gets
		// attribute rang + 3; for example, a base value of 7 gives attribute 10.
		if(homeCardsCount > 0)
		{
			for(int i = 0; i < HOME_DECKS; i++)
				if(homeDecks[i]._cards.size() != 0)
				{
					rang = homeDecks[i]._cards.get(0)._value;
					
					for(int j = 0; j < HOME_DECKS; j++)
						homeDecks[j].setDeckAttribute(rang + 3);
					
					break;
				}
		}
		
		// With all home piles empty, they get attribute 17 and rang returns to 15, so any value
		// can start a pile again.
		if(homeCardsCount == 0)
		{
			for(int i = 0; i < HOME_DECKS; i++)
			{
				homeDecks[i].setDeckAttribute(17);
				rang = 15;
			}
		}
	}
	
	@Override
	protected boolean isGameFinished() {
		return (CARDS_COUNT ==  homeDecks[0]._cards.size() + homeDecks[1]._cards.size() + homeDecks[2]._cards.size() + homeDecks[3]._cards.size());
	}
	
	@Override
	public boolean isCardAcceptable(SolitaireDeckRef deck, SolitaireCardRef cardRef) {
		SolitaireCardRef topCard = deck.getTopCard();

		int cardValue = cardRef._value;
		int topValue = (topCard != null) ? topCard._value : -1;

		int cardRefSuit = cardRef._suit;
		int topSuit = (topCard != null) ? topCard._suit : cardRefSuit;

		int deckType = deck._deckType;

		if (deckType == 2) {
			// A home pile holding 13 cards is full.
			if(deck._cards.size() > 12) return false;

			// The suit must match; on an empty pile topSuit equals the card's suit, so this check
			// passes. A non-empty pile rises by one and wraps from 12 to 0, so a pile based at 7
			// runs 7 to 12 and then 0 to 6.
			if (cardRefSuit != topSuit) return false;
			else if (topCard != null && topValue + 1 == cardValue) return true;

			else if (topValue == 12 && cardValue == 0) return true;

			else if (topCard == null) {
				// An empty home pile takes only the base value, or any value while rang is 15.
				if(cardValue == rang || rang == 15) return true;
			}
		}
		else if(deckType == 3) { 
			// Tableau columns take a card one lower in any suit, and any card when empty. They
			// also accept 12 onto 0 and 0 onto 12.
			if (topValue == cardValue + 1) return true;
			else if (topCard == null) return true;
			else if (topValue == 0 && cardValue == 12) return true;
			else if (topValue == 12 && cardValue == 0) return true;
		}

		// Other deck types, and every home check that fails, refuse the card.
		return false;
	}
}
