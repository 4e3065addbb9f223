/*
 * Plays a pyramid game on 28 slots in seven rows, with a stock and one foundation pile that starts
 * with one card from the stock. A card goes to the foundation when its value is one above or below
 * the foundation's top card, with value 12 and value 0 counting as neighbours; stock cards are
 * always accepted. After the deal and after each undo, wasteCardsAndUpdateDecksSelections
 * recomputes which slots may be dragged, from whether the two slots under each one are empty. The
 * game is won once the foundation holds all CARDS_COUNT cards.
 */
package com.quameto.android.solitaires;

public class PyramidGolfGame extends CardGameActivity {

	public PyramidGolfGame() {
		super();
		DEALT_DECKS = 28;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 1;
		CARDS_COUNT = HOME_DECKS * SUITS_COUNT * VALUES_COUNT;
		
		_isClickAutoDrop = true;
		twistAnimationOnClick = true;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCreateDecks() {
		// The gap spreads the space left by seven cards over eight gaps, capped at a third of a
		// card width.
		DECKS_GAP_X = (screenWidth - cardWidth * 7) / 8;
		if(DECKS_GAP_X > cardWidth / 3) {
			DECKS_GAP_X = cardWidth / 3;
		}
		// The vertical step shares the height left after one card and a kY*60 margin among seven
		// rows, capped at half a card height.
		DECKS_GAP_Y = Math.min((int)(
				(screenHeight - kY * 60.0F - cardHeight)
						/ 7.), 	cardHeight / 2);

		int gapsAdjusted_x = cardWidth + DECKS_GAP_X;
		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];
		baseDeck = new SolitaireDeckRef(DECKS_GAP_X, 1, 0, this);
		baseDeck.setDeckDirections(0.1f, 0.1f, 0, 0);
		baseDeck.setDeckAttribute(16);
		baseDeck._deckEnabled = true;
		baseDeck._dragEnabled = true;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;
		baseDeck.allowLeftHanded();
		allDecks.add(baseDeck);

		openedBaseDeck = new SolitaireDeckRef(DECKS_GAP_X, 1, 1, this);
		openedBaseDeck._deckEnabled = false;
		openedBaseDeck._dragEnabled = false;
		openedBaseDeck._acceptsCards = false;
		openedBaseDeck._autoHomeEnabled = false;

		SolitaireDeckRef deckRef = new SolitaireDeckRef(DECKS_GAP_X + gapsAdjusted_x, 1, 2, this);
		deckRef.setDeckDirections(0, 0, 0.1f, 0.1f);
		deckRef.setDeckAttribute(2);
		deckRef._deckEnabled = true;
		deckRef._dragEnabled = false;
		deckRef._acceptsCards = true;
		deckRef._autoHomeEnabled = false;
		deckRef.allowLeftHanded();
		allDecks.add(deckRef);
		homeDecks[0] = deckRef;

		for (int row = 1; row <= 7; row++) {
			// For rows 1 to 7, col < 7 && col != row lets col run from 0 to row-1, so row r holds
			// r slots.
			for (int col = 0; col < 7 && col != row; col++) {
				// Each row is centred: it shifts left by half a slot per row. For row 1, col 0 the
				// card's left edge is at screenWidth/2 - cardWidth/2, about the centre of the
				// screen.
				int x = (screenWidth / 2 + DECKS_GAP_X / 2)
						- (cardWidth + DECKS_GAP_X) / 2 * row
						+ (cardWidth + DECKS_GAP_X) * col;
				int y = DECKS_GAP_Y * row + DECKS_GAP_Y / 3;
				// Slots are numbered row by row: row 1 is index 0, row 2 is 1 and 2, and row 7 is
				// 21 to 27.
				int idxInArray = (row - 1) * (row) / 2 + col;
				SolitaireDeckRef deck = new SolitaireDeckRef(x, y, 3, this);
				deck.setDeckDirections(0, 3, 0, 14);
				deck._deckEnabled = true;
				deck._dragEnabled = true;
				deck._acceptsCards = false;
				deck._autoHomeEnabled = false;
				allDecks.add(deck);
				dealtDecks[idxInArray] = deck;
			}
		}
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onDealCards() {
		// Deals 28 face-up cards into slots 0 to 27 in order, so the stock must hold at least 29
		// cards for the foundation card below.
		for (int i = 0; i < DEALT_DECKS; i++) {
			SolitaireCardRef card = baseDeck.getTopCard();
			card.setFacedUp(true, false);
			baseDeck.moveCard(card, dealtDecks[i]);
			// Indexes 21 to 27 are the bottom row, which nothing covers.
			if (i > 20) {
				dealtDecks[i]._dragEnabled = true;
			}
		}

		// open base card
		SolitaireCardRef dealtCard = baseDeck.getTopCard();
		baseDeck.moveCard(dealtCard, homeDecks[0]);
		dealtCard.setFacedUp(true, false);
	
	wasteCardsAndUpdateDecksSelections();
    }
	
	@Override
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef card) {
		// Non-pyramid cards are picked up on their own.
		SolitaireDeckRef deckRef = card._deckRef;
		if(deckRef._deckType != 3) {
			return card;
		}
		
		int lastCardIdx = deckRef._cards.size() - 1;
		int startIndex = -1;
		int idx = lastCardIdx;
		// Walks down from the top card to find where the face-up run begins. If the top card is
		// face down there is nothing to pick up, so null is returned.
		while(idx >= 0) {
			if(deckRef._cards.get(idx)._isFacedUp) {
				startIndex = idx;
				idx--;
				continue;
			}
			break;
		}
		
		if(startIndex < 0) {
			return null;
		}

		SolitaireCardRef bottomCard = null;
		
		// Returns the first card in the run, other than the top one, that another enabled
		// accepting deck would take; otherwise the top card.
		for(idx = startIndex; idx <= lastCardIdx; idx++) {
			bottomCard = deckRef._cards.get(idx);

			if(lastCardIdx != idx) {
				// stop at the first card another deck can accept
				for (SolitaireDeckRef movableDeckRef : _allDecks) {
					if (movableDeckRef != deckRef
							&& movableDeckRef._acceptsCards
							&& movableDeckRef._deckEnabled
							&& isCardAcceptable(movableDeckRef, bottomCard)) {
						return bottomCard;
					}
				}
				
				continue;
			}			
			break;
		}
		
		return bottomCard;
	}
	
	@Override
	public int onGetDropIndex(SolitaireDeckRef deckTo, SolitaireDeckRef deckFrom, int indexFrom) {
		int cardsInSrcDeck = deckFrom._cards.size();
		try {
			// Returns the lowest index from indexFrom up whose card the target accepts. It returns
			// -1 if there is none or if the scan throws, and the failure is reported.
			for (int i = indexFrom; i < cardsInSrcDeck; i++) {
				if (deckTo.isCardAcceptable(deckFrom._cards.get(i))) {
					return i;
				}
			}
		} catch (Throwable e) {
			collectReportWithDecks("onGetDropIndex Failed. startIndex: " + indexFrom + ", src:" + deckFrom + ", dst:" + deckTo);
		}
		return -1;
	}

	@Override
	public boolean dropCards(SolitaireCardRef dropCard) {
		boolean res = super.dropCards(dropCard);
		// Runs after every drop, so a game finished by a drag is detected without a separate call.
		checkForFinishSilently(false);
		return res;
	}

	@Override
	public boolean loadUndo() {
		boolean res = super.loadUndo();
		// Undo can bring back covering cards, so drag permissions are rebuilt from the restored
		// state.
		wasteCardsAndUpdateDecksSelections();
		return res;
	}
	
	@Override
	public void wasteCardsAndUpdateDecksSelections() {
		// a pyramid card can be dragged only when both cards covering it are gone
		for (int row = 1; row <= 6; row++) {
			// Slot idx in row r is covered by idx+r and idx+r+1. For example, slot 2 (row 2, col
			// 1) is covered by 4 and 5. Row 7 is left as set during the deal.
			for (int col = 0; col < 6 && col != row; col++) {
				int idxInArray = (row - 1) * (row) / 2 + col;
				dealtDecks[idxInArray]._dragEnabled
						= dealtDecks[idxInArray + row]._cards.size() == 0
							&& dealtDecks[idxInArray + row + 1]._cards.size() == 0;
			}
		}

		super.wasteCardsAndUpdateDecksSelections();
	}
    
	@Override
	protected boolean isGameFinished() {
		return (homeDecks[0]._cards.size() == CARDS_COUNT);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean checkForNoMoves() {
		// While the stock still has cards a move is always possible, so only the state with an
		// empty stock is checked.
		if(baseDeck._cards.size() != 0) {
			return false;
		}
		
		boolean thereAreMoves = false;
		SolitaireCardRef homeCard = homeDecks[0].getTopCard();
		// Looks for any draggable, non-empty slot whose own acceptance check passes against the
		// foundation's top card.
		for (int i = 0; i < DEALT_DECKS; i++) {
			if(!dealtDecks[i]._dragEnabled
					|| dealtDecks[i].getTopCard() == null) {
				continue;
			}
			
			if (dealtDecks[i].isCardAcceptable(homeCard)) {
				thereAreMoves = true;
				break;
			}
		}
		
		return !thereAreMoves;
	}
	
	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean isCardAcceptable(SolitaireDeckRef deckRef, SolitaireCardRef card) {
		SolitaireCardRef topCard = deckRef.getTopCard();
		
		int cardValue = card._value;
		int topCardValue= topCard != null ? topCard._value : -1;
		
		int srcType = card._deckRef._deckType;
		// A card turned from the stock (deck type 0) goes to the foundation whatever its value.
		if(srcType == 0) {
			return true;
		}
		
		boolean acceptable = topCardValue == cardValue + 1
							|| topCardValue == cardValue - 1;
		if(acceptable) {
			return acceptable;
		}
		
		// Wraps the sequence so that 12 and 0 are neighbours, e.g. a foundation showing 12 accepts
		// a 0.
		acceptable = topCardValue == 12 && cardValue == 0
							|| topCardValue == 0 && cardValue == 12;
		if(acceptable) {
			return acceptable;
		}

		// An empty target accepts any card.
		return topCard == null;
	}
	
	@Override
	public void onCardDoubleClick(SolitaireCardRef card) {
		if(card == null) {
			return;
		}
		SolitaireDeckRef deckRef = card._deckRef;

		// Only an uncovered pyramid card that fits the foundation is moved; any other double click
		// falls back to the single-click handling.
		if(deckRef._deckType == 3
				&& isCardAcceptable(homeDecks[0], card)
				&& deckRef._dragEnabled) {

			deckRef.moveCard(card, homeDecks[0]);
			homeDecks[0].lineUpCards();
			finaliseMove(10, true);
			super.onCardDoubleClick(card);
			return;
		}
		
		onCardClick(card);
	}
	
	@Override
	public void onBaseClick(SolitaireDeckRef sourceDeck) {
		SolitaireCardRef card = sourceDeck.getTopCard();
		if (card == null) return;

		sourceDeck.moveCard(card, homeDecks[0]);
		card.setFacedUp(true);
		homeDecks[0].lineUpCards();
		finaliseMove(false);
	}
	
	@Override
	int tryCardToHome(SolitaireCardRef card) {
		// No acceptance test is made here: the card is always sent to the foundation and counted
		// as one move.
		card.setCardState(0);
		moveCardToHome(homeDecks[0], card);
		return 1;
	}

	@Override
	public void autoHomeMove(boolean deferred) {
		// Auto-moving starts only when the apex slot is empty; under the drag rule that requires
		// every row below it to be cleared first.
		if (dealtDecks[0]._cards.size() != 0) { // check that we have empty 0 deck
			return;
		}

		_autoMoveInProgress = true;
		// With a deferred call and animation available, the flag is set and the work is left for a
		// later call.
		if (deferred && _canAnimate) {
			return;
		} else {
			SolitaireCardRef topCard = _allDecks[0].getTopCard();
			if (topCard != null) {
				// A face-down card is turned first; when animating, the move waits for a later
				// call.
				if(!topCard._isFacedUp) {
					faceUpCard(topCard);
					if (_canAnimate) {
						return;
					}
				}
				if (tryCardToHome(topCard) > 0) {
					return;
				}
			}
		}
		// The flag is cleared only when no card was sent home.
		_autoMoveInProgress = false;
	}
}
