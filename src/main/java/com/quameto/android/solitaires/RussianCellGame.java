/*
 * Sets up and runs a freecell-style patience in which one 52-card deck is dealt into seven tableau
 * columns, with two free cells and four home piles. The base class calls back into this class for
 * layout, dealing, move rules and the end-of-game check. onCreateDecks must run before
 * onDealCards, because dealing reads the base deck and the dealtDecks array that it builds. Every
 * move decision goes through isCardAcceptable: double-click, auto-home, the choice of a drag's
 * bottom card and the drop-index search all use it. It is keyed on the deck type codes given at
 * creation: 2 for home piles, 3 for tableau columns and 4 for free cells.
 */
package com.quameto.android.solitaires;

public class RussianCellGame extends CardGameActivity {
	{
		// Identity matrix, read as suitMap[movingSuit][targetSuit] in isCardAcceptable, so a card
		// can only go onto a tableau card of its own suit.
		suitMap = new boolean[][]{
				{ true, false, false, false },
				{ false, true, false, false },
				{ false, false, true, false },
				{ false, false, false, true } };
		
		DEALT_DECKS = 7;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 4;
		CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
	}

	@Override
	public void onCreateDecks() {

		// Seven card widths plus eight equal gaps fill the screen width; for example, width 720
		// and card width 90 give (720 - 630) / 8 = 11 px per gap.
		int _dx = (screenWidth - cardWidth * 7) / 8;
		int _dy = (int) (kY * 5.0F);

		DECKS_GAP_X = _dx;
		DECKS_GAP_Y = _dy;

		int extendX = cardWidth + _dx;
		int extendY = cardHeight + _dy;

		int tempX = _dx;
		int tempY = _dy;

		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		freeCellDecks = new SolitaireDeckRef[2];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

		baseDeck = new SolitaireDeckRef(tempX, tempY, 0, this);
		baseDeck.setDeckDirections(.2f, .1f, 0f, 0f);
		baseDeck._deckEnabled = false;
		baseDeck._dragEnabled = false;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;

		openedBaseDeck = new SolitaireDeckRef(tempX, tempY, 1, this);
		openedBaseDeck.setDeckDirections(0f, 0f, .2f, .1f);
		openedBaseDeck._deckEnabled = false;
		openedBaseDeck._dragEnabled = false;
		openedBaseDeck._acceptsCards = false;

		// Home piles start at the seventh column and step left, filling columns 6, 5, 4 and 3
		// (zero-based), so homeDecks[0] is the rightmost.
		tempX = DECKS_GAP_X + extendX * 6;
		for (int i = 0; i < homeDecks.length; i++) {
			SolitaireDeckRef deck = new SolitaireDeckRef(tempX, tempY, 2, this);
			deck.setDeckDirections(0f, 0f, 0f, 0f);
			deck.setDeckAttribute(3);
			deck._deckEnabled = true;
			deck._dragEnabled = false;
			deck._acceptsCards = true;
			deck._autoHomeEnabled = false;
			deck.allowLeftHanded();
			homeDecks[i] = deck;

			tempX -= extendX;
		}
		// home decks were laid out right to left, register them left to right
		for (int i = 0; i < homeDecks.length; i++) {
			allDecks.add(homeDecks[homeDecks.length - 1 - i]);
		}

		// Free cells share the top row with the home piles, offset half a card from the left gap
		// and spaced one gap wider than a column.
		tempX = DECKS_GAP_X + cardWidth/2;
		for (int i = 0; i < 2; i++) {
			SolitaireDeckRef deck = new SolitaireDeckRef(tempX, tempY, 4, this);
			deck.setDeckDirections(0f, 0f, 0f, 0f);
			deck.setDeckAttribute(2);
			deck._deckEnabled = true;
			deck._dragEnabled = true;
			deck._acceptsCards = true;
			deck._autoHomeEnabled = true;
			deck.allowLeftHanded();

			allDecks.add(deck);
			freeCellDecks[i] = deck;
			tempX += DECKS_GAP_X + extendX;
		}

		tempX = _dx;
		// The tableau row starts one card height plus a gap below the top row.
		tempY = _dy + extendY;
		for (int i = 0; i < DEALT_DECKS; i++) {
			SolitaireDeckRef deck = new SolitaireDeckRef(tempX, tempY, 3, this);
			
			deck.setDeckAttribute(2);
			deck.setDeckDirections(0f, 3f, 0f, 14f);
			deck._deckEnabled = true;
			deck._dragEnabled = true;
			deck._acceptsCards = true;
			deck._autoHomeEnabled = true;
			deck.allowLeftHanded();

			allDecks.add(deck);
			dealtDecks[i] = deck;
			tempX += extendX;
		}
	}

	@Override
	public void onDealCards() {
		// Triangular deal: pass i drops one card on each of decks 6 down to i, so deck k ends with
		// k + 1 cards and 28 cards are used.
		for (int i = 0; i < DEALT_DECKS; i++) {
			for (int j = 0; j < DEALT_DECKS - i; j++) {
				SolitaireCardRef card = baseDeck.getTopCard();
				baseDeck.moveCard(card, dealtDecks[DEALT_DECKS - 1 - j]);
			}
		}

		// Only the last card dealt to each column is turned face up here.
		for (int i = 0; i < DEALT_DECKS; i++) {
			dealtDecks[i].getTopCard().setFacedUp(true, false);
		}

		// Four more passes over decks 1 to 6 add 24 face-up cards, using the remaining 52 - 28.
		// The null check only leaves the current pass if the base deck runs short.
		for (int i = 0; i < 4; i++) {
			for (int j = 1; j < DEALT_DECKS; j++) {
				SolitaireCardRef card = baseDeck.getTopCard();

				if (card == null)
					break;

				// The card is positioned just above the top of the screen at its column's x before
				// being moved there.
				card.setPosition(dealtDecks[j]._originX, -cardHeight - 2);
				baseDeck.moveCard(card, dealtDecks[j]);
				dealtDecks[j].getTopCard().setFacedUp(true, false);
			}
		}
	}
	
	@Override
	public void onCardDoubleClick(SolitaireCardRef card) {

		// Home piles are tried first. A card goes to a free cell only when no home pile takes it,
		// and nothing happens if neither does.
		for (int i = 0; i < HOME_DECKS; i++) {
			if (isCardAcceptable(homeDecks[i], card)) {

				moveCardToHome(homeDecks[i], card);
				autoHomeMove();

				return;
			}
		}

		
		for (int i = 0; i < 2; i++) {
			if (isCardAcceptable(freeCellDecks[i], card)) {
				SolitaireDeckRef deckRef = card._deckRef;
				deckRef.moveCard(card, freeCellDecks[i]);
				finaliseMove(true);
				
				super.onCardDoubleClick(card);
				return;
			}
		}
	}
	
	@Override
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef card) {

		SolitaireDeckRef deck = card._deckRef;

		if (deck._deckType != 3)
			return card;

		int deckSize = deck._cards.size();
		int startIndex = deckSize - 1;
		int faceUpIndex = -1;
		SolitaireCardRef cardTemp;

		// Walk down from the top to find the lowest card of the unbroken face-up run. An empty
		// column or a face-down top card leaves -1, which yields null.
		for (int i = startIndex; i >= 0; i--) {
			cardTemp = deck._cards.get(i);

			if (!cardTemp._isFacedUp)
				break;

			faceUpIndex = i;
		}

		if (faceUpIndex < 0)
			return null;

		// the first face-up card that can go somewhere else, or the top card
		while (true) {
			cardTemp = deck._cards.get(faceUpIndex);

			// Example: cards face-down, up, up, up give faceUpIndex 1. Cards 1 and 2 are offered
			// in turn to every other enabled, accepting deck, and card 3, the top, is returned
			// even if no deck takes it, so the loop always ends.
			if (startIndex == faceUpIndex)
				return cardTemp;

			for (SolitaireDeckRef d : _allDecks) {
				if (d == deck || !d._acceptsCards || !d._deckEnabled)
					continue;

				if (isCardAcceptable(d, cardTemp))
					return cardTemp;
			}
			
			faceUpIndex++;
		}
	}
	
	@Override
	public int onGetDropIndex(SolitaireDeckRef toDeck, SolitaireDeckRef fromDeck, int startIndex) {
		int deckSize = fromDeck._cards.size();
		
		SolitaireCardRef cardTemp;
		
		try {
			// Scans from the top of the source down to startIndex and returns the highest index
			// that the target deck accepts. -1 means no card fits, or that the scan threw and a
			// report was collected.
			for (int i = deckSize - 1; i >= startIndex; i--) {
				cardTemp = fromDeck._cards.get(i);

				if (toDeck.isCardAcceptable(cardTemp))
					return i;
			}
		} catch (Throwable err) {
			collectReportWithDecks("onGetDropIndex Failed. " + "startIndex: "
					+ startIndex + ", src:" + fromDeck + ", dst:" + toDeck);
		}

		return -1;
	}

	@Override
	public boolean isGameFinished() {
		// True only when all 52 cards sit on the four home piles.
		return (CARDS_COUNT ==  homeDecks[0]._cards.size() + homeDecks[1]._cards.size() + homeDecks[2]._cards.size() + homeDecks[3]._cards.size());
	}

	@Override
	public boolean isCardAcceptable(SolitaireDeckRef deck, SolitaireCardRef cardRef) {
		SolitaireCardRef topCard = deck.getTopCard();

		int cardRefValue = cardRef._value;
		int topValue = (topCard != null) ? topCard._value : -1;
		int cardRefSuit = cardRef._suit;
		int topSuit = (topCard != null) ? topCard._suit : cardRefSuit;

		int deckType = deck._deckType;

		// A home pile takes only the top card of the card's current deck. An empty pile starts at
		// value 0, and after that the pile rises by one in the same suit.
		if (deckType == 2) {
			if (cardRef != cardRef._deckRef.getTopCard())
				return false;

			if (topCard == null)
				return (cardRefValue != 0) ? false : true;

			if (cardRefSuit != topSuit)
				return false;

			return ((topValue + 1 != cardRefValue) ? false : true);
		} else if (topCard == null && deckType == 3)
			return (cardRefValue != 12) ? false : true;
		else if (deckType == 4)
			return (topCard == null && cardRef == cardRef._deckRef.getTopCard()) ? true
					: false;

		// Remaining case, mainly a non-empty tableau column: the card must be one lower than a
		// face-up top card of the same suit per suitMap, for example value 4 of suit 1 onto
		// face-up value 5 of suit 1. With no top card, topValue is -1 and can never match, so
		// topCard is not dereferenced.
		return ((topValue == cardRefValue + 1) && topCard._isFacedUp) ? suitMap[cardRefSuit][topSuit]
				: false;
	}

	@Override
	public int tryCardToHome(SolitaireCardRef cardRef) {
		// Uses the first home pile that accepts the card, resets the card's state to 0 and returns
		// 1; returns 0 when no pile accepts it.
		for (int i = 0; i < HOME_DECKS; i++) {
			if (isCardAcceptable(homeDecks[i], cardRef)) {
				cardRef.setCardState(0);
				moveCardToHome(homeDecks[i], cardRef);
				return 1;
			}
		}

		return 0;
	}
}
