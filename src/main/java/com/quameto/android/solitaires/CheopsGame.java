/*
 * Runs a pyramid pairing solitaire with 28 one-card decks in seven rows, a stock, an opened pile
 * and one home deck. A card may only be dropped onto a non-empty pyramid deck whose top card has
 * the same value or differs by one. Any pyramid deck left holding two cards is cleared to home for
 * 20 points. After each deal, undo or move, wasteCards removes such pairs and re-enables each
 * pyramid deck whose two covering decks in the next row are empty, before the base class updates
 * selections. The game ends when home holds all 52 cards.
 */
package com.quameto.android.solitaires;

public class CheopsGame extends CardGameActivity {

    public CheopsGame()
    {
    	// 28 dealt decks fill a seven-row pyramid, 1+2+...+7.
    	DEALT_DECKS = 	28;
    	SUITS_COUNT =	4;
    	VALUES_COUNT =	13;
    	HOME_DECKS =	1;

    	CARDS_COUNT =	SUITS_COUNT * VALUES_COUNT;
    	
        _isBackPresent = false;
        twistAnimationOnClick = true;
    }

    @Override
    public void onCreateDecks()
    {
		// Seven card widths and eight gaps share the screen width, and the gap is capped at a
		// third of a card width.
		int deckGapX = (screenWidth - 7 *cardWidth) / 8;
		if (deckGapX > cardWidth/3)
			deckGapX = cardWidth/3;
		DECKS_GAP_X = deckGapX;
		
		// Seven row steps share the height left after a 60*kY margin and one card, but no step
		// exceeds half a card height.
		int deckGapY = Math.min((int)((screenHeight - 60F * kY - cardHeight) / 7.0), cardHeight / 2);
		DECKS_GAP_Y = deckGapY;

    	int x, y;
		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

		x = deckGapX;
		y = 1;

		// Deck types 0 (stock), 1 (opened pile), 2 (home) and 3 (pyramid) drive isCardAcceptable,
		// onGetBottomCard and dropCards.
		baseDeck = new SolitaireDeckRef(x,y,0,this);

		baseDeck.setDeckDirections(0F, 0F, 0.1F,0.1F);
		baseDeck.setDeckAttribute(16);
		baseDeck._deckEnabled = true;
		baseDeck._dragEnabled = true;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;
		baseDeck.allowLeftHanded();
		allDecks.add(baseDeck);

		int gap1 = cardWidth + deckGapX;
		openedBaseDeck = new SolitaireDeckRef(deckGapX + gap1,y, 1,this);

		openedBaseDeck.setDeckAttribute(17);
		openedBaseDeck._deckEnabled = true;
		openedBaseDeck._dragEnabled = true;
		openedBaseDeck._acceptsCards = true;
		openedBaseDeck._autoHomeEnabled = false;
		openedBaseDeck.allowLeftHanded();
		allDecks.add(openedBaseDeck);

		// The single home deck sits at the right edge of the top row.
		x = screenWidth - cardWidth - deckGapX;

		SolitaireDeckRef homeDeck;
		homeDeck = new SolitaireDeckRef(x,y, 2,this);
		homeDeck.setDeckDirections(0F, 0F, -0.1F,0.1F);

		homeDeck.setDeckAttribute(2);
		homeDeck._deckEnabled = true;
		homeDeck._dragEnabled = false;
		homeDeck._acceptsCards = false;
		homeDeck._autoHomeEnabled = false;
		homeDeck.allowLeftHanded();
		allDecks.add(homeDeck);

		homeDecks[0] = homeDeck;

		// create dealt decks: row i of the pyramid holds i decks
		for (int i = 1; i <= 7; i++)
		{
			for (int ii = 0; ii < 7; ii++)
			{
				if (ii == i)
					break;

				// Row i starts i half-slots left of mid-screen, so each deck sits halfway between
				// the two decks under it in row i+1.
				x =
					screenWidth / 2
					+ deckGapX / 2
					- (cardWidth + deckGapX) / 2 * i
					+ (cardWidth + deckGapX) * ii;
				// y grows with the row, so row 7 is lowest and rows overlap by the gap.
				y = deckGapY / 3 + i * deckGapY;
				
				// Rows are stored one after another, and row i starts at (i-1)*i/2. For example,
				// row 3 with ii=1 gives 3+1=4, and indices run 0 to 27.
				int deckNo = (i - 1)*i/2 + ii;
				SolitaireDeckRef deck = new SolitaireDeckRef(x, y, 3, this);
				deck.setDeckDirections(0.0F, 3.0F, 0.0F, 14.0F);
				deck._deckEnabled = true;
				deck._dragEnabled = true;
				deck._acceptsCards = true;
				deck._autoHomeEnabled = false;
				allDecks.add(deck);
				dealtDecks[deckNo]=deck;
			}
		}    	
    }

	@Override
    public void onDealCards()
    {
		SolitaireCardRef topCard;
		// Exactly one card goes from the stock onto each pyramid deck.
		for (int i = 0; i < DEALT_DECKS; i++)
		{
			topCard = baseDeck.getTopCard();
			baseDeck.moveCard(topCard, dealtDecks[i]);
			
			// Indices 21 to 27 form the bottom row, which nothing covers; the other rows get their
			// flags from wasteCards.
			if (i > 20)
			{
				dealtDecks[i]._dragEnabled = true;
				dealtDecks[i]._acceptsCards = true;
			}
		}
		
	    wasteCardsAndUpdateDecksSelections();
    }

    @Override
	public void onCardDoubleClick( SolitaireCardRef ps )
    {
        // Only a stock card reacts, and it is turned onto the opened pile.
        if (ps != null && ps._deckRef == baseDeck) {
			baseDeck.moveCard(ps, openedBaseDeck);
			openedBaseDeck.lineUpCards();
			finaliseMove(false);

            super.onCardDoubleClick(ps);
        }
    }

    @Override
	public void onEmptyBaseClick()
    {
        // Recycling the opened pile is allowed only while scoring is off.
        if (!isBaseRevertAllowed())
            return;
    	// Opened cards go back to the stock one at a time until the pile is empty, then the base
    	// class finishes.
    	while(true) {
    		SolitaireCardRef ps = openedBaseDeck.getTopCard();
    		if (ps != null)
    			openedBaseDeck.moveCard(ps,baseDeck);
    		else {
			    super.onEmptyBaseClick();
			    return;
		    }
	    }
    }

    @Override
    public boolean isBaseRevertAllowed() {
        return !GameStates.normalState._isScoringOn;
    }

    @Override
    public SolitaireCardRef onGetBottomCard(SolitaireCardRef checkCard) {
        SolitaireDeckRef deck = checkCard._deckRef;
        // Outside the pyramid, the clicked card itself is the bottom card.
        if (deck._deckType != 3)
            return checkCard;
        int topCardNo = deck._cards.size() -1;
        int firstActiveCardNo = -1;
        // find the lowest card of the face-up run at the top of the deck
        for (int cardNo = topCardNo; cardNo >= 0; cardNo--)
            if (deck._cards.get(cardNo)._isFacedUp)
                firstActiveCardNo = cardNo;
            else
                break;

        // An empty deck (topCardNo is -1) or a face-down top card gives null.
        if (firstActiveCardNo < 0)
            return null;

        // one way to acquire candidate bottom card which has an obvious movement is begin the search from the topmost activated card
        boolean check = false;
        // Walks up from the lowest face-up card and returns the first card that another enabled,
        // accepting deck would take. If none qualifies, the top card is returned, which ends the
        // loop.
        for (int checkCardNo = firstActiveCardNo; ; checkCardNo++) {
            SolitaireCardRef processedCard = deck._cards.get(checkCardNo);

            if (topCardNo == checkCardNo)
                return processedCard;

            // scan all the decks for supposedly inactive held cards inside a deal deck
            check = false;
            for (SolitaireDeckRef checkDecks : _allDecks) {
                // this supposed bottom card will be valid, if other deals are present and suitable for accepting this card
                if (checkDecks == deck)
                    continue;
                if (!checkDecks._acceptsCards || !checkDecks._deckEnabled)
                    continue;
                if (isCardAcceptable(checkDecks, processedCard)) {
                    check = true;
                    break;
                }
            }
            if (check)
                return processedCard;
        }
    }

    // determines the best allowed index for dropping within the same dealt deck
	@Override
	public int onGetDropIndex(SolitaireDeckRef dstDeck, SolitaireDeckRef srcDeck, int srcIndex)
	{
		try
		{
			// acceptable index may be found starting from the original index and later
			int maxSrcIndex = srcDeck._cards.size();
			
			// Returns the first card at or above srcIndex that dstDeck accepts.
			for (int i = srcIndex; i < maxSrcIndex; i++)
			{
				if (dstDeck.isCardAcceptable(srcDeck._cards.get(i)))
				{
					return i;
				}
			}
		}
		catch (Throwable th)
		{
			collectReportWithDecks(
				"onGetDropIndex Failed. startIndex: " + srcIndex
				+ ", src:" + srcDeck
				+ ", dst:" + dstDeck);
		}
		
		// -1 means no card fits, or the lookup threw and was reported.
		return -1;
	}
    
    @Override
    public boolean loadUndo() {
        boolean res = super.loadUndo();
        // Re-running waste makes the enabled flags and cleared pairs match the restored layout.
        wasteCardsAndUpdateDecksSelections();
        return res;
    }

    private void wasteCards()
    {
    	SolitaireCardRef ps;

		int i, ii, x;
		// Only rows 1 to 6 are checked, because row 7 has no covering row; the break at ii == i
		// keeps ii below 6.
		int height = 6;
		int width = 6;
		boolean active, cardAway;
		
		while (true)
		{
			// a deck is free only when both decks covering it in the next row are empty
			for (i = 1; i <= height; i++)
			{
				for (ii = 0; ii < width; ii++)
				{
					if (ii == i)
						break;

					// Deck x in row i is covered by decks x+i and x+i+1. For example, row 2 with
					// ii=1 gives x=2, which is covered by decks 4 and 5.
					x = (i - 1) * i / 2 + ii;
					
					active = 
						dealtDecks[x + i]._cards.size() == 0 
						&& dealtDecks[x + i + 1]._cards.size() == 0;
					dealtDecks[x]._dragEnabled = active;
					dealtDecks[x]._acceptsCards = active;
				}
			}
			
			cardAway = false;
			for (i = 0; i < DEALT_DECKS; i++)
			{
			    // After dealing, each pyramid deck holds one card, so two cards means one was
			    // dropped on it; both go home for 20 points.
			    if (dealtDecks[i]._cards.size() == 2) {
			        ps = dealtDecks[i].getTopCard();
			        dealtDecks[i].moveCard(ps, homeDecks[0]);
			        ps = dealtDecks[i].getTopCard();
			        dealtDecks[i].moveCard(ps, homeDecks[0]);
			        addScores(20);
		
			        cardAway = true;
			        // Only one pair is cleared per pass, and the enabling pass reruns, because an
			        // emptied deck can free the decks it covered.
			        break;
			    }
			}

			if (!cardAway)
			{
				break;
			}

		}
	}

	@Override
	protected boolean isGameFinished()
    {
		// The game ends when all 52 cards are home.
		return (homeDecks[0]._cards.size() == CARDS_COUNT);
    }    

    // checks whether the deck accepts the card
    @Override
    public boolean	isCardAcceptable( SolitaireDeckRef dr, SolitaireCardRef cr )
    {
		SolitaireCardRef topDeckCard = dr.getTopCard();
		int crValue = cr._value;
		int drTopCardValue = (topDeckCard != null ? topDeckCard._value : -1);

		int drDeckType = dr._deckType;
		// The opened pile refuses cards taken from the pyramid.
		if (drDeckType == 1) {
			if (cr._deckRef._deckType == 3) {
				return false;
			}
		}
		if (drDeckType == 3) {
			if (topDeckCard != null)
			{
				// A pyramid top of 5 accepts 4, 5 or 6, and an empty pyramid deck accepts nothing.
				if (crValue == drTopCardValue + 1
					|| crValue == drTopCardValue - 1
					|| crValue == drTopCardValue) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
    	// Any other deck type accepts here. Flags such as _acceptsCards and _deckEnabled are
    	// checked by callers like onGetBottomCard.
    	return true;
    }
    
    @Override
    public void wasteCardsAndUpdateDecksSelections()
    {
    	// Pairs are wasted first so that the base class sees the updated decks and flags.
    	wasteCards();
        super.wasteCardsAndUpdateDecksSelections();
        refreshBaseDeckAttribute();
    }
    
    @Override
    public boolean dropCards(SolitaireCardRef card)
    {
		// With no game in progress, the drop is swallowed and the drag is cleared.
		if (!checkGameInProgress())
		{
			_draggingCard = null;
			return true;
		}

		SolitaireDeckRef processedDeck = card._deckRef;
		int processedDeckType = processedDeck._deckType;
		
		// find destination deck
		SolitaireDeckRef anotherDeck = _isClickMode
			? _clickDestinationDeck
			: getDestinationDeck(card, true);
		
		_draggingCard = null;
        // move only if going to a different deck
        if (anotherDeck != null && processedDeck != anotherDeck)
        {
			// Index failures are reported instead of thrown, so the source deck is still relined
			// and the move finalised.
			int cardIndex = processedDeck._cards.indexOf(card);
			try
			{
				SolitaireCardRef clickedCard = processedDeck._cards.get(cardIndex);
				clickedCard.setCardState(0);
				processedDeck.moveCard(cardIndex, anotherDeck);
			}
			catch (Throwable th)
			{
				collectReportWithDecks("Cards/decks index failure on " + card);
			} 
            // The opened pile is not relined after a card leaves it.
            if (processedDeckType != 1)
                processedDeck.lineUpCards();
            finaliseMove(processedDeckType, anotherDeck._deckType, false);
			try {
				for (SolitaireCardRef cr : processedDeck._cards)
				{
					cr.setCardState(0);
				}
			}
			catch (Throwable th)
			{
				collectReportWithDecks("Cards/decks index failure on " + card);
			} 
			
		} else {
			// With no other deck to drop on, an opened-pile card returns to where its drag began,
			// and other decks are relined.
			if (processedDeckType == 1)
			{
				_takenCard.moveTo( _cardOriginX, _cardOriginY);
			} else {
				processedDeck.lineUpCards();
			}
		}

		// The drop always counts as handled.
		return true;
    }
}
