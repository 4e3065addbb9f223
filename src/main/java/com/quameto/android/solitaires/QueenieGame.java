/*
 * Plays a game with seven face-up tableau piles, a stock dealt seven cards at a time, and four
 * foundations built up by suit from ace. Tableau piles build down by one, on a face-up card whose
 * suit suitMap allows, and an empty pile takes only a king (value 12). Dragging picks the lowest
 * card in a pile that some other deck accepts. Automatic moves to the foundations hold a card back
 * until two foundations of allowed suits have reached its value minus one.
 */
package com.quameto.android.solitaires;

public class QueenieGame extends CardGameActivity {

	public QueenieGame() {
		super();
		// suitMap[cardSuit][topSuit] tells whether a card may sit on a top card of that suit. Suit
		// 0 goes on 1 or 2, suit 1 on 0 or 3, suit 2 on 0 or 3, and suit 3 on 1 or 2.
		suitMap = new boolean[][]{
				{ false, true,  true,  false }, 
				{ true,  false, false, true  }, 
				{ true,  false, false, true  }, 
				{ false, true,  true,  false } 
		};
		DEALT_DECKS = 7;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 4;
		CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
	}
	
	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCreateDecks() {
		DECKS_GAP_X = (screenWidth - (cardWidth * 7)) / 8;
		DECKS_GAP_Y = (int) (kY * 5.0F);

		int gapsAdjusted_x = cardWidth + DECKS_GAP_X;
		int gapsAdjusted_y = cardHeight + DECKS_GAP_Y;
		// X position of the rightmost column, used as the starting point for left-handed layouts.
		int rightLeft = screenWidth - gapsAdjusted_x;
		
		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];
		
		baseDeck = new SolitaireDeckRef(DECKS_GAP_X, DECKS_GAP_Y, 0, this);
		baseDeck.setDeckDirections(0.2F, 0.1F, 0, 0);
		baseDeck._deckEnabled = true;
		baseDeck._dragEnabled = true;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;
		baseDeck.allowLeftHanded();
		allDecks.add(baseDeck);

		openedBaseDeck = new SolitaireDeckRef(DECKS_GAP_X, DECKS_GAP_Y, 1, this);
		openedBaseDeck.setDeckDirections(0, 0, 0.2F, 0.1F);
		openedBaseDeck._deckEnabled = false;
		openedBaseDeck._dragEnabled = false;
		openedBaseDeck._acceptsCards = false;
		openedBaseDeck.allowLeftHanded();
		allDecks.add(openedBaseDeck);

		int homeX = DECKS_GAP_X + (gapsAdjusted_x * 6);
		
		// homeDecks[0] sits at column 6 and each next foundation one column further left.
		for (int i = 0; i < homeDecks.length; i++) {
			SolitaireDeckRef deckRef = new SolitaireDeckRef(homeX, DECKS_GAP_Y, 2, this);
			deckRef.setDeckDirections(0, 0, 0, 0);
			deckRef.setDeckAttribute(2);
			deckRef._deckEnabled = true;
			deckRef._dragEnabled = true;
			deckRef._acceptsCards = true;
			deckRef._autoHomeEnabled = false;
			deckRef.allowLeftHanded();
			homeDecks[i] = deckRef;
			homeX -= gapsAdjusted_x;
		}
		
		// Foundations are added to allDecks in reverse, so they are listed left to right.
		for (int i = 0; i < homeDecks.length; i++) {
			allDecks.add(homeDecks[homeDecks.length - 1 - i]);
		}

		// Left-handed play mirrors the tableau, starting at the right edge and stepping left.
		int dealtCardsXOffset = _isLeftHanded ? rightLeft : DECKS_GAP_X;
		int horizontalStep = _isLeftHanded ? -1 : 1;
		int dealtCardY = DECKS_GAP_Y * 2 + gapsAdjusted_y;
		
		for (int i = 0; i < DEALT_DECKS; i++) {
			SolitaireDeckRef deckRef = new SolitaireDeckRef(dealtCardsXOffset, dealtCardY, 3, this);
			deckRef.setDeckAttribute(2);
			deckRef.setDeckDirections(0, 3f, 0, 14f);
			deckRef._deckEnabled = true;
			deckRef._dragEnabled = true;
			deckRef._acceptsCards = true;
			deckRef._autoHomeEnabled = true;
			deckRef.allowLeftHanded();
			allDecks.add(deckRef);
			dealtDecks[i] = deckRef;
			dealtCardsXOffset += horizontalStep * gapsAdjusted_x;
		}
	}

    @SuppressWarnings("ConstantConditions")
	@Override
	public void onDealCards() {
	for (int i = 0; i < DEALT_DECKS; i++) {
		// Pass i deals one card to each pile from 6 down to i, so pile k ends with k+1 cards: 28
		// in all, all face up.
		for (int j = 0; j < (DEALT_DECKS - i); j++) {
			SolitaireCardRef card = baseDeck.getTopCard();
			baseDeck.moveCard(card, dealtDecks[DEALT_DECKS - j - 1]);
			card.setFacedUp(true, false);
		}
	}
    }
	
	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCardDoubleClick(SolitaireCardRef card) {
		// Sends the card to the first foundation that accepts it, then chains further automatic
		// moves.
		for (int i = 0; i < HOME_DECKS; i++) {
			if (isCardAcceptable(homeDecks[i], card)) {
				moveCardToHome(homeDecks[i], card);
				autoHomeMove();
				return;
			}
		}
	}
	
	@Override
	public void onBaseClick(SolitaireDeckRef sourceDeck) {
		int i = 0;
		// Gives one stock card to each tableau pile from left to right, stopping early when the
		// stock runs out.
		do {
			SolitaireCardRef card = baseDeck.getTopCard();
			if (card == null) {
				break;
			}
			SolitaireDeckRef deck = dealtDecks[i];
			// Places the card just above the visible top edge before the move.
			card.setPosition(deck._originX, -cardHeight - 2);
			baseDeck.moveCard(card, deck);
			card.setFacedUp(true);
		} while (++i < DEALT_DECKS);
		finaliseMove(true);
	}
	
	@SuppressWarnings("ConstantConditions")
	@Override
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef card) {
		SolitaireDeckRef deckRef = card._deckRef;
		if (deckRef._deckType != 3) return card;
		
		int sz = deckRef._cards.size();
		// Scans upward from the bottom card and returns the first card that any other enabled
		// accepting deck takes; if none does, it returns the top card.
		int i = 0;
		while (true) {
			SolitaireCardRef btmCard = deckRef._cards.get(i);
			if (sz == ++i) {
				return btmCard;
			}
			for (SolitaireDeckRef dd : _allDecks) {
				if (dd == deckRef)
					continue;
				if ((dd._acceptsCards) && 
					(dd._deckEnabled) && 
					(isCardAcceptable(dd, btmCard)))
					return btmCard;
			}
		}
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public int onGetDropIndex(SolitaireDeckRef deckTo, SolitaireDeckRef deckFrom, int indexFrom) {
		try {
			// Scans from the top card down to indexFrom and returns the highest index the target
			// accepts. It returns -1 when none fits or the scan throws.
			for (int i = deckFrom._cards.size() - 1; i >= indexFrom; i--) {
				if (deckTo.isCardAcceptable(deckFrom._cards.get(i))) {
					return i;
				}
			}
		} catch (Throwable t) {
			collectReportWithDecks("onGetDropIndex Failed. startIndex: " + indexFrom + ", src:" + deckFrom + ", dst:" + deckTo);
		}
		return -1;
	}
	
	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean isGameFinished() {
		return CARDS_COUNT == homeDecks[0]._cards.size()
							+ homeDecks[1]._cards.size()
							+ homeDecks[2]._cards.size()
							+ homeDecks[3]._cards.size();
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean isCardAcceptable(SolitaireDeckRef deckRef, SolitaireCardRef card) {
		SolitaireCardRef topCard = deckRef.getTopCard();
		
		int cardValue = card._value;
		int topCardValue= topCard != null ? topCard._value : -1;

		int cardSuit = card._suit;
		int topCardSuit = topCard != null ? topCard._suit : cardSuit;

		int deckType = deckRef._deckType;
		if(deckType == 2) {
			// home
			if(card != card._deckRef.getTopCard()) {
				return false;
			}

			if(topCard == null) {
				return cardValue == 0; // ace
			}
			if(cardSuit != topCardSuit) {
				return false;
			}

			// Same suit, exactly one higher, e.g. a 2 (value 1) of a suit onto that suit's ace
			// (value 0).
			return topCardValue + 1 == cardValue;
		}

		if(topCard == null && deckType == 3) { // dealt
			return cardValue == 12;
		}
		
		// For example, a value-5 card of suit 0 fits on a face-up value-6 card of suit 1, because
		// suitMap[0][1] is true. The && stops before _isFacedUp when topCard is null.
		boolean acceptable = topCardValue == cardValue + 1 && topCard._isFacedUp;
		if(acceptable) {
			acceptable = suitMap[cardSuit][topCardSuit];
		}
		
		return acceptable;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public int tryCardToHome(SolitaireCardRef card) {

		for (int i = 0; i < HOME_DECKS; i++) {
			if (isCardAcceptable(homeDecks[i], card)) {
				int cntBuddies = 0;
				int cardVal = card._value;
				// Aces always go home automatically; other cards need two "buddies" among the
				// other foundations.
				if(cardVal > 0) {
					for (int j = 0; j < HOME_DECKS && cntBuddies < 2; j++) {
						if (j == i) {
							continue;
						}

						SolitaireCardRef topCard = homeDecks[j].getTopCard();
						// A buddy is a top card of an allowed suit with value at least cardVal-1.
						// For a value-3 card, two such foundations must show value 2 or more.
						if (topCard != null &&
								suitMap[card._suit][topCard._suit] &&
								cardVal - 1 <= topCard._value) {
							cntBuddies++;
						}
					}
					if (cntBuddies < 2) {
						// Too few buddies skips this foundation and tries the next one, so 0 is
						// returned if none qualifies.
						continue;
					}
				}
				card.setCardState(0);
				moveCardToHome(homeDecks[i], card);
				return 1;
			}
		}
		return 0;
	}


}
