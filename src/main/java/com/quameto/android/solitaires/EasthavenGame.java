/*
 * Sets up and plays a seven-column solitaire on top of ExternalGame. init stores the activity in A
 * and fills its suit table and layout constants. onCreateDecks builds a base deck, four home decks
 * and seven columns, and the deal and click handlers then move cards between them through A.
 * isCardAcceptable holds the placement rules and is reused by the double-click, auto-home,
 * bottom-card and drop logic, so changing it changes all of them. init must run first, because
 * every other method reads A.
 */
package com.quameto.android.solitaires;

import java.util.ArrayList;

public class EasthavenGame extends ExternalGame {

	@Override
	public void init(StubActivity caller) {
		A = caller;
		// suitMap[a][b] is true only when a and b fall in different pairs of {0,3} and {1,2};
		// columns and the auto-home check use it to require alternating suits.
		boolean[][] suitMap_th = {{false, true, true, false},
								  {true, false, false, true},
								  {true, false, false, true},
								  {false, true, true, false}};
		
		A.suitMap = suitMap_th;
		A.CARD_HEIGHT = 90; A.CARD_WIDTH = 60; A.DEALED_DECKS = 7; A.DECKS_GAP_X = 8;
		A.DECKS_GAP_X_UP = 8; A.DECKS_GAP_Y = 5; A.SUITS_COUNT = 4; A.VALUES_COUNT = 13;
		// CARDS_COUNT comes to 4 * 13 = 52, the total that isGameFinished checks the home decks
		// against.
		A.HOME_DECKS = 4; A.CARDS_COUNT = A.SUITS_COUNT * A.VALUES_COUNT;
	}

	@Override
	public void onCreateDecks() {
		// Splits the leftover width into eight equal gaps around seven columns; for example, a
		// 480-wide screen gives (480 - 420) / 8 = 7.
		A.DECKS_GAP_X = (A.SCREEN_WIDTH - A.CARD_WIDTH * 7) / 8;
		int CARD_STEP_X = A.CARD_WIDTH + A.DECKS_GAP_X;
		int CARD_STEP_Y = A.CARD_HEIGHT + A.DECKS_GAP_Y;
		
		int origXPos = A.DECKS_GAP_X;
		int origYPos = A.DECKS_GAP_Y;
		int curPosX = origXPos;
		int curPosY = origYPos;
		
		int i;
		
		A.homeDecks = new SolitaireDeckRef[A.HOME_DECKS];
		A.dealedDecks = new SolitaireDeckRef[A.DEALED_DECKS];
		
		A.baseDeck = new SolitaireDeckRef(curPosX, curPosY, 0, A);
		A.baseDeck.setDeckDirections(1.f/5.f, 1.f/10.f, 0, 0);
		A.baseDeck._deckEnabled = true;
		A.baseDeck._dragEnabled = true;
		A.baseDeck._acceptsCards = false; //cards can't be dropped onto the base deck
		A.baseDeck._autoHomeEnabled = false;
		A.baseDeck.allowLeftHanded();
		A.allDecks.add(A.baseDeck);
		A.mainLayout.removeView(A.baseDeck._attributeImage);
		
		// The type-1 deck sits on the base deck's spot and is never added to allDecks, so searches
		// over that list skip it.
		A.openedBaseDeck = new SolitaireDeckRef(curPosX, curPosY, 1, A);
		A.openedBaseDeck.setDeckDirections(0, 0, 1.f/5.f, 1.f/10.f);
		A.openedBaseDeck._deckEnabled = false;
		A.openedBaseDeck._dragEnabled = false;
		A.openedBaseDeck._acceptsCards = false;
		A.openedBaseDeck.allowLeftHanded();
		A.mainLayout.removeView(A.openedBaseDeck._attributeImage);
		
		// Home decks start at column 6 and step left, so homeDecks[0] is the rightmost and
		// homeDecks[3] sits at column 3.
		curPosX = origXPos + 6 * CARD_STEP_X;
		for(i = 0; i < A.homeDecks.length; i++){
			A.homeDecks[i] = new SolitaireDeckRef(curPosX, curPosY, 2, A);
			A.homeDecks[i].setDeckDirections(0, 0, 0, 0);
			A.homeDecks[i].setDeckAttribute(2);
			A.homeDecks[i]._deckEnabled = true;
			A.homeDecks[i]._dragEnabled = true;
			A.homeDecks[i]._acceptsCards = true;
			A.homeDecks[i]._autoHomeEnabled = false;
			A.homeDecks[i].allowLeftHanded();
			curPosX -= CARD_STEP_X;
		}
		
		// Adding them in reverse index order puts the home decks into allDecks from left to right.
		for(i = 0; i < A.homeDecks.length; i++) {
			A.allDecks.add(A.homeDecks[A.homeDecks.length - 1 - i]);
		}
		
		// Columns start one card row plus a gap below the top row.
		curPosX = origXPos; curPosY = origYPos*2 + CARD_STEP_Y;
		for(i = 0; i < A.DEALED_DECKS; i++){
			A.dealedDecks[i] = new SolitaireDeckRef(curPosX, curPosY, 3, A);
			A.dealedDecks[i].setDeckAttribute(2);
			A.dealedDecks[i].setDeckDirections(0, 3, 0, 14);
			A.dealedDecks[i]._deckEnabled = true;
			A.dealedDecks[i]._dragEnabled = true;
			A.dealedDecks[i]._acceptsCards = true;
			A.dealedDecks[i]._autoHomeEnabled = true;
			A.dealedDecks[i].allowLeftHanded();
			A.allDecks.add(A.dealedDecks[i]);
			curPosX += CARD_STEP_X;
		}
	}

	@Override
	public void onCreateAllCards() {
		SolitaireCardRef tmpCard;
		for(int j = 0; j < A.SUITS_COUNT; j++)
			for(int k = 0; k < A.VALUES_COUNT; k++){
				// Cards are created in suit-major order into openedBaseDeck, while the deal draws
				// from baseDeck.
				tmpCard = new SolitaireCardRef(j, k, 0, 0, false, A);
				A.openedBaseDeck.addCard(tmpCard);
			}
	}

	@Override
	public void onDealCards() {
		int i, j;
		SolitaireCardRef dealingCard;
		// Three rounds of one card per column place 21 cards, each starting just above the screen
		// at its column's x. baseDeck must hold at least 21 cards, because getTopCard is not
		// checked for null here.
		for(i = 0; i < 3; i++)
			for(j = 0; j < A.DEALED_DECKS; j++){
				dealingCard = A.baseDeck.getTopCard();
				dealingCard.setPosition(A.dealedDecks[j]._originX, -A.CARD_HEIGHT - 2);
				A.baseDeck.moveCard(dealingCard, A.dealedDecks[j]);
			}
		// Only the last card dealt to each column is turned face up.
		for(i = 0; i < A.DEALED_DECKS; i++){
			dealingCard = A.dealedDecks[i].getTopCard();
			dealingCard.setFacedUp(true);
		}
	}

	@Override
	public void onCardClick(SolitaireCardRef clickedCard) {
	}

	@Override
	public void onCardDoubleClick(SolitaireCardRef clickedCard) {
		// The first home deck in index order that accepts the card takes it, and auto-home may
		// then carry further cards.
		for(int i = 0; i < A.HOME_DECKS; i++)
			if(isCardAcceptable(A.homeDecks[i], clickedCard)){
				A.moveCardToHome(A.homeDecks[i], clickedCard);
				A.autoHomeMove();
				break;
			}
	}

	@Override
	public void onBaseClick(SolitaireDeckRef clickedDeck) {
		int i;
		SolitaireCardRef dealingCard;
		// Deals one face-up card per column from left to right, stopping early when the base runs
		// out. The move count and undo snapshot are taken after the deal and before auto-home.
		for(i = 0; i < A.DEALED_DECKS; i++){
			dealingCard = A.baseDeck.getTopCard();
			if(dealingCard == null)
				break;
			dealingCard.setPosition(A.dealedDecks[i]._originX, -A.CARD_HEIGHT - 2);
			A.baseDeck.moveCard(dealingCard, A.dealedDecks[i]);
			dealingCard.setFacedUp(true);
		}
		A.incrementUserMoves();
		A.saveUndo();
		A.autoHomeMove();
	}

	@Override
	public void onEmptyBaseClick() {
	}

	@Override
	public boolean isCardAcceptable(SolitaireDeckRef clickedDeck, SolitaireCardRef clickedCard) {
		boolean isDropEnabled = false;
		SolitaireCardRef topCard = clickedDeck.getTopCard();
		int cardValue = clickedCard._value,
			topValue = topCard != null ? topCard._value : -1,
			cardSuit = clickedCard._suit,
			topSuit = topCard != null ? topCard._suit : cardSuit;
		int deckTypeTmp = clickedDeck._deckType;
		// A home deck takes only the top card of the card's current deck: an ace (value 0) when
		// empty, otherwise the same suit one value higher.
		if(deckTypeTmp == 2){
			if(clickedCard == clickedCard._deckRef.getTopCard())
				if(topCard == null){
					if(cardValue == 0)
						isDropEnabled = true;
				}
				else{
					if(cardSuit == topSuit)
						if(topValue + 1 == cardValue)
							isDropEnabled = true;
				}
		}else {
			// An empty column takes only a king (value 12). Elsewhere the card must be one lower
			// than a face-up top card of a compatible suit. With no top card, topValue is -1,
			// which no value plus one can equal, so topCard is never dereferenced. For example,
			// value 5 of suit 0 onto value 6 of suit 1 passes because suitMap[0][1] is true.
			if(topCard == null && deckTypeTmp == 3){
				if(cardValue == 12)
					isDropEnabled = true;
			}
			else{
				if(topValue == cardValue + 1 && topCard._isFacedUp){
					isDropEnabled = A.suitMap[cardSuit][topSuit];
				}
			}
		}
		return isDropEnabled;
	}

	@Override
	public int tryCardToHome(SolitaireCardRef card) {
		int topColorsCount = 0;
		int value = card._value;
		int suit = card._suit;
		int k;
		SolitaireCardRef topCard;
		for(int i = 0; i < A.HOME_DECKS; i++)
			if(isCardAcceptable(A.homeDecks[i], card)){
				// above a two, move home only when two other home decks of matching colour are high enough
				if(value > 1){
					topColorsCount = 0;
					for(int j=0; j<A.HOME_DECKS && topColorsCount < 2; j++){
						k = j;
						if (k == i)
							continue;
						topCard =  A.homeDecks[k].getTopCard();
						if(topCard == null)
							continue;
						if(!A.suitMap[suit][topCard._suit])
							continue;
						if(value - 1 <= topCard._value)
							topColorsCount++;
					}
					if(topColorsCount < 2)
						continue;
				}
				// Returns 1 after a single move; 0 means no home deck took the card or the count
				// fell short.
				card.setCardState(0);
				A.moveCardToHome(A.homeDecks[i], card);
				return 1;
			}
		return 0;
	}

	@Override
	public boolean checkForNoMoves() {
		return false;
	}

	@Override
	public boolean dropCards(SolitaireCardRef card) {
		return superDropCards(card);
	}

	@Override
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef clickedCard) {
		SolitaireCardRef resultCard = clickedCard, tmpCard;
		SolitaireDeckRef clickedDeck = clickedCard._deckRef;
		if(clickedDeck._deckType != 3)
			return resultCard;
		int i, j, size, movingIdx, cardValue, suitValue, reqValue, reqSuit;
		size = clickedDeck._cards.size();
		if(size == 1)
			return resultCard;
		cardValue = clickedCard._value;
		suitValue = clickedCard._suit;
		// Starting just below the deck's top and moving down, each step requires the lower card to
		// be face up, suit-compatible and one value higher. The loop therefore ends at the bottom
		// of that descending run.
		for(i = size-1; i>=0; i--){
			if(i == 0){resultCard = clickedCard;break;}
			tmpCard = clickedDeck._cards.get(i - 1);
			reqValue = cardValue + 1;
			reqSuit = suitValue;
			if(!tmpCard._isFacedUp || !A.suitMap[reqSuit][tmpCard._suit]
										 || reqValue != tmpCard._value){
				resultCard = clickedCard;
				break;
			}
			cardValue = tmpCard._value;
			suitValue = tmpCard._suit;
			clickedCard = tmpCard;
		}
		if((movingIdx = clickedDeck._cards.indexOf(resultCard)) < 0)
			return null;
		resultCard = clickedDeck._cards.get(movingIdx);
		if(size == movingIdx + 1)
			return resultCard;
		// Working from the run's bottom upward, returns the first card that some other enabled,
		// accepting deck will take; if no deck does, the loop leaves the deck's top card.
		for(j = movingIdx + 1; j < size; j++){
			i = 0;
			for(SolitaireDeckRef deck : A._allDecks){
				if(deck == clickedDeck || !deck._acceptsCards)
					continue;
				if(!deck._deckEnabled)
					continue;
				if(isCardAcceptable(deck, resultCard)){
					i++;
					break;
				}
			}
			if(i > 0)
				break;
			resultCard = clickedDeck._cards.get(j);
		}
		return resultCard;
	}

	@Override
	public int onGetDropIndex(SolitaireDeckRef dropDeck, SolitaireDeckRef clickedDeck, int clickedCardIdx) {
		int i, indexToDrop = -1, clickedDeckSize = clickedDeck._cards.size();
		SolitaireCardRef topCard;
		// Scans from the top down to clickedCardIdx and returns the highest index the drop deck
		// accepts, or -1 if there is none.
		for(i = clickedDeckSize - 1; i>=clickedCardIdx; i--){
			topCard = clickedDeck._cards.get(i);
			if(dropDeck.isCardAcceptable(topCard)){
				indexToDrop = i;
				break;
			}
		}
		return indexToDrop;
	}

	@Override
	public boolean loadUndo() {
		return superLoadUndo();
	}

	@Override
	public boolean isGameFinished() {
		A.resetSelection();
		A.initSelectedDeck();
		// Counts only the four fixed home indices, so HOME_DECKS must stay 4.
		return A.CARDS_COUNT == A.homeDecks[0]._cards.size() + A.homeDecks[1]._cards.size() + A.homeDecks[2]._cards.size() + A.homeDecks[3]._cards.size();
	}

	@Override
	public void autoHomeMove() {
		autoHomeMove(true);
	}

	@Override
	public void autoHomeMove(boolean sync) {
		superAutoHomeMove(sync);
	}

	@Override
	public ArrayList<Integer> calculateAchievement(boolean _isScoringVegas,
												   int _dealBy, long points, int _rotationsCount, int _movesCount, int secCount) {
		ArrayList<Integer> arr = new ArrayList<Integer>();
		if(secCount < 180)
			arr.add(R.string.achievementFastSolution);
		arr.add(R.string.achievementFirstWin);
		// Thresholds are cumulative: 5000 points adds all three point achievements, after the
		// first-win entry that is always added.
		if(points >= 5000){
			arr.add(R.string.achievement5000Points);
		}
		if(points >= 1000){
			arr.add(R.string.achievement1000Points);
		}
		if(points >= 500){
			arr.add(R.string.achievement500Points);
		}
		return arr;
	}

	@Override
	public boolean forceAutoPlacement() {
		return false;
	}

}
