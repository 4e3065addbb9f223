/*
 * Sets up a Yukon-style game on CardGameActivity: four home piles that build up by suit from value
 * 0 and seven dealt piles that build down by one across suit groups, fed from a base deck.
 * onCreateDecks builds and positions the decks, and onDealCards then moves 28 + 24 cards from
 * baseDeck into the dealt piles, so it needs the decks created there. isCardAcceptable holds the
 * move rules, and double-click, multi-card drag selection and auto-home all decide through it.
 */
package com.quameto.android.solitaires;

public class YukonGame extends CardGameActivity
{
	public YukonGame()
	{
		// suitMap[cardSuit][topCardSuit] says whether a card may sit on a top card of that suit:
		// suits 0 and 3 go only on 1 or 2 and the reverse, e.g. suitMap[0][1] is true but
		// suitMap[0][3] is false.
		suitMap = new boolean[][]
		{
			{false, true, true, false},
			{true, false, false, true},
			{true, false, false, true},
			{false, true, true, false}
		};
		DEALT_DECKS = 7;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 4;
		CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
		shouldRevertOnClick = true;
	}

	@Override
	public void onCreateDecks()
	{
	  	// Seven card widths share the screen with eight equal gaps; e.g. screenWidth 720 and
	  	// cardWidth 90 give (720 - 630) / 8 = 11, so deltaX is 101, with any remainder dropped by
	  	// integer division.
	  	DECKS_GAP_X = (screenWidth - cardWidth*DEALT_DECKS) / (DEALT_DECKS + 1);
	  	DECKS_GAP_Y = (int)(5.0f * kY);
	  	
	  	int deltaX = cardWidth + DECKS_GAP_X;
	  	int deltaY = cardHeight + DECKS_GAP_Y;
	  	int x, y;

	  	homeDecks = new SolitaireDeckRef[HOME_DECKS];
	  	dealtDecks = new SolitaireDeckRef[DEALT_DECKS];
	  	
	  	x = DECKS_GAP_X;
	  	y = DECKS_GAP_Y;
	  	// The third constructor argument is the deck type tested elsewhere: 0 base, 1 opened base,
	  	// 2 home, 3 dealt. Base and opened base share the top-left spot, are disabled, not
	  	// draggable and accept no cards.
	  	baseDeck = new SolitaireDeckRef( x, y, 0, this ); // Base deck
		baseDeck.setDeckDirections(0.2f, 0.1f, 	// Card to card distance 
									0, 0);		// Decks to card distance
		baseDeck._deckEnabled = false;
		baseDeck._dragEnabled = false;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;

	  	openedBaseDeck = new SolitaireDeckRef( x, y, 1, this ); // Opened base deck
		openedBaseDeck.setDeckDirections(0, 0, 	// Card to card distance 
									0.2f, 0.1f);		// Decks to card distance
		openedBaseDeck._deckEnabled = false;
		openedBaseDeck._dragEnabled = false;
		openedBaseDeck._acceptsCards = false;

		// Home decks start at the seventh column and step left, so with the numbers above they sit
		// at x = 617, 516, 415 and 314.
		x = deltaX * 6 + DECKS_GAP_X;
		for( int i = 0; i < homeDecks.length; i++, x -= deltaX )
		{
			homeDecks[i] = new SolitaireDeckRef( x, y, 2, this ); // Home deck
			homeDecks[i].setDeckDirections(0, 0, 	// Card to card distance 
										0, 0);		// Decks to card distance
			homeDecks[i].setDeckAttribute( 2 );
			homeDecks[i]._deckEnabled = true;
			homeDecks[i]._dragEnabled = true;
			homeDecks[i]._acceptsCards = true;
			homeDecks[i]._autoHomeEnabled = false;
			homeDecks[i].allowLeftHanded();
		}
		// Add home decks in reverse order
		for( int i = 0; i < homeDecks.length; i++ )
			allDecks.add( homeDecks[ homeDecks.length - 1 - i ] );

		int dir = 1;
	  	x = DECKS_GAP_X;
	  	// Left-handed mode mirrors only the dealt row: it starts at screenWidth - deltaX and steps
	  	// left, so dealtDecks[0] is rightmost.
	  	if( !_isLeftHanded )
	  	{
	  		dir = 1;
	  	}
	  	else
	  	{
	  		dir = -1;
	  		x = screenWidth - deltaX;
	  	}

	  	// The dealt row starts at cardHeight + 3 gaps, below the top row.
	  	y = deltaY + 2 * DECKS_GAP_Y;
	  	for( int i = 0; i < DEALT_DECKS; i++, x += dir * deltaX )
	  	{
	  		dealtDecks[i] = new SolitaireDeckRef( x, y, 3, this ); // Dealt deck
	  		dealtDecks[i].setDeckAttribute( 2 );
	  		dealtDecks[i].setDeckDirections(0, 3, // Card to card distance 
	  										0, 14); // Decks to card distance
	  		dealtDecks[i]._deckEnabled = true;
	  		dealtDecks[i]._dragEnabled = true;
	  		dealtDecks[i]._acceptsCards = true;
	  		dealtDecks[i]._autoHomeEnabled = true;
			dealtDecks[i].allowLeftHanded();
	  		allDecks.add( dealtDecks[i] );
	  	}
	}
	
	@Override
	public void onDealCards()
	{
		// Phase one deals a triangle: round i gives one card to each of dealtDecks[6] down to
		// dealtDecks[i], so deck k gets k + 1 cards (28 in all), and only each top card is turned
		// face up.
		for( int i = 0; i < DEALT_DECKS; i++ )
		{
			for( int j = 0; j < DEALT_DECKS - i; j++ )
			{
				SolitaireCardRef topCard = baseDeck.getTopCard();
				// Each card starts one card height plus 2 above y = 0, at its target deck's x,
				// before moveCard puts it on the pile.
				topCard.setPosition( dealtDecks[ DEALT_DECKS - j - 1 ]._originX, -cardHeight - 2 );
				baseDeck.moveCard( topCard, dealtDecks[ DEALT_DECKS - j - 1 ] );	
			}
		}
		for( int i = 0; i < DEALT_DECKS; i++ )
		{
			dealtDecks[i].getTopCard().setFacedUp( true, false );
		}
		
		// Phase two adds four face-up cards to each of decks 1 to 6 (24 cards), so dealtDecks[0]
		// ends with 1 card and dealtDecks[6] with 7 + 4 = 11; break only leaves the current round
		// once baseDeck is empty.
		for( int i = 0; i < 4; i++ )
		{
			for( int j = 1; j < DEALT_DECKS; j++ )
			{
				SolitaireCardRef topCard = baseDeck.getTopCard();
				if( topCard == null )
					break;	// No cards left in the base deck
				topCard.setPosition( dealtDecks[ j ]._originX, -cardHeight - 2 );
				baseDeck.moveCard( topCard, dealtDecks[ j ] );	
				dealtDecks[j].getTopCard().setFacedUp( true, false );
			}
		}
	}
	
	/**
	 * Unlike tryCardToHome, a double-click sends the card to the first accepting home deck without
	 * the suit-group count, then lets autoHomeMove continue.
	 */
	@Override
	public void onCardDoubleClick( SolitaireCardRef card )
	{
		for( int i = 0; i < HOME_DECKS; i++ )
		{
			if( isCardAcceptable( homeDecks[i], card ) )
			{
				moveCardToHome( homeDecks[i], card );
				autoHomeMove();
				break;
			}
		}
	}

	/**
	 * Chooses the card a drag starts from, using only the touched card's deck: non-dealt decks
	 * return the touched card, and a dealt pile with a face-down top card returns null.
	 */
	@Override
	public SolitaireCardRef onGetBottomCard( SolitaireCardRef source )
	{
		SolitaireDeckRef parent = source._deckRef;

		if( parent._deckType != 3 ) // Only dealt decks allow moving several cards
			return source;

		int cardsCount = parent._cards.size();
		int firstPossibleCard = -1;
		int i = cardsCount - 1;
		// Walks down from the top while cards are face up; firstPossibleCard ends at the deepest
		// card of that face-up run.
		while( i >= 0 && parent._cards.get( i )._isFacedUp )
			firstPossibleCard = i--;

		if( firstPossibleCard < 0 )
			return null; // No faced up cards

		// Walks back up and returns the first card that another enabled, card-accepting deck in
		// _allDecks would take, else the top card; e.g. for [down, down, 9, 5, 3] it tests the 9,
		// then the 5, and returns the 3 unchecked.
		i = firstPossibleCard;
		SolitaireCardRef card;
		while( true )
		{
			card = parent._cards.get( i );
			if( cardsCount - 1 == i )
				break;

			for( SolitaireDeckRef otherDeck : _allDecks )
			{
				if( otherDeck != parent && otherDeck._acceptsCards && otherDeck._deckEnabled )
				{
					if( isCardAcceptable( otherDeck, card ) )
						return card;
				}
			}
			i++;
		}
		return card;
	}

	/**
	 * Returns the highest index, from the top of fromDeck down to droppedCardIndex, whose card
	 * toDeck accepts by its own isCardAcceptable; e.g. with 5 cards and droppedCardIndex 2 it
	 * tries 4, 3, then 2. Returns -1 when none fits or a check throws, after reporting both decks.
	 */
	@Override
	public int onGetDropIndex( SolitaireDeckRef toDeck, SolitaireDeckRef fromDeck, int droppedCardIndex )
	{
		for( int i = fromDeck._cards.size() - 1; i >= droppedCardIndex; i-- )
		{
			try
			{
				boolean cardIsAcceptable = toDeck.isCardAcceptable(fromDeck._cards.get(i));
				if (cardIsAcceptable)
				{
					return i;
				}
			} catch (Throwable throwable) {
				collectReportWithDecks("onGetDropIndex Failed. startIndex: " + droppedCardIndex + ", src:" + fromDeck + ", dst:" + toDeck );
				break;
			}
		}
		return -1;
	}
	
	@Override
	public boolean isGameFinished()
	{
		// The sum names home indices 0 to 3 directly, matching HOME_DECKS = 4.
		return CARDS_COUNT == homeDecks[0]._cards.size() + homeDecks[1]._cards.size() +
				homeDecks[2]._cards.size() + homeDecks[3]._cards.size(); 
	} 
	
	@Override
	public boolean isCardAcceptable( SolitaireDeckRef toDeck, SolitaireCardRef card )
	{
		SolitaireCardRef topCard = toDeck.getTopCard();
		int cardValue = card._value;
		int topCardValue = topCard != null ? topCard._value : -1;
		int cardSuit = card._suit;
		// With no top card, topCardValue is -1 and topCardSuit copies the card's own suit.
		int topCardSuit = topCard != null ? topCard._suit : cardSuit;
		
		if( toDeck._deckType == 2 ) // Home deck
		{
			// Home decks take single cards only: the card must be the top of its own deck. An
			// empty home deck takes value 0, otherwise the same suit one higher.
			if( card != card._deckRef.getTopCard() )
				return false;

			if( null == topCard )
				return 0 == cardValue;

			return cardSuit == topCardSuit && topCardValue + 1 == cardValue;
		}
		else
		{
			// An empty dealt deck takes only value 12. Because the value test below runs first, an
			// empty deck of another type fails at topCardValue == -1 for any value of 0 or more
			// and never reaches topCard._isFacedUp.
			if( null == topCard && toDeck._deckType == 3 ) // Empty dealt deck
				return 12 == cardValue;
			
			return (topCardValue == cardValue + 1) && topCard._isFacedUp &&
							suitMap[cardSuit][topCardSuit];
		}
	}

	@Override
	public int tryCardToHome( SolitaireCardRef card )
	{
		boolean moved = false;
		for( int i = 0; i < HOME_DECKS; i++ )
		{
			if( isCardAcceptable( homeDecks[i], card ) )
			{
				int lvlBefore = card._value;
				// A card above value 0 goes home only when at least two other home decks show
				// opposite-group top cards of value lvlBefore - 1 or more; e.g. a 5 of suit 0
				// needs suit 1 and 2 piles at 4 or higher. A short count moves on to the next home
				// deck.
				if( lvlBefore > 0 )
				{
					int count = 0, j = 0;
					for( ; j < HOME_DECKS && count < 2; j++ )
					{
						if( j != i )
						{
							SolitaireCardRef cRef = homeDecks[j].getTopCard();
							if( cRef != null )
								if( suitMap[card._suit][cRef._suit] &&
									lvlBefore - 1 <= cRef._value )
									count++;
						}
					}
					if( count < 2 )
						continue;
				}
				card.setCardState( 0 );
				moveCardToHome( homeDecks[i], card );
				moved = true;
				break;
			}
		}
		// Returns 1 when the card was moved and 0 otherwise.
		return moved ? 1 : 0;
	}
}
