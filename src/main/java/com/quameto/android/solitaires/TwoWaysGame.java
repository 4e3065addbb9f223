/*
 * Sets up a two-deck game of 104 cards with five columns and five home piles. onCreateAllCards
 * puts every card into openedBaseDeck. onDealCards deals 40 cards to the columns and one face-up
 * starter to each home, both from baseDeck. onBaseClick turns baseDeck cards onto openedBaseDeck.
 * isCardAcceptable ignores suit and pile type: a card fits on an empty pile or on one that differs
 * by one in value, with the highest and lowest values wrapping. The game ends when the five homes
 * hold all 104 cards.
 */
package com.quameto.android.solitaires;

public class TwoWaysGame extends CardGameActivity
{
	public TwoWaysGame()
	{
		DEALT_DECKS = 5;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 5;
		// Two full decks give 4 × 13 × 2 = 104 cards.
		CARDS_COUNT = SUITS_COUNT * VALUES_COUNT * 2;
		shouldRevertOnClick = true;
	}

	@Override
	public void onCreateAllCards() 
	{
		SolitaireDeckRef deckRef;
		int cntr = 0;
		for (int deck = 0; deck < 2; deck++)
			for(int suit = 0; suit < SUITS_COUNT; suit++)
				for(int vl = 0; vl < VALUES_COUNT; vl++) {
					deckRef = openedBaseDeck;
					SolitaireCardRef cardRef = allCards[cntr];
					// The copy number 0 or 1 goes with each card, and cntr walks allCards in
					// order.
					cardRef.initCard(suit,vl,false,deck);
					deckRef.addCard(cardRef);
					cntr++;
				}
	}

	@Override
	public void onDealCards() 
	{
		SolitaireCardRef tmp;
		// Eight rounds over five columns deal 40 cards with the odd rounds face up, so each column
		// ends on a face-up card. Each home then gets one face-up card, 45 cards in all.
		for(int j = 0; j < 8; j++) {
			for(int i = 0; i < DEALT_DECKS; i++) {
				tmp = baseDeck.getTopCard();
				tmp.setPosition(dealtDecks[i]._originX, - cardHeight - 2);
				baseDeck.moveCard(tmp, dealtDecks[i]);
				if (j == 1 || j == 3 || j == 5 || j == 7) {
					tmp = dealtDecks[i].getTopCard();
					tmp.setFacedUp(true,false);
				}
			}
		}
		
		for(int i = 0; i < HOME_DECKS; i++) {
			tmp = baseDeck.getTopCard();
			tmp.setPosition(homeDecks[i]._originX, - cardHeight - 2);
			baseDeck.moveCard(tmp, homeDecks[i]);
			tmp = homeDecks[i].getTopCard();
			tmp.setFacedUp(true,false);
		}
	}

	@Override
	public void onCreateDecks() 
	{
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
	    baseDeck.setDeckDirections(0.2f, 0.1f, 0, 0);
	    baseDeck._deckEnabled = true;
	    baseDeck._dragEnabled = true;
	    baseDeck._acceptsCards = false;
	    baseDeck._autoHomeEnabled = false;
	    baseDeck.allowLeftHanded();
	    allDecks.add(baseDeck);

	    // Homes Up
	    curX += xStep * 6;
	    // The five homes run leftwards from the seventh column to the third.
	    for (int i = 0; i < homeDecks.length; i++) {
		    homeDecks[i] = new SolitaireDeckRef(curX, curY, 2, this);
		    homeDecks[i].setDeckAttribute(17);
		    homeDecks[i].setDeckDirections(0, 0, 0.2f, 0.1f);	
		    homeDecks[i]._deckEnabled = true;
		    homeDecks[i]._dragEnabled = false;
		    homeDecks[i]._acceptsCards = true;
		    homeDecks[i]._autoHomeEnabled = false;
		    homeDecks[i].allowLeftHanded();
			curX -= xStep;
		}
	    for (int i = 0; i < homeDecks.length; i++) 
		    allDecks.add(homeDecks[homeDecks.length - 1 - i]);

	    
		// Down Left
	    curX = DECKS_GAP_X;
	    curY = DECKS_GAP_Y * 2 + yStep;
	    // The stock pile sits at the left of the second row, under baseDeck.
	    openedBaseDeck = new SolitaireDeckRef(curX, curY, 1, this);
	    openedBaseDeck.setDeckDirections(0, 0, 0.2f, 0.1f);
	    openedBaseDeck._deckEnabled = true;
	    openedBaseDeck._dragEnabled = true;
	    openedBaseDeck._acceptsCards = false;
	    openedBaseDeck.allowLeftHanded();
	    allDecks.add(openedBaseDeck);

	    // Dealt decks right
	    curX = DECKS_GAP_X + xStep * 6;
	    // The columns also run leftwards from the seventh column in the second row. They are added
	    // to allDecks in reverse so the list reads left to right.
	    for (int i = 0; i < DEALT_DECKS; i++) {
	    	dealtDecks[i] = new SolitaireDeckRef(curX, curY, 3, this);
		    dealtDecks[i].setDeckAttribute(2);
		    dealtDecks[i].setDeckDirections(0, 3, 0, 14);	    
		    dealtDecks[i]._deckEnabled = true;
		    dealtDecks[i]._dragEnabled = true;
		    dealtDecks[i]._acceptsCards = true;
		    dealtDecks[i]._autoHomeEnabled = true;
		    dealtDecks[i].allowLeftHanded();
		    curX -= xStep;
		}
	    for (int i = 0; i < dealtDecks.length; i++) 
		    allDecks.add(dealtDecks[dealtDecks.length - 1 - i]);
	}

	@Override
	public void onBaseClick(SolitaireDeckRef deckRef) 
	{
		// Relies on deckRef having a top card, since topCard is used without a null check.
		SolitaireCardRef topCard = deckRef.getTopCard();
		deckRef.moveCard(topCard, openedBaseDeck);
		topCard.setFacedUp(true);
		openedBaseDeck.lineUpCards();
		finaliseMove(false);
	}

	@Override
	public void wasteCardsAndUpdateDecksSelections() 
	{
		// A home holding only its dealt starter card cannot be dragged; empty homes and homes with
		// two or more cards can.
		for(int i = 0; i < HOME_DECKS; i++) 
			homeDecks[i]._dragEnabled = (homeDecks[i]._cards.size() != 1);
		super.wasteCardsAndUpdateDecksSelections();
	}

	@Override
	public int onGetDropIndex(SolitaireDeckRef dstDeck, SolitaireDeckRef srcDeck, int startPosition) 
	{
		int cardOffset;
		final int size = srcDeck._cards.size();
		try {
			// The scan runs down from the top, so the highest acceptable index wins. It returns -1
			// when none fits or the scan threw and was reported.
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
		for(int i = 0; i < HOME_DECKS; i++) 
			if (isCardAcceptable(homeDecks[i], card)) {
				moveCardToHome(homeDecks[i], card);
				autoHomeMove();
				break;
			}
	}

	@Override
	public boolean isGameFinished()
	{
		// All 104 cards must be spread over the five homes.
		return (CARDS_COUNT == 
			homeDecks[0]._cards.size() +
			homeDecks[1]._cards.size() +
			homeDecks[2]._cards.size() +
			homeDecks[3]._cards.size() +
			homeDecks[4]._cards.size());
	}

	@Override
	public boolean isCardAcceptable(SolitaireDeckRef dstDeck, SolitaireCardRef cardRef) 
	{
		SolitaireCardRef destCard = dstDeck.getTopCard();
		int cardValue = cardRef._value;
		int destCardValue = destCard != null ? destCard._value : -1;
		
		boolean retVar = true;
		// Any empty pile, home or column, takes any card.
		if (destCard == null)
			return retVar;
		// Values wrap for any suits: with VALUES_COUNT 13, a 12 accepts an 11 or a 0, and a 0
		// accepts a 1 or a 12.
		if (destCardValue == cardValue + 1) // one lower
			return retVar;
		else if (destCardValue == cardValue - 1) // one higher
			return retVar;
		else if (destCardValue == VALUES_COUNT - 1 && cardValue == 0)
			return retVar;
		else if (destCardValue == 0 && cardValue == VALUES_COUNT - 1)
		    return retVar;
		return false;
	}
	
}
