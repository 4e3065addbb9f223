/*
 * Sets up and plays a solitaire with seven face-up tableau piles, four foundation piles built up
 * by suit, and a stock that deals into a waste pile. onCreateDecks lays out the piles and
 * onDealCards fills the tableau. After that, every move is checked by isCardAcceptable, where
 * suitMap decides which suits may stack in the tableau. onGetBottomCard decides how much of a pile
 * a drag picks up, and tryCardToHome runs the automatic foundation moves. The shared pile arrays
 * (baseDeck, openedBaseDeck, homeDecks, dealtDecks) are filled once in onCreateDecks, and every
 * later method depends on them.
 */
package com.quameto.android.solitaires;

public class GladiatorGame extends CardGameActivity {
	public GladiatorGame() {
		// suitMap[dragged suit][top suit] is true when the dragged card may sit on that top card;
		// each suit pairs with itself and one other suit (0 with 3, 1 with 2).
		suitMap = new boolean[][] {
		{true, false, false, true},
		{false, true, true, false},
		{false, true, true, false},
		{true, false, false, true}
		};
		DEALT_DECKS = 7;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 4;
		CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
	}

	@Override
	public void onCreateDecks() {
		int offsetX;
		int offsetY;
		int x;
		int y;
		
		// Splits the width left over after seven cards into eight equal gaps, one at each edge and
		// one between each pair of columns.
		DECKS_GAP_X = (screenWidth - (DEALT_DECKS * cardWidth)) / (DEALT_DECKS + 1);
		DECKS_GAP_Y = (int)(5 * kY);
		offsetX = cardWidth + DECKS_GAP_X;
		offsetY = cardHeight + DECKS_GAP_Y;
		x = DECKS_GAP_X;
		y = DECKS_GAP_Y;
		// deck types: 0 base, 1 opened, 2 home, 3 dealt
		SolitaireDeckRef base = new SolitaireDeckRef(x, y, 0, this);
		base.setDeckAttribute(1);
		base.setDeckDirections(0.2f, 0.1f, 0, 0);
		base._deckEnabled = true;
		base._dragEnabled = true;
		base._acceptsCards = false;
		base._autoHomeEnabled = false;
		base.allowLeftHanded();
		baseDeck = base;
		allDecks.add(base);
		// opened
		x += offsetX + (DECKS_GAP_X / 2);
		SolitaireDeckRef opened = new SolitaireDeckRef(x, y, 1, this);
		opened.setDeckDirections(0.2f, 0.0f, 5, 0);
		opened._deckEnabled = true;
		opened._dragEnabled = true;
		opened._acceptsCards = false;
		opened.allowLeftHanded();
		openedBaseDeck = opened;
		allDecks.add(opened);
		
		// Foundations start in the seventh column and are placed right to left.
		x = DECKS_GAP_X + offsetX * (DEALT_DECKS - 1);
		
		SolitaireDeckRef deck;
		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		for(int i = 0; i < homeDecks.length; ++i) {
			deck = new SolitaireDeckRef(x, y, 2, this);
			deck.setDeckDirections(0, 0, 0, 0);
			deck.setDeckAttribute(2);
			deck._deckEnabled = true;
			deck._dragEnabled = true;
			deck._acceptsCards = true;
			deck._autoHomeEnabled = false;
			deck.allowLeftHanded();
			homeDecks[i] = deck;
			x -= offsetX;
		}
		// Added in reverse so allDecks holds the foundations in left-to-right screen order.
		for(int i = 0; i < homeDecks.length; ++i) {
			allDecks.add(homeDecks[homeDecks.length - 1 - i]);
		}		
		
		if(_isLeftHanded) {
			x = screenWidth - offsetX;
		} else {
			x = DECKS_GAP_X;
		}
		
		// Left-handed play mirrors the tableau: columns start at the right edge and step
		// leftwards.
		offsetX = _isLeftHanded ? -offsetX: offsetX;
		
		y = offsetY + DECKS_GAP_Y * 2;
		
		SolitaireDeckRef dealt;
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];
		for(int i = 0; i < DEALT_DECKS; ++i) {
			dealt = new SolitaireDeckRef(x, y, 3, this);
			dealt.setDeckAttribute(2);
			dealt.setDeckDirections(0, 3, 0, 14);
			dealt._deckEnabled = true;
			dealt._dragEnabled = true;
			dealt._acceptsCards = true;
			dealt._autoHomeEnabled = true;
			dealt.allowLeftHanded();
			allDecks.add(dealt);
			dealtDecks[i] = dealt;
			x += offsetX;
		}
	}

	@Override
	public void onDealCards() {
		SolitaireCardRef card;
		// deal cards
		for(int j = 0; j < DEALT_DECKS; ++j) {
			for(int i = 0; i < DEALT_DECKS - j; ++i) {
				int topIndex = baseDeck._cards.size() - 1;
				card = baseDeck._cards.get(topIndex);
				baseDeck.moveCard(card, dealtDecks[DEALT_DECKS - i - 1]);
				card.setFacedUp(true, false);
			}
		}
		
		wasteCardsAndUpdateDecksSelections();
	}

	@Override
	public void onCardDoubleClick(SolitaireCardRef card) {
		for(int i = 0; i < HOME_DECKS; ++i) {
			if(isCardAcceptable(homeDecks[i], card)) {
				moveCardToHome(homeDecks[i], card);
				autoHomeMove();
				return;
			}
		}
	}

	@Override
	public void onBaseClick(SolitaireDeckRef deck) {
		SolitaireCardRef card;
		int moveByCount = gameStates.getDealBy();
		for(int i = 0; i < moveByCount; ++i) {
			card = deck.getTopCard();
			if(card == null) {
				break;
			}
			deck.moveCard(card, openedBaseDeck);
			card.setFacedUp(true);
		}
		openedBaseDeck.lineUpCards();
		finaliseMove(moveByCount == 1);
	}

	@Override
	public void onEmptyBaseClick() {
		revertBase();
	}

	@Override
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef topCard) {
		if(topCard._deckRef._deckType != 3) {
			// only dealt decks can have non top card move
			return topCard;
		}
		SolitaireDeckRef parentDeck = topCard._deckRef;
		int count = parentDeck._cards.size();
		
		if(count == 1) {
			return topCard;
		}
		SolitaireCardRef acceptableTop = null;
		// By default topCard is acceptable
		acceptableTop = topCard;
		// Walks down from the top while each lower card has the same suit and a value one higher,
		// which finds the bottom of a same-suit descending run. For example, with 5, 4, 3 of one
		// suit on top, the walk stops at the 5.
		for(int i = count - 1; i >= 0; --i) {
			if(i == 0) {
				break;
			}
			SolitaireCardRef nextCard = parentDeck._cards.get(i - 1);
			if(acceptableTop._suit == nextCard._suit
					&& acceptableTop._value == nextCard._value - 1) {
				acceptableTop = nextCard;
			} else {
				break;
			}
		}
		int acceptableIndex = parentDeck._cards.indexOf(acceptableTop);
		if(acceptableIndex < 0) {
			// invalid index,
			// fail silently
			return null;
		}
		// From the run's bottom card upwards, returns the first card that some other enabled,
		// accepting pile would take, or the top card if none would. In the example, the 5 is
		// returned if it fits elsewhere, otherwise the 4 is checked, then the 3 (the top card).
		while(true) {
			SolitaireCardRef card = parentDeck._cards.get(acceptableIndex);
			if(count == ++acceptableIndex) {
				return card;
			}
			for(SolitaireDeckRef deck: _allDecks) {
				if(deck != parentDeck
						&& deck._acceptsCards
						&& deck._deckEnabled
						&& isCardAcceptable(deck, card)) {
					return card;
				}
			}
		}
	}

	@Override
	public int onGetDropIndex(SolitaireDeckRef destinationDeck, SolitaireDeckRef sourceDeck, int touchedCardIndex) {
		int dropIndex = -1;
		// Scans from the top card down to the touched one and keeps the highest card the
		// destination accepts; -1 means no drop. An exception is reported and ends the scan with
		// -1.
		for(int i = sourceDeck._cards.size() - 1; i >= touchedCardIndex; --i) {
			try {
				if(destinationDeck.isCardAcceptable(sourceDeck._cards.get(i))) {
					dropIndex = i;
					break;
				}
			} catch (Throwable t) {
				collectReportWithDecks(
						"onGetDropIndex Failed."
						+ " startIndex: " + touchedCardIndex
						+ ", src:" + sourceDeck
						+ ", dst:" + destinationDeck);
				break;
			}
		}
		
		return dropIndex;
	}
	
	@Override
	public void wasteCardsAndUpdateDecksSelections() {
		super.wasteCardsAndUpdateDecksSelections();
		
		refreshBaseDeckAttribute();
	}

	@Override
	public boolean isBaseRevertAllowed() {
		// A revert is allowed when scoring is off, outside normal mode, or while _rotationsCount
		// is below dealBy-1; with dealBy 3 that means while the count is 0 or 1.
		return !GameStates.normalState._isScoringOn 
		|| GameStates._rotationsCount < (gameStates.getDealBy() - 1) 
		|| !gameStates.isNormalMode();
	}
	
	@Override
	protected boolean isGameFinished() {
		int deckLength = homeDecks[0]._cards.size()
		+ homeDecks[1]._cards.size()
		+ homeDecks[2]._cards.size()
		+ homeDecks[3]._cards.size();
		
		// The game is won once the four foundations together hold every card.
		return deckLength == CARDS_COUNT;
	}
	
	@Override
	public boolean isCardAcceptable(SolitaireDeckRef destinationDeck, SolitaireCardRef draggedCard) {
		SolitaireCardRef topCard = destinationDeck.getTopCard();
		int toCardFace = draggedCard._value;
		int onTopFace = topCard != null ? topCard._value : -1;
		int toCardSuit = draggedCard._suit;
		int onTopSuit = topCard != null ? topCard._suit : toCardSuit;
		
		// Foundations take only the top card of its pile: value 0 on an empty foundation,
		// otherwise the same suit one value higher.
		if(destinationDeck._deckType == 2) {
			if(draggedCard == draggedCard._deckRef.getTopCard()) {
				if(topCard == null) {
					return toCardFace == 0;
				} else {
					if(toCardSuit == onTopSuit) {
						return onTopFace + 1 == toCardFace;
					}
				}
			}
		} else {
			if(topCard == null) {
				if(destinationDeck._deckType == 3) {
					// only a king goes onto an empty dealt deck
					return toCardFace == 12;
				} else {
					return false;
				}
			} else {
				// Tableau piles need a face-up top card exactly one value higher and a suit pair
				// allowed by suitMap.
				if(onTopFace == toCardFace + 1) {
					if(topCard._isFacedUp) {
						// suitMap tells which suits may be stacked on each other
						return suitMap[toCardSuit][onTopSuit];
					} else {
						return false;
					}
				}
			}
		}
		return false;
	}

	@Override
	public int tryCardToHome(SolitaireCardRef draggedCard) {
		for(int i = 0; i < HOME_DECKS; ++i) {
			if(isCardAcceptable(homeDecks[i], draggedCard)) {
				int currentValue = draggedCard._value;
				// Cards above value 1 go home only if another foundation's top card has a suit
				// paired with this one in suitMap and a value of at least one less. For example, a
				// 4 of suit 0 needs a foundation showing suit 0 or 3 at 3 or more. Otherwise the
				// next foundation is tried.
				if(currentValue > 1) {
					SolitaireCardRef topCard;
					int suitedNumbers = 0;
					int suit = draggedCard._suit;
					for(int k = 0; k < HOME_DECKS; ++k) {
						// The suitedNumbers test ends the search after the first match.
						if(k == i || suitedNumbers >= 1) {
							continue;
						}
						topCard = homeDecks[k].getTopCard();
						if(topCard != null
								&& suitMap[suit][topCard._suit]) {
							if(currentValue - 1 <= topCard._value) {
								++suitedNumbers;
							}
						}
					}
					if(suitedNumbers < 1) {
						continue;
					}
				}
				draggedCard.setCardState(0);
				moveCardToHome(homeDecks[i], draggedCard);
				// Returns 1 when a card was moved and 0 when no foundation took it.
				return 1;
			}
		}
		return 0;
	}
}
