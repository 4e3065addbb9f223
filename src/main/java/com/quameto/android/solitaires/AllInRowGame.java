/*
 * Sets up and enforces the rules of a solitaire in which a 52-card deck is dealt four cards each
 * into thirteen piles, and cards are moved onto a single home pile when their value is one above
 * or below its top card. The constructor fixes the counts. onCreateDecks places the stock, the
 * home pile and two rows of piles, and onDealCards fills them. isCardAcceptable, checkForNoMoves
 * and isGameFinished then apply the rules to those decks.
 */
package com.quameto.android.solitaires;

public class AllInRowGame extends CardGameActivity

{

	public AllInRowGame()
	{
		DEALT_DECKS = 13;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 1;

		CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
		
		_isBackPresent = false;
		_isClickAutoDrop = true;
	}

	@Override
	public void onCreateDecks()
	{
		// Splits the leftover width into eight gaps around seven card columns: width 720 and card
		// width 90 give (720 - 630) / 8 = 11.
		DECKS_GAP_X = (screenWidth - cardWidth * 7) / 8;
		DECKS_GAP_Y = (int) (5f * kY);

		int delta = cardWidth + DECKS_GAP_X;

		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

		// Position of base decks
		int left = 0;
		int top = 0;

		// The stock decks sit at the origin with dragging, dropping and auto-home off, and are
		// used as the source when dealing.
		baseDeck = new SolitaireDeckRef(left, top, 0, this);
		baseDeck.setDeckDirections(0.2f, 0.1f, 0, 0);
		baseDeck._deckEnabled = false;
		baseDeck._dragEnabled = false;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;

		openedBaseDeck = new SolitaireDeckRef(left, top, 1, this);
		openedBaseDeck._deckEnabled = false;
		openedBaseDeck._dragEnabled = false;
		openedBaseDeck._acceptsCards = false;

		SolitaireDeckRef gameDeck = null;

		left = DECKS_GAP_X;
		top = DECKS_GAP_Y;

		gameDeck = new SolitaireDeckRef(left, top, 2, this);
		gameDeck.setDeckDirections(0, 0, 0.2f, 0.1f);
		gameDeck.setDeckAttribute(2);

		gameDeck._deckEnabled = true;
		gameDeck._dragEnabled = false;
		gameDeck._acceptsCards = true;
		gameDeck._autoHomeEnabled = false;
		gameDeck.allowLeftHanded();

		allDecks.add(gameDeck);

		// The single home pile is the type-2 deck that isCardAcceptable checks.
		homeDecks[0] = gameDeck;

		int i = 0;

		// dealt decks
		int x = screenWidth - delta;
		int upHeight = 14;
		// The first row holds six piles placed right to left, starting one column in from the
		// right edge.
		for (i = 0; i < 6; i++) {
			gameDeck = new SolitaireDeckRef(x, top, 3, this);
			gameDeck.setDeckAttribute(17);
			gameDeck.setDeckDirections(0, 3, 0, upHeight);
			gameDeck._deckEnabled = true;
			gameDeck._dragEnabled = true;
			gameDeck._acceptsCards = true;
			gameDeck._autoHomeEnabled = true;
			gameDeck.allowLeftHanded();

			dealtDecks[i] = gameDeck;
			// Steps of 0.95 columns make neighbouring piles overlap slightly; the compound
			// assignment truncates the result back to int.
			x -= delta * 0.95;
		}

		// Added in reverse so allDecks lists the row from left to right.
		for (i = 0; i < 6; i++) {
			allDecks.add(dealtDecks[5 - i]);
		}

		x = screenWidth - delta;
		// In portrait orientation the first row gets more vertical room for its fanned cards.
		upHeight = screenHeight > screenWidth ? 35 : 14;
		// Places the second row below the first: two gaps, one card height, and three scaled fan
		// steps.
		top = (int) (DECKS_GAP_Y * 2 + cardHeight + upHeight * 3 * kY);
		for (i = 6; i < DEALT_DECKS; i++) {
			gameDeck = new SolitaireDeckRef(x, top, 3, this);
			gameDeck.setDeckAttribute(17);
			gameDeck.setDeckDirections(0, 3, 0, 10);
			gameDeck._deckEnabled = true;
			gameDeck._dragEnabled = true;
			gameDeck._acceptsCards = true;
			gameDeck._autoHomeEnabled = true;
			gameDeck.allowLeftHanded();

			dealtDecks[i] = gameDeck;
			x -= delta * 0.95;
		}

		// Adds the seven second-row piles, indexes 12 down to 6, in left-to-right order.
		for (i = 0; i < 7; i++) {
			allDecks.add(dealtDecks[12 - i]);
		}
	}

	@Override
	public void onDealCards()
	{
		// Thirteen piles times four cards is 52, equal to CARDS_COUNT, so the stock ends up empty.
		for (int j = 0; j < DEALT_DECKS; j++)
			for (int i = 0; i < 4; i++) {
				SolitaireCardRef card = baseDeck.getTopCard();
				baseDeck.moveCard(card, dealtDecks[j]);
			}

		wasteCardsAndUpdateDecksSelections();
	}

	@Override
	public int onGetDropIndex(SolitaireDeckRef dstDeck, SolitaireDeckRef srcDeck, int dropStartIndex)
	{
		int i;
		try {
			// Scans from the top of the source pile down to dropStartIndex and returns the highest
			// acceptable index; -1 means none was found or the scan failed.
			for(i=srcDeck._cards.size()-1; i >=dropStartIndex;i--)
				if(dstDeck.isCardAcceptable(srcDeck._cards.get(i)))
				return i;
		} catch (Throwable th) {
			collectReportWithDecks("onGetDropIndex Failed. startIndex: " + dropStartIndex + ", src:" + srcDeck + ", dst:" + dstDeck);
		}
		return -1;
	}

	@Override
	public boolean checkForNoMoves()
	{
		// The game is stuck when no pile's top card fits the home pile.
		boolean yes = false;

		for (int i = 0; i < DEALT_DECKS; i++) {
			SolitaireCardRef card = dealtDecks[i].getTopCard();
			if (card != null && homeDecks[0].isCardAcceptable(card))
				yes = true;
		}
		return !yes;
	}

	@Override
	protected boolean isGameFinished()
	{
		return CARDS_COUNT == homeDecks[0]._cards.size();

	}

	@Override
	public boolean isCardAcceptable(SolitaireDeckRef deck, SolitaireCardRef card)
	{
		SolitaireCardRef ref2 = deck.getTopCard();

		int valueRef = card._value;

		int valueRef2 = -1;

		if (ref2 != null)
			valueRef2 = ref2._value;

		// Only the home pile accepts cards. A top card of 5 accepts 4 or 6, values 12 and 0 count
		// as adjacent, and an empty home pile accepts any card.
		if (deck._deckType == 2) {

			if (valueRef2 == valueRef + 1 || valueRef2 == valueRef - 1)
				return true;
			if ((valueRef2 == 12 && valueRef == 0) || (valueRef2 == 0 && valueRef == 12))
				return true;
			return ref2 == null;
		}

		return false;
	}

	@Override
	public void onCardDoubleClick(SolitaireCardRef card)
	{
		if (card == null)
			return;

		SolitaireDeckRef deck = card._deckRef;

		// A double-click sends an acceptable card from a draggable dealt pile to the home pile;
		// anything else is handled as a single click.
		if (deck._deckType == 3 && isCardAcceptable(homeDecks[0], card) &&
				deck._dragEnabled) {
			deck.moveCard(card, homeDecks[0]);
			homeDecks[0].lineUpCards();
			finaliseMove(10, true);
			super.onCardDoubleClick(card);
		} else
			onCardClick(card);
	}

}
