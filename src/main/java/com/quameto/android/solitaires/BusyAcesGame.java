/*
 * Sets up a two-deck solitaire. The instance initializer fixes the counts, onCreateDecks lays out
 * a base deck, an opened base deck, eight home decks and twelve dealt decks, and onCreateAllCards
 * builds the 104 cards. onDealCards then turns one base-deck card onto each dealt deck.
 * isCardAcceptable holds the move rules that the double-click, tryCardToHome and no-moves checks
 * all reuse. Home decks build up by suit from value 0, dealt decks build down by suit, and an
 * empty dealt deck takes any card. The game is won when the home decks hold all 104 cards.
 */
package com.quameto.android.solitaires;

public class BusyAcesGame extends CardGameActivity {

	{
		// There is one true entry per row, on the diagonal, so each of the four suits matches only
		// itself.
		suitMap = new boolean[][] {
							{ true, false, false, false},
							{ false, true, false, false},
							{ false, false, true, false},
							{ false, false, false, true}
				};
		
		DEALT_DECKS = 12;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 8;
		// Two full decks give 4 × 13 × 2 = 104 cards, the total that isGameFinished waits for.
		CARDS_COUNT = SUITS_COUNT * VALUES_COUNT * 2;
	}
	
	
	@Override
	public void onCreateDecks()
	{
		int gamePlayWidth = screenWidth;

		// Eight card columns share the width with nine equal gaps; a width of 1080 and a card
		// width of 120 give (1080 − 960) / 9 = 13.
		DECKS_GAP_X = (gamePlayWidth - cardWidth * 8) /9;
		// Three card rows with four gaps, capped at 20 * kY.
		DECKS_GAP_Y = Math.min( (screenHeight - cardHeight * 3) / 4, (int)(20 * kY) );
        // Setting cards deck positions

		int xSize = cardWidth + DECKS_GAP_X;
        int ySize = cardHeight + DECKS_GAP_Y;
        int xPos, yPos;
		int i;
        		
        // Row index 2 holds the base deck on the left and the first six dealt decks.
        yPos = ySize*2;

        homeDecks = new SolitaireDeckRef[HOME_DECKS];
        dealtDecks = new SolitaireDeckRef[DEALT_DECKS];
        
        baseDeck = new SolitaireDeckRef(DECKS_GAP_X, yPos, 0, this);
        baseDeck.setDeckDirections(0.1f, 0.1f, 0.0f, 0.0f);
        baseDeck.setDeckAttribute(16);
        baseDeck._deckEnabled = true;
        baseDeck._dragEnabled = true;
   		baseDeck._acceptsCards = false;
   		baseDeck._autoHomeEnabled = false;
   		baseDeck.allowLeftHanded();
        allDecks.add(baseDeck);


        // Home decks go on the top row from the right edge leftward, so homeDecks[0] is the
        // rightmost.
        xPos = gamePlayWidth - xSize;
        
		for (i = 0; i < homeDecks.length; ++i)
		{			
			SolitaireDeckRef deck = new SolitaireDeckRef(xPos, 0, 2, this);
	        deck.setDeckDirections(0, 0, 0, 0);
			deck.setDeckAttribute(3);
			deck._deckEnabled = true;
			deck._dragEnabled = false;
			deck._acceptsCards = true;
			deck._autoHomeEnabled = false;
			deck.allowLeftHanded();
			
			homeDecks[i] = deck;
			
			xPos -= xSize;
		}
		
		// They are added in reverse, so allDecks lists the home decks from left to right.
		for (i = 0; i < homeDecks.length; ++i)
		{	
			allDecks.add(homeDecks[homeDecks.length - 1 - i]);
		}

        xPos = gamePlayWidth - xSize;

        // Indices 0 to 5 fill the third row from right to left, and each step is 1.1 card slots
        // wide.
        for (i = 0; i < 6; ++i)
        {
			SolitaireDeckRef deck = new SolitaireDeckRef(xPos, yPos, 3, this);
			deck.setDeckAttribute(17);
			deck.setDeckDirections(0, 0, 0.1f, 0.2f);
			deck._deckEnabled = true;
			deck._dragEnabled = true;
			deck._acceptsCards = true;
			deck._autoHomeEnabled = true;
			deck.allowLeftHanded();
			dealtDecks[i] = deck;
			
			xPos = (int)(xPos - xSize * 1.1);

        }

		// After this loop i is 6, and the second-row loop below relies on that to fill indices 6
		// to 11.
		for (i = 0; i < 6; ++i)
		{	
			allDecks.add(dealtDecks[5 - i]);
		}
		
		// Opened base deck and the second row of dealt decks
        xPos = DECKS_GAP_X;

        openedBaseDeck = new SolitaireDeckRef(xPos, ySize, 1, this);
        openedBaseDeck.setDeckDirections(0, 0, 0.1f, 0.1f);
        openedBaseDeck._deckEnabled = true;
        openedBaseDeck._dragEnabled = true;
        openedBaseDeck._acceptsCards = false;
        openedBaseDeck._autoHomeEnabled = true;
        openedBaseDeck.allowLeftHanded();
        allDecks.add(openedBaseDeck);
        
        xPos = gamePlayWidth - xSize;
        
        // i starts at the 6 left over from the loop above; resetting it would overwrite the first
        // six dealt decks.
        for ( ; i < this.DEALT_DECKS; ++i)
        {
			SolitaireDeckRef deck = new SolitaireDeckRef(xPos, ySize, 3, this);
			deck.setDeckAttribute(17);
			deck.setDeckDirections(0, 0, 0.1f, 0.2f);
			deck._deckEnabled = true;
			deck._dragEnabled = true;
			deck._acceptsCards = true;
			deck._autoHomeEnabled = true;
			deck.allowLeftHanded();
			dealtDecks[i] = deck;
			
			xPos = (int)(xPos - xSize * 1.1);
        }
        
        // Indices 11 down to 6 are added, so this row is also listed from left to right.
        for (i = 0; i < 6; ++i)
		{	
			allDecks.add(dealtDecks[11 - i]);
		}
		
	}	
	
	@Override
    public void onCreateAllCards()
    {	
		// cardId runs from 0 to 103 across both decks, all suits and all values, so allCards must
		// hold at least CARDS_COUNT entries.
		int cardId = 0;
		int j, k, cardIndex;
		
		for (k = 0; k < 2; ++k)
		{
			for (j = 0; j < SUITS_COUNT; ++j)
			{
				for (cardIndex = 0; cardIndex < VALUES_COUNT; ++cardIndex)
				{
					SolitaireCardRef card = allCards[cardId++];
					card.initCard(j, cardIndex, false, k);
					openedBaseDeck.addCard(card);
				}
			}
		}

    }
    
    @Override
    public void onDealCards()
	{
    	int i;
    	SolitaireCardRef card;
    	
    	//first deal
    	for (i = 0; i < DEALT_DECKS; ++i)
		{
    		// Expects baseDeck to hold at least DEALT_DECKS cards; one card goes face up onto each
    		// dealt deck in index order.
    		card = baseDeck.getTopCard();
    		card.setFacedUp(true, false);
        	baseDeck.moveCard(card, dealtDecks[i]);
		}			
	}
	
	
	@Override
    public int onGetDropIndex(SolitaireDeckRef receivingDeck, SolitaireDeckRef dragDeck, int startIndex)
    {
		try {
			// Only the dragged pile's last card is tested, so a drop moves that single card or
			// nothing (-1). An empty drag pile makes get(-1) throw, which is reported and also
			// yields -1.
			int lastCardIndex = dragDeck._cards.size() - 1;
			
			if ( receivingDeck.isCardAcceptable(dragDeck._cards.get(lastCardIndex))) {
				return lastCardIndex;
			}
		}
		catch (Throwable t) {
			collectReportWithDecks("onGetDropIndex Failed. startIndex: " + startIndex + ", src:" + dragDeck + ", dst:" + receivingDeck);
		}
        return -1;
    }
	
	@Override
	public void onCardDoubleClick( SolitaireCardRef card )
	{
		// Sends the card to the first home deck in array order that accepts it, then calls
		// autoHomeMove.
		for ( int i = 0; i < HOME_DECKS; ++i )
        {
			if ( isCardAcceptable( homeDecks[i],  card ) )
			{
				moveCardToHome( homeDecks[i],  card );
				autoHomeMove();
				break;
			}
        }		
	}
	
	@Override
    public void onBaseClick( SolitaireDeckRef baseDeck )
    {
	    SolitaireCardRef cardToTake;
	    
	    cardToTake = baseDeck.getTopCard();
	    
	    // An empty base deck returns here, before finaliseMove is called.
	    if ( cardToTake == null )
	    {
	    	return ;
	    }
	
	    baseDeck.moveCard( cardToTake, this.openedBaseDeck );
	    cardToTake.setFacedUp( true );
	    
	    openedBaseDeck.lineUpCards();
	    
	    finaliseMove(true);
	}
	
	@Override
	public boolean checkForNoMoves()
	{
		// if base deck still has cards, moves are available
		if ( baseDeck._cards.size() != 0 )
		{
			return false;
		}
				
		// Reached only with an empty base deck. Each block below returns false on the first legal
		// move it finds, so true means none of the four kinds of move exists.
		int i, j;
		
		// if there's available move from opened base to play decks, return false;
		for ( i = 0; i < DEALT_DECKS && openedBaseDeck._cards.size() != 0; ++i )
		{
			if ( isCardAcceptable( dealtDecks[i], openedBaseDeck.getTopCard() ) )
			{
				return false;
			}
		}

		// if there's available move from play decks to home decks, return false;
        for ( i = 0; i < DEALT_DECKS; ++i )
        {   
			for ( j = 0; j < HOME_DECKS; ++j )
	        {
				if ( dealtDecks[i]._cards.size() != 0 && isCardAcceptable( homeDecks[j], dealtDecks[i].getTopCard() ) )
				{
					return false;
				}
	        }
		}

		// if there's available move between play decks, return false;
        for ( i = 0; i < DEALT_DECKS - 1; ++i )
        {
        	for ( j = i + 1; j < DEALT_DECKS; ++j )
        	{
				// Each unordered pair is visited once, so both directions are tested together.
				// Pairs with an empty pile are skipped, so a move into an empty dealt deck is not
				// counted here.
				if ( dealtDecks[j]._cards.size() == 0 || dealtDecks[i]._cards.size() == 0 )
				{
					continue;
				}
				if ( isCardAcceptable( dealtDecks[j], dealtDecks[i].getTopCard() ) || isCardAcceptable( dealtDecks[i], dealtDecks[j].getTopCard() ) )
				{
					return false;
				}
        	}
		}

        // if there's available move from opened base to home decks, return false;
		for ( i = 0; i < HOME_DECKS && openedBaseDeck._cards.size() != 0; ++i )
		{
			if ( isCardAcceptable( homeDecks[i], openedBaseDeck.getTopCard() ) )
			{
				return false;
			}
		}
		
		return true;
	}
	
    @Override
    protected boolean isGameFinished()
    {  
    	// The game is won when the eight home decks together hold all CARDS_COUNT (104) cards.
    	if ( CARDS_COUNT == homeDecks[0]._cards.size() + homeDecks[1]._cards.size() + homeDecks[2]._cards.size() + homeDecks[3]._cards.size() +
    			 homeDecks[4]._cards.size() + homeDecks[5]._cards.size() + homeDecks[6]._cards.size() + homeDecks[7]._cards.size() )
    	{
    		return true;
    	}
    	
    	return false;
    }
    
    @Override
    public boolean isCardAcceptable( SolitaireDeckRef deckRef, SolitaireCardRef cardToAccept )
    {
        int topCardValue;
        SolitaireCardRef cardFromDeck = deckRef.getTopCard();
        
        int cardValue = cardToAccept._value;
        topCardValue = cardFromDeck != null ? cardFromDeck._value : -1;
        int cardSuit = cardToAccept._suit;
        // This defaults to the card's own suit, so an empty target passes the suit test and the
        // value test decides.
        int topCardSuit = cardSuit;
        if ( cardFromDeck != null ) topCardSuit = cardFromDeck._suit;

        
        // home deck
        if ( deckRef._deckType == 2 )
        {   
            // Only the top card of a pile may go home, so a card buried under others is refused.
            if ( cardToAccept != cardToAccept._deckRef.getTopCard() )
            {
                return false;
            }

            if ( cardFromDeck == null )
            {
                // An empty home deck takes only value 0. After that a card needs the same suit and
                // a value exactly one higher, so a top 4 accepts a 5.
                if( cardValue == 0 )
                {
                	return true;
                }
            	return false;
            }
        
            if ( cardSuit != topCardSuit )
            {
            	return false;
            }
            
            return ( 1 + topCardValue == cardValue );
        }
        
        // The dealt decks are created with type 3, and an empty one takes any card.
        if ( cardFromDeck == null && deckRef._deckType == 3 )
		{
			return true;
		}
        
        // Dealt decks build down in suit on a face-up card, so a top 7 accepts a 6 of its suit.
        // For an empty pile of another type, topCardValue is -1 and never equals cardValue + 1, so
        // the short-circuit returns false before cardFromDeck is dereferenced.
        if ( topCardValue != cardValue + 1 || !cardFromDeck._isFacedUp || cardSuit != topCardSuit)
        {
            return false;
        }
        
        return true;
    }
    
    @Override
    public int tryCardToHome( SolitaireCardRef card )
    {
    	// Returns 1 after moving the card to the first home deck that accepts it, or 0 if none
    	// does.
    	for ( int i = 0; i < HOME_DECKS; ++i )
        {
			if ( isCardAcceptable( homeDecks[i],  card ) )
			{
				card.setCardState( 0 );
				moveCardToHome( homeDecks[i],  card );
				
				return 1;
			}
        }		   	
    	return 0;
    }

}
