/*
 * Sets up and rules a one-deck game with six dealt columns, a face-up stock pile and four home
 * piles. onCreateDecks places the piles and adds them to allDecks, and onDealCards fills them from
 * baseDeck. The move hooks then test each move through isCardAcceptable and the shared suitMap.
 * Columns build down by one in value on a face-up card of a compatible suit, and home piles build
 * up by suit from value 0. isGameFinished is true once the homes hold all 52 cards.
 */
package com.quameto.android.solitaires;

public class StoneWallGame extends CardGameActivity
{
	public StoneWallGame()
	{
		DEALT_DECKS = 6;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 4;
		CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
		shouldRevertOnClick = true;
		// suitMap[a][b] is true exactly when one suit is 0 or 3 and the other is 1 or 2. It is
		// symmetric and false on its diagonal, so no card can go on a card of its own suit.
		suitMap = new boolean[][] {
			{ false,  true,  true, false  },
			{  true, false, false,  true  },
			{  true, false, false,  true  },
			{ false,  true,  true, false  }
		};
	}

	@Override
	public void onCreateDecks() {
		// Seven card widths plus eight equal gaps fill the width: a 720-pixel screen with 90-pixel
		// cards gives (720 - 630) / 8 = 11.
		DECKS_GAP_X = (screenWidth - cardWidth*7) / 8;
		DECKS_GAP_Y = (int) (5 * kY);
		
		int curX = DECKS_GAP_X;
		int curY = DECKS_GAP_Y;
		int xStep = cardWidth + DECKS_GAP_X;
		int yStep = cardHeight + DECKS_GAP_Y;
		
	    homeDecks = new SolitaireDeckRef[HOME_DECKS];
	    dealtDecks = new SolitaireDeckRef[DEALT_DECKS];
	    
	    // Deck types: 0 base, 1 opened, 2 home, 3 dealt
	    baseDeck = new SolitaireDeckRef(curX, curY, 0, this);
	    baseDeck.setDeckAttribute(16);
	    baseDeck.setDeckDirections(0, 0, 0, 0);
	    baseDeck._deckEnabled = false;
	    baseDeck._dragEnabled = false;
	    baseDeck._acceptsCards = false;
	    baseDeck._autoHomeEnabled = false;
	    baseDeck.allowLeftHanded();
	    allDecks.add(baseDeck);
	    
	    curY = DECKS_GAP_Y;
	    openedBaseDeck = new SolitaireDeckRef(curX, curY, 1, this);
	    openedBaseDeck.setDeckDirections(0, 14, 0, 14);
	    openedBaseDeck._deckEnabled = true;
	    openedBaseDeck._dragEnabled = true;
	    openedBaseDeck._acceptsCards = false;
	    openedBaseDeck._autoHomeEnabled = true;
	    openedBaseDeck.allowLeftHanded();
	    allDecks.add(openedBaseDeck);
	    
	    // Home piles start at the seventh column and run leftwards, so homeDecks[0] is rightmost
	    // and homeDecks[3] sits in the fourth column.
	    curX = xStep * 6 + DECKS_GAP_X;
	    for (int i = 0; i < homeDecks.length; i++) {
		    homeDecks[i] = new SolitaireDeckRef(curX, curY, 2, this);
		    homeDecks[i].setDeckDirections(0, 0, 0, 0);
		    homeDecks[i].setDeckAttribute(2);
		    homeDecks[i]._deckEnabled = true;
		    homeDecks[i]._dragEnabled = true;
		    homeDecks[i]._acceptsCards = true;
		    homeDecks[i]._autoHomeEnabled = false;
		    homeDecks[i].allowLeftHanded();
			curX -= xStep;
		}
	    // Adding them in reverse puts the home piles into allDecks from left to right.
	    for (int i = 0; i < homeDecks.length; i++) 
		    allDecks.add(homeDecks[homeDecks.length - 1 - i]);

	    curX = DECKS_GAP_X + xStep;
	    curY = DECKS_GAP_Y * 2 + yStep;
	    for (int i = 0; i < DEALT_DECKS; i++) {
	    	dealtDecks[i] = new SolitaireDeckRef(curX, curY, 3, this);
		    dealtDecks[i].setDeckAttribute(2);
		    dealtDecks[i].setDeckDirections(0, 3, 0, 14);
		    dealtDecks[i]._deckEnabled = true;
		    dealtDecks[i]._dragEnabled = true;
		    dealtDecks[i]._acceptsCards = true;
		    dealtDecks[i]._autoHomeEnabled = true;
		    dealtDecks[i].allowLeftHanded();
		    allDecks.add(dealtDecks[i]);
		    curX += xStep;
		}
	}

	@Override
	public void onDealCards() {
		SolitaireCardRef tmpCard;
		// Six rounds over six columns deal 36 cards. Rounds 1, 3 and 5 turn the card just dealt
		// face up, so each column alternates down and up and ends on a face-up card.
		for(int i = 0; i < 6; i++) {
			for (int j = 0; j < DEALT_DECKS; j++) {
				tmpCard = baseDeck.getTopCard();
				// Each card is first placed just above the top edge, at its column's x, before it
				// moves onto the column.
				tmpCard.setPosition(dealtDecks[j]._originX, - cardHeight - 2);
				baseDeck.moveCard(tmpCard, dealtDecks[j]);
				if (i == 1 || i == 3 || i == 5) {
					tmpCard = dealtDecks[j].getTopCard();
					tmpCard.setFacedUp(true,false);
				}
			}
		}
		// 16 cards to the opened base deck
		for (int i = 0; i < 16; i++) {
			// The 36 dealt cards plus these 16 face-up cards make the 52 of CARDS_COUNT.
			tmpCard = baseDeck.getTopCard();
			tmpCard.setFacedUp(true,false);
			baseDeck.moveCard(tmpCard, openedBaseDeck);
		}
	}

	@Override
	public void onCardDoubleClick(SolitaireCardRef card) {
		if (card._deckRef._deckType == 1) {
			// With fewer than two cards there is nothing to cycle. Each pass moves the card at
			// index 0 onto the same pile; if that lifts it to the top, n - 1 passes turn [a, b, c]
			// into [c, a, b], so the old top card ends at the bottom.
			if (openedBaseDeck._cards.size() < 2)
				return;
			// Put cards up from bottom to top
			for (int i = 0; i < openedBaseDeck._cards.size() - 1; i++) 
				openedBaseDeck.moveCard(0, openedBaseDeck);
			openedBaseDeck.lineUpCards();
			finaliseMove(true);
			super.onCardDoubleClick(card);
		}
		else 
			for (int i = 0; i < HOME_DECKS; i++) 
				if (isCardAcceptable(homeDecks[i], card)) {
					moveCardToHome(homeDecks[i], card);
					autoHomeMove();
					return;
				}
	}

	@Override
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef card) 
	{
		SolitaireCardRef bottomCard = card;
		SolitaireDeckRef deck = bottomCard._deckRef;
		if (card._deckRef._deckType != 3)
			return bottomCard;

		int deckSize = deck._cards.size();
		if (deckSize == 1)
			return card;

		// From the top down, the run grows while the card below is face up, suit-compatible and
		// one higher. A 4 of suit 1 on a face-up 5 of suit 0 on a face-up 6 of suit 1 makes the 6
		// the run bottom.
		for (int i = deck._cards.size() - 1; i >= 0; i--) {
			if (i == 0)
				break;
			SolitaireCardRef previous = deck._cards.get(i - 1);
			if (previous._isFacedUp 
					&& suitMap[bottomCard._suit][previous._suit] 
					&& bottomCard._value == previous._value - 1) 
				bottomCard = previous;
			else
				break;
		}

		int tmpos = deck._cards.indexOf(bottomCard);
		if (tmpos < 0)
			return null;

		// First card of the run that can go somewhere, or the top card
		while (true) {
			// The top card is returned without an acceptance test. For a run 6, 5, 4 where no
			// other pile takes the 6 but one takes the 5, the 5 is returned.
			bottomCard = deck._cards.get(tmpos);
			tmpos++;
			if (deckSize == tmpos)
				return bottomCard;
			for (SolitaireDeckRef deck2 : _allDecks)
				if (deck2 != deck && deck2._acceptsCards && deck2._deckEnabled)
					if (isCardAcceptable(deck2, bottomCard))
						return bottomCard;
		}
	}

	@Override
	public int onGetDropIndex(SolitaireDeckRef dstDeck, SolitaireDeckRef srcDeck, int startPosition) 
	{
		int cardOffset;
		final int size = srcDeck._cards.size();
		try {
			// The scan runs upwards from startPosition, so the deepest acceptable card wins. -1
			// means no card fits, or the scan threw and was reported.
			for (cardOffset = startPosition; cardOffset < size; cardOffset++) 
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
	public boolean isGameFinished() 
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
		if (dstDeck._deckType == 2) {
			// Only a pile's top card may go home. An empty home takes value 0, and a filled one
			// takes the same suit one higher.
			if (cardRef != cardRef._deckRef.getTopCard())
				return false;
			// Empty Home deck
			if (destCard == null)
				return (cardValue == 0);
			// Has card(s)
			return ((cardSuit == destCardSuit) && (destCardValue + 1 == cardValue));
		}
		else if (destCard == null && dstDeck._deckType == 3)
			return true;
		// With values counted from 0, the -1 of an empty non-dealt pile never matches, so destCard
		// is not read when null.
		return ((destCardValue == cardValue + 1) && destCard._isFacedUp && suitMap[cardSuit][destCardSuit]);
	}
	
	@Override
	public int tryCardToHome(SolitaireCardRef cardRef) 
	{
		for(int i = 0; i < HOME_DECKS; i++) {
			if (isCardAcceptable(homeDecks[i], cardRef)) {
				// Above the second rank, wait until two compatible-suit home piles reach value - 1
				int cardValue = cardRef._value;
				// Example: a value-4 card of suit 0 waits until two other homes with tops of suit
				// 1 or 2 have reached value 3 or more. Values 0 and 1 go home at once.
				if (cardValue > 1) {
					int requared = 0;
					for (int j = 0; (j < HOME_DECKS && requared < 2); j++)
						if (j != i) {
							SolitaireCardRef checkCard = homeDecks[j].getTopCard();
							if (checkCard != null) 
								if (suitMap[cardRef._suit][checkCard._suit] &&
										cardValue - 1 <= checkCard._value)
									requared++;
						}
					if (requared < 2)
						continue;
				}
				cardRef.setCardState(0);
				moveCardToHome(homeDecks[i], cardRef);
				return 1;
			}
		}
		return 0;
	}
	
}
