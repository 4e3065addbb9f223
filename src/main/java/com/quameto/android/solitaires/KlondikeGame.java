/*
 * Klondike solitaire layout and rules on top of CardGameActivity. The constructor fixes a 52-card,
 * four-suit, seven-column setup. onCreateDecks builds and positions the stock, waste, four home
 * and seven tableau decks and registers them in allDecks, and onDealCards then deals the tableau
 * from the stock. The remaining overrides answer questions about moves, scoring and the end of the
 * game, most of them through isCardAcceptable. onCreateDecks must run before every other hook,
 * since they all read the deck fields it fills.
 */
package com.quameto.android.solitaires;

import com.quameto.android.russiancell.R;

import java.util.ArrayList;

public class KlondikeGame extends CardGameActivity 
{		
	public KlondikeGame() {
		super();
		
		// Rows are the moving card's suit and columns the suit of the card it lands on (see
		// isCardAcceptable and tryCardToHome); true marks exactly the pairs that mix C or S with D
		// or H.
		suitMap = new boolean[][] 
				   		 {
				           /*         C,    D,     H,     S  */ 
								{ false,  true,  true, false }, //C
								{ true , false, false,  true }, //D
								{ true , false, false,  true }, //H
								{ false,  true,  true, false }, //S
				   		 };
				   		 
		DEALT_DECKS = 7;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;
		HOME_DECKS = 4;
		CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
		MAX_SCORES = 97;
		
		shouldRevertOnClick = true;
	}

	@Override
	public void onCreateDecks() {
		int xPos;
		float offsetX;
		float offsetY;
		int xPosHomeOffset;
		int yPosHomeOffset;
		int xPosShift;
		
		// Spreads the width left over by seven cards into eight equal gaps; for a 720-pixel screen
		// with 90-pixel cards that is 90 / 8, about 11 pixels.
		DECKS_GAP_X = (screenWidth - (cardWidth * DEALT_DECKS)) / (DEALT_DECKS + 1);
		DECKS_GAP_Y = (int)(kY * 5.0f);
		
		xPosHomeOffset = DECKS_GAP_X + cardWidth;
		yPosHomeOffset = DECKS_GAP_Y + cardHeight;
		xPos = DECKS_GAP_X;
		xPosShift = xPos;
		offsetX = 0;
		offsetY = 0;
		// From here xPos is the x of the rightmost column, used as the starting column when the
		// tableau is laid out left-handed.
		xPos = screenWidth - xPos - cardWidth;
		
		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];
		
		// deck types: 0 - base, 1 - opened base, 2 - home, 3 - dealt
		baseDeck = new SolitaireDeckRef(xPosShift, DECKS_GAP_Y, 0, this);
		baseDeck.setDeckAttribute(1);
		baseDeck.setDeckDirections(0.2f, 0.1f, offsetX, offsetY);
		baseDeck._deckEnabled = true;
		baseDeck._dragEnabled = true;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;
		baseDeck.allowLeftHanded();
		allDecks.add(baseDeck);
		// The waste deck sits one column pitch plus half a gap further right, but at least 1.2
		// card widths; with 90-pixel cards and 11-pixel gaps that is max(106, 108) = 108.
		xPosShift = (int)(xPosShift + Math.max(xPosHomeOffset + (DECKS_GAP_X >> 1), 
				                               cardWidth * 1.2f)); 
		
		// Landscape gives offsets 0 and 5 and portrait 14 and 0; they are passed to
		// setDeckDirections as offsetY then offsetX.
		offsetX = screenHeight < screenWidth ? 0F : 14F;
		offsetY = screenHeight < screenWidth ? 5F : 0F;
		openedBaseDeck = new SolitaireDeckRef(xPosShift, DECKS_GAP_Y, 1, this);
		openedBaseDeck.setDeckDirections(0.2f, 0F, offsetY, offsetX);
		openedBaseDeck.setDeckAttribute(17);
		openedBaseDeck._deckEnabled = true;
		openedBaseDeck._dragEnabled = true;
		openedBaseDeck._acceptsCards = false;
		openedBaseDeck.allowLeftHanded();
		allDecks.add(openedBaseDeck);
		
		// home decks are laid out from the right edge to the left
		xPosShift = DECKS_GAP_X + xPosHomeOffset * (DEALT_DECKS - 1);
		int i;
		for( i=0; i<homeDecks.length; ++i ) {
			homeDecks[i] = new SolitaireDeckRef(xPosShift, DECKS_GAP_Y, 2, this);
			homeDecks[i].setDeckDirections(0F, 0F, 0F, 0F);
			homeDecks[i].setDeckAttribute(2);
			homeDecks[i]._deckEnabled = true;
			homeDecks[i]._dragEnabled = true;
			homeDecks[i]._acceptsCards = true;
			homeDecks[i]._autoHomeEnabled = false;
			homeDecks[i].allowLeftHanded();

			xPosShift -= xPosHomeOffset;
		}
		// homeDecks[0] is the rightmost, so adding them in reverse puts them into allDecks in
		// left-to-right order.
		for( i=0; i<homeDecks.length; ++i ) {
			allDecks.add(homeDecks[homeDecks.length-1-i]);
		}
		
		// Left-handed play starts the tableau at the rightmost column and steps left by one column
		// pitch, so dealtDecks[0] is at the right edge instead of the left.
		xPosShift = _isLeftHanded ? xPos : DECKS_GAP_X;
		offsetX = _isLeftHanded ? -xPosHomeOffset : xPosHomeOffset;
		// xPosHomeOffset is reused as the tableau row's y: three vertical gaps plus one card
		// height below the top.
		xPosHomeOffset = (DECKS_GAP_Y << 1) + yPosHomeOffset;
		for( i=0; i<DEALT_DECKS; ++i ) {
			dealtDecks[i] = new SolitaireDeckRef(xPosShift, xPosHomeOffset, 3, this);
			dealtDecks[i].setDeckAttribute(2);
			dealtDecks[i].setDeckDirections(0, 2.5f, 0.0f, 14.0f);
			dealtDecks[i]._deckEnabled = true;
			dealtDecks[i]._dragEnabled = true;
			dealtDecks[i]._acceptsCards = true;
			dealtDecks[i]._autoHomeEnabled = true;
			dealtDecks[i].allowLeftHanded();

			allDecks.add(dealtDecks[i]);
			xPosShift += offsetX;
		}
	}

	@Override
	public void onDealCards() {
		int i, j;
		SolitaireCardRef card;

		// cut pile deal
		for( i=0; i<DEALT_DECKS; ++i ) {
			// Pass i drops one card on each of the last 7 - i columns, right to left, so column k
			// ends with k + 1 cards (1 to 7, 28 in all); the stock must hold at least 28 cards
			// because getTopCard is used unchecked.
			for( j=0; j<(DEALT_DECKS-i); ++j ) {
				card = baseDeck.getTopCard();
				baseDeck.moveCard(card, dealtDecks[DEALT_DECKS-j-1]);
			}
		}
		// Only the top card of each column is turned face up; the rest stay face down.
		for( i=0; i<DEALT_DECKS; ++i ) {
			card = dealtDecks[i].getTopCard();
			card.setFacedUp(true, false);
		}
		
		wasteCardsAndUpdateDecksSelections();
	}

	@Override
	public void onCardDoubleClick(SolitaireCardRef card) {
		if( !card._deckRef._dragEnabled )
			return;
		// Homes are tried in index order and the first that accepts the card takes it;
		// autoHomeMove then follows up the move.
		for( int i=0; i<HOME_DECKS; ++i ) {
			if( isCardAcceptable(homeDecks[i], card) ) {
				moveCardToHome(homeDecks[i], card);
				autoHomeMove();
				break;
			}
		}
	}

	@Override
	public void onBaseClick(SolitaireDeckRef deck) {
		if( !deck._dragEnabled )
			return;
		
		SolitaireCardRef card;
		boolean forceBackMove = false;
		
		// Moves up to getDealBy() cards from the stock to the waste one at a time, turning each
		// face up, and stops early when the stock runs out.
		for( int i=0; i<gameStates.getDealBy(); ++i ) {
			card = deck.getTopCard();
			if( card == null ) {
				break;
			}
			deck.moveCard(card, openedBaseDeck);
			card.setFacedUp(true);
			
		}
		openedBaseDeck.lineUpCards();
		
		// forceBackMove stays false here, so the flag passed on is true only when dealing one card
		// at a time.
		finaliseMove(forceBackMove || (gameStates.getDealBy() == 1));
	}

	@Override
	public void onEmptyBaseClick() {
		revertBase();
	}

	@Override
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef card) {
		SolitaireDeckRef deckRef = card._deckRef;
		
		if( deckRef._deckType != 3 )  { // работаем с крайними правыми
			return card;
		}

		// Walks down from the top while cards are face up, leaving indexSplited at the lowest
		// face-up card, or at -1 when the top card is face down or the column is empty, in which
		// case null is returned.
		int indexSplited = -1;
		int index = deckRef._cards.size() - 1;
		final int lastIndex = index;
		for( ; index>=0; --index ) {
			card = deckRef._cards.get(index);
			if( !card._isFacedUp )
				break;
			indexSplited = index;
		}
		
		if( indexSplited < 0 ) {
			return null;
		}
		
		// find real bottom
		while( true ) {
			card = deckRef._cards.get(indexSplited);
			if( lastIndex == indexSplited )
				break;
			// Climbs from the lowest face-up card towards the top and returns the first card that
			// another enabled, accepting deck would take; the top card is returned without this
			// check. For face-up 9, 8, 7 where only the 8 fits elsewhere, the 8 is returned.
			for( SolitaireDeckRef anyDeckRef : _allDecks ) {
				if( (anyDeckRef != deckRef) && 
					anyDeckRef._acceptsCards &&
					anyDeckRef._deckEnabled &&
					isCardAcceptable(anyDeckRef, card) ) {
					return card;
				}
			}
			++indexSplited;
		}

		return card;
	}

	@Override
	public int onGetDropIndex(SolitaireDeckRef dstDeck, SolitaireDeckRef srcDeck, int startNDX) {
		int i;
		final int COUNT = srcDeck._cards.size();
		
		try {
			// Returns the index of the first card from startNDX upward that dstDeck accepts, else
			// -1.
			for( i=startNDX; i<COUNT; ++i ) {
				if( dstDeck.isCardAcceptable(srcDeck._cards.get(i)) ) {
					return i;
				}
			}
		} catch( Throwable solex ) {
			String msg = "onGetDropIndex Failed. startIndex: " + startNDX + ", src:" + srcDeck + ", dst:" + dstDeck;
			collectReportWithDecks(msg);
		}
		
		return -1;
	}
	
	@Override
	public void wasteCardsAndUpdateDecksSelections() {
		super.wasteCardsAndUpdateDecksSelections();
		// The base deck's attribute is refreshed after every waste-and-selection pass.
		refreshBaseDeckAttribute();
	}

	@Override
	protected boolean isGameFinished() {
		final int homeSize = homeDecks[0]._cards.size() + homeDecks[1]._cards.size() + 
		    				 homeDecks[2]._cards.size() + homeDecks[3]._cards.size();
		// Finished when all 52 cards are home, or, for seed 399999 alone, as soon as more than
		// three are.
		return ((gameStates.getSeed() == 399999L) && 
				(homeSize > 3)) ||
				(CARDS_COUNT == homeSize);
	}

	@Override
	public boolean isCardAcceptable(SolitaireDeckRef deckRef, SolitaireCardRef card2Compare) {
		SolitaireCardRef topCard;
		int valTop;
		int valCard;
		int suitTop;
		int suitCard;
		
		topCard = deckRef.getTopCard();
		// An empty target gives valTop -1 and borrows the card's own suit, so the suit test cannot
		// reject it and only the value rules decide.
		valTop = topCard != null ? topCard._value : -1;
		valCard = card2Compare._value;
		suitTop = topCard != null ? topCard._suit : card2Compare._suit;
		suitCard = card2Compare._suit;
		
		switch( deckRef._deckType ) {
		case 2 : // home deck
			// Only the top card of its deck may go home, never a run from inside a column.
			if( card2Compare != card2Compare._deckRef.getTopCard() ) {
				return false;
			}
			// On an empty home only value 0 is taken, and only by homeDecks[suit] unless
			// D.MULTIPLAY is false; any other value fails the final check because -1 + 1 is 0.
			if( (valCard == 0) && (topCard == null) ) {
				return (deckRef == homeDecks[suitCard]) || !D.MULTIPLAY;
			} else if( suitCard != suitTop ) {
				return false;
			}
			// Same suit and one higher: a home topped with value 4 accepts value 5.
			return ((valTop + 1) == valCard);
		default :
			// Tableau: an empty column takes only value 12; otherwise the top must be face up and
			// one higher, and suitMap must mark the pair, e.g. a C card of value 7 on an H card of
			// value 8.
			if( topCard == null ) {
				return (valCard == 12);
			}
			return ((valTop == (valCard + 1)) &&
					topCard._isFacedUp &&
					suitMap[suitCard][suitTop]);	
		}
	}

	@Override
	public int tryCardToHome(SolitaireCardRef card) {
		for( int i=0; i<HOME_DECKS; ++i ) {
			if( isCardAcceptable(homeDecks[i], card) ) {
				// a card above the second value goes home only if the other homes are far enough
				if( card._value > 1 ) {
					// Counts the other homes whose top suit suitMap pairs with the card and whose
					// value is at least the card's value minus one, stopping at 2; a value 4 card
					// therefore waits until two such homes reach 3.
					int count = 0;
					for( int j=0; j<HOME_DECKS && count < 2; ++j ) { // должно быть по крайней мере 2 карты меньшего значения и тип
						if( j != i ) {
							SolitaireCardRef topCard = homeDecks[j].getTopCard();
							if( topCard != null ) {
								if( suitMap[card._suit][topCard._suit] ) {
									if( (card._value - 1) <= topCard._value ) {
										++count;
									}
								}
							}
						}
					}
					if( count < 2 ) {
						continue;
					}
				}

				// The card state is reset before the move; a return of 1 means one card went home,
				// 0 that none did.
				card.setCardState(0);
				moveCardToHome(homeDecks[i], card);
				return 1;
			}
		}
		return 0;
	}

	@Override
	public ArrayList<Integer> calculateAchievement(boolean isMultiplayMode,
			long gameScores, int rotations, int moves, int seconds) {
		ArrayList<Integer> achievements = new ArrayList<Integer>();
		
		// Nothing is awarded unless all 52 cards are home.
		if( CARDS_COUNT != (homeDecks[0]._cards.size() + homeDecks[1]._cards.size() + 
							homeDecks[2]._cards.size() + homeDecks[3]._cards.size()) ) {
			return achievements;
		}
		
		// Under two minutes, under 120 moves and no stock rotations each earn one entry.
		if( seconds < 2*60 ) {
			achievements.add(Integer.valueOf(R.string.achievementFastSolution));
		}
		if( moves < 120 ) {
			achievements.add(Integer.valueOf(R.string.achievementShortSolution));
		}
		if( rotations < 1 ) {
			achievements.add(Integer.valueOf(R.string.achievementSingleRound));
		}
		
		if( !isMultiplayMode ) {
			// Point thresholds stack: 10000 or more adds all three entries, 6000 adds the 5000 and
			// 2000 ones; multiplay mode skips them.
			if( gameScores >= 10000) {
				achievements.add(Integer.valueOf(R.string.achievement10000Points));
			}
			if( gameScores >= 5000) {
				achievements.add(Integer.valueOf(R.string.achievement5000Points));
			}
			if( gameScores >= 2000) {
				achievements.add(Integer.valueOf(R.string.achievement2000Points));
			}
		}
		
		return achievements;
	}

	@Override
	public boolean forceAutoPlacement() {
		// Auto-placement is forced only once the stock is empty and every tableau card is face up;
		// the waste deck is not checked.
		if( baseDeck.getTopCard() != null ) {
			return false;
		}
		
		for( SolitaireDeckRef deckRef : dealtDecks ) {
			for( SolitaireCardRef card : deckRef._cards ) {
				if( !card._isFacedUp ) {
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public int calculateMultiplayScores() {
		// One point per face-up tableau card and two per home card, minus 7, so a fresh deal with
		// its seven face-up cards scores 0 and all 52 cards home give 104 - 7 = 97, the MAX_SCORES
		// value.
		int scores = 0;
		for( SolitaireDeckRef dealtDeck : dealtDecks ) {
			for( SolitaireCardRef card : dealtDeck._cards ) {
				if( card._isFacedUp ) {
					++scores;
				}
			}
		}
		for( SolitaireDeckRef homeDeck : homeDecks ) {
			scores += 2 * homeDeck._cards.size();
		}
		scores -= 7;
		
		return scores;
	}

	@Override
	public boolean isBaseRevertAllowed() {
		// Reverting is refused only in Vegas normal mode with scoring on, once _rotationsCount
		// reaches getDealBy() - 1: dealing by 3 allows rotations 0 and 1, and dealing by 1 allows
		// none.
		return !initialGameState.isVegas || 
			   !GameStates.normalState._isScoringOn ||
			   (GameStates._rotationsCount < (gameStates.getDealBy() - 1)) || !gameStates.isNormalMode();
	}
}
