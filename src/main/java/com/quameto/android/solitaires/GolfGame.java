/*
 * Sets up and plays a Golf-style solitaire: seven face-up tableau piles of five cards, one
 * foundation, and a stock that turns straight onto the foundation. A tableau card may go home when
 * its value is one above or one below the foundation's top card. A timed game also lets the values
 * wrap between 0 and 12. Successful drops, double-clicks and stock clicks each score 10.
 * checkForNoMoves and autoHomeMove act only once the stock or the tableau is empty.
 */
package com.quameto.android.solitaires;

public class GolfGame extends CardGameActivity {
	public GolfGame() {
		DEALT_DECKS = 7;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 1;
		CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
		_isClickAutoDrop = true;
		twistAnimationOnClick = true;
	}

	@Override
	public void onCreateDecks() {
		int offsetX;
		int offsetY;
		int x;
		int y;
		
		DECKS_GAP_X = (screenWidth - (DEALT_DECKS * cardWidth)) / (DEALT_DECKS + 1);
		DECKS_GAP_Y = (int)(5 * kY);
		offsetX = cardWidth + DECKS_GAP_X;
		offsetY = cardHeight + DECKS_GAP_Y;
		x = DECKS_GAP_X;
		y = DECKS_GAP_Y;
		// deck types: 0 base, 1 opened, 2 home, 3 dealt
		SolitaireDeckRef base = new SolitaireDeckRef(x, y, 0, this);
		base.setDeckDirections(0.2f, 0.1f, 0, 0);
		base.setDeckAttribute(16);
		base._deckEnabled = true;
		base._dragEnabled = true;
		base._acceptsCards = false;
		base._autoHomeEnabled = false;
		base.allowLeftHanded();
		baseDeck = base;
		allDecks.add(base);
		// opened deck is not used in this game and is not added to allDecks
		SolitaireDeckRef opened = new SolitaireDeckRef(x, y, 1, this);
		opened._deckEnabled = false;
		opened._dragEnabled = false;
		opened._acceptsCards = false;
		opened._autoHomeEnabled = false;
		openedBaseDeck = opened;
		
		SolitaireDeckRef deck;
		// The single foundation sits one column to the right of the stock.
		deck = new SolitaireDeckRef(x + offsetX, y, 2, this);
		deck.setDeckDirections(0.0f, 0.0f, 0.1f, 0.1f);
		deck.setDeckAttribute(2);
		deck._deckEnabled = true;
		deck._dragEnabled = false;
		deck._acceptsCards = true;
		deck._autoHomeEnabled = false;
		deck.allowLeftHanded();
		allDecks.add(deck);
		homeDecks = new SolitaireDeckRef[] {deck};
		
		y = offsetY + DECKS_GAP_Y * 2;
		
		SolitaireDeckRef dealt;
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];
		// Tableau columns always run left to right; they get no left-handed mirroring or
		// allowLeftHanded call.
		for(int i = 0; i < DEALT_DECKS; ++i) {
			dealt = new SolitaireDeckRef(x, y, 3, this);
			dealt.setDeckAttribute(2);
			dealt.setDeckDirections(0, 3, 0, 14);
			dealt._deckEnabled = true;
			dealt._dragEnabled = true;
			dealt._acceptsCards = true;
			dealt._autoHomeEnabled = true;
			allDecks.add(dealt);
			dealtDecks[i] = dealt;
			x += offsetX;
		}
	}

	@Override
	public void onDealCards() {		
		SolitaireCardRef card;
		// deal cards
		for(int j = 0; j < 5; ++j) {
			for(int i = 0; i < DEALT_DECKS; ++i) {
				card = baseDeck.getTopCard();
				baseDeck.moveCard(card, dealtDecks[i]);
				card.setFacedUp(true, false);
			}
		}
		
		// move first card to home deck by default
		card = baseDeck.getTopCard();
		baseDeck.moveCard(card, homeDecks[0]);
		card.setFacedUp(true, false);
		
		wasteCardsAndUpdateDecksSelections();
	}

	@Override
	public int onGetDropIndex(SolitaireDeckRef destinationDeck, SolitaireDeckRef sourceDeck, int touchedCardIndex) {
		int dropIndex = -1;
		// Only the source's top card is tested, so a drag never moves more than one card. A
		// failure, such as an empty source pile, is reported and gives -1.
		int i = sourceDeck._cards.size() - 1;
		try {
			if(destinationDeck.isCardAcceptable(sourceDeck._cards.get(i))) {
				dropIndex = i;				
			}
		} catch (Throwable t) {
			collectReportWithDecks(
					"onGetDropIndex Failed."
					+ " startIndex: " + touchedCardIndex
					+ ", src:" + sourceDeck
					+ ", dst:" + destinationDeck);
		}
		
		return dropIndex;
	}
	
	@Override
	public boolean dropCards(SolitaireCardRef draggedCard) {
		boolean result = super.dropCards(draggedCard);
		if(result) {
			addScores(10);
		}
		// Runs after every drop, successful or not.
		checkForFinishSilently(false);
		return result;
	}
	
	@Override
	public boolean loadUndo() {
		boolean result = super.loadUndo();
		// Refreshes pile selections after an undo restores the cards.
		wasteCardsAndUpdateDecksSelections();
		return result;
	}
	
	@Override
	protected boolean isGameFinished() {
		return homeDecks[0]._cards.size() == CARDS_COUNT;
	}
	
	@Override
	public boolean checkForNoMoves() {
		// No stalemate is reported while the stock still has cards, since a stock click is always
		// a legal move.
		if(baseDeck._cards.size() != 0) {
			return false;
		}
		boolean noMoveLeft = true;
		for(int i = 0; i < DEALT_DECKS; ++i) {
			if(dealtDecks[i]._dragEnabled && dealtDecks[i].getTopCard() != null) {
				if(homeDecks[0].isCardAcceptable(dealtDecks[i].getTopCard())) {
					noMoveLeft = false;
					break;
				}
			}
		}
		return noMoveLeft;
	}
	
	@Override
	public boolean isCardAcceptable(SolitaireDeckRef destinationDeck, SolitaireCardRef draggedCard) {
		if(draggedCard == null) {
			return false;
		}
		SolitaireCardRef topCard = destinationDeck.getTopCard();
		int toCardFace = draggedCard._value;
		int onTopFace = topCard != null ? topCard._value : -1;
		
		if(destinationDeck._deckType == 3) {
			return false;
		}
		// Any card coming from the stock is accepted whatever the foundation shows.
		if(draggedCard._deckRef._deckType == 0) {
			return true;
		}

		// Adjacent values in either direction match; for example, a top of 7 accepts 6 or 8.
		if(onTopFace == toCardFace + 1 || onTopFace == toCardFace - 1) {
			return true;
		}
		
		GameStates.NormalState normalState = GameStates.normalState;
		
		// timed game wraps around between king (12) and ace (0)
		if(normalState._maxTime != 0 && normalState._isTimedGame
				&& (onTopFace == 12 && toCardFace == 0 
				|| onTopFace == 0 && toCardFace == 12)) {
			return true;
		}
		// Otherwise a card is accepted only when the destination is empty.
		return topCard == null; 		
	}

	@Override
	public void onCardDoubleClick(SolitaireCardRef draggedCard) {
		if(draggedCard ==  null) {
			return;
		}
		SolitaireDeckRef fromDeck = draggedCard._deckRef;
		// Only a drag-enabled tableau card that fits goes home; anything else is handled as a
		// plain click.
		if(fromDeck._deckType == 3
					&& isCardAcceptable(homeDecks[0], draggedCard)
					&& fromDeck._dragEnabled) {
			fromDeck.moveCard(draggedCard, homeDecks[0]);
			homeDecks[0].lineUpCards();
			finaliseMove(10, true);
			super.onCardDoubleClick(draggedCard);
			return;
		}
		onCardClick(draggedCard);
	}

	@Override
	public void onBaseClick(SolitaireDeckRef deck) {
		SolitaireCardRef card = deck.getTopCard();
		if(card == null) {
			return;
		}
		// Takes one card per click whatever the deal-by setting.
		deck.moveCard(card, homeDecks[0]);
		card.setFacedUp(true);
		homeDecks[0].lineUpCards();
		finaliseMove(10, false);
	}

	@Override
	int tryCardToHome(SolitaireCardRef draggedCard) {
		// Moves the card to the foundation without checking whether it is acceptable, and always
		// reports 1.
		draggedCard.setCardState(0);
		moveCardToHome(homeDecks[0], draggedCard);
		return 1;
	}
	
	@Override
	public void autoHomeMove(boolean deferred) {
		// Auto-moves run only after all seven tableau piles are empty.
		if(dealtDecks[0]._cards.size() != 0
				|| dealtDecks[1]._cards.size() != 0
						|| dealtDecks[2]._cards.size() != 0
								|| dealtDecks[3]._cards.size() != 0
										|| dealtDecks[4]._cards.size() != 0
												|| dealtDecks[5]._cards.size() != 0
														|| dealtDecks[6]._cards.size() != 0) {
			return;
		}
		
		_autoMoveInProgress = true;
		
		// A deferred call while animation is possible leaves _autoMoveInProgress set and returns.
		if(deferred && _canAnimate) {
			return;
		}
		
		SolitaireCardRef topCard;
		// Uses the top card of _allDecks[0]. It is turned face up first, and if that starts an
		// animation the method returns.
		topCard = _allDecks[0].getTopCard();
		if(topCard != null) {
			if(!topCard._isFacedUp) {
				faceUpCard(topCard);
				if(_canAnimate) {
					return;
				}
			}
			if(tryCardToHome(topCard) > 0) {
				return;
			}
		}
		
		// Because tryCardToHome always returns 1, this is reached only when that pile has no
		// cards.
		_autoMoveInProgress = false;
	}

	@Override
	public String getGameNameForStat() {
		// Timed games with a nonzero time limit are counted under a separate statistics key.
		if(GameStates.normalState._maxTime != 0 
				&& GameStates.normalState._isTimedGame) {
			return "golf.turbo";
		} else {
			return "golf.classic";
		}
	}
}
