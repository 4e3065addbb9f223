/*
 * Runs a sorting solitaire over fifteen columns: 52 cards are dealt into thirteen of them, and
 * play moves single top cards onto empty columns or onto cards of the same value. onCreateDecks
 * lays the columns out in two rows and onDealCards fills them. isCardAcceptable and onGetDropIndex
 * restrict each move to one matching card, and isGameFinished checks that every non-empty column
 * is a full set of four.
 */
package com.quameto.android.solitaires;

public class FifteenPuzzleGame extends CardGameActivity
{

  public FifteenPuzzleGame()
  {
    DEALT_DECKS = 15;
    SUITS_COUNT = 4;
    VALUES_COUNT = 13;
	CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;  
	_isBackPresent = false; 
  }

  @Override
  public void onCreateDecks()
  {
    // Spaces for eight columns, the width of the top row; e.g. width 720 and card width 80 give
    // (720 - 640) / 9 = 8 pixels.
    DECKS_GAP_X = (screenWidth - cardWidth * 8) / (8 + 1);
    DECKS_GAP_Y = (int) (5 * kY);
    int cardGapX = cardWidth + DECKS_GAP_X;
    int cardGapY = cardHeight + DECKS_GAP_Y;
    int curGapX = DECKS_GAP_X;
    int curGapY = cardGapY * 2;

    dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

    //Create initial drop zone
    baseDeck = new SolitaireDeckRef(curGapX, curGapY, 0, this);
    baseDeck.setDeckDirections(0.1f, 0.1f, 0, 0);
    // The stock only feeds the deal and is never placed in allDecks.
    baseDeck._deckEnabled = false;
    baseDeck._dragEnabled = false;
    baseDeck._acceptsCards = false;
    baseDeck._autoHomeEnabled = false;

    //Create drop zone for dropped decks
    openedBaseDeck = new SolitaireDeckRef(curGapX, curGapY, 1, this);
    openedBaseDeck.setDeckDirections(0, 0, 0.1f, 0.1f);
    openedBaseDeck._deckEnabled = false;
    openedBaseDeck._dragEnabled = false;
    openedBaseDeck._acceptsCards = false;
    openedBaseDeck._autoHomeEnabled = false;

    //Create Dealt Decks
    curGapX = DECKS_GAP_X;
    // The top row of eight columns sits 2 pixels from the top edge.
    curGapY = 2;
    for (int i = 0; i < 8; i++) {
      SolitaireDeckRef deck = new SolitaireDeckRef(curGapX, curGapY, 3, this);
      deck.setDeckAttribute(17);
      deck.setDeckDirections(0, 3, 0, 14);
      deck._deckEnabled = true;
      deck._dragEnabled = true;
      deck._acceptsCards = true;
      deck._autoHomeEnabled = false;

      allDecks.add(deck);
      dealtDecks[i] = deck;
      curGapX += cardGapX;
    }

    // The second row of seven starts half a step to the right, centring it under the first.
    curGapX = DECKS_GAP_X + cardGapX / 2;
    curGapY = DECKS_GAP_Y + cardGapY;
    // Portrait screens push the second row further down; in landscape its y is capped at two card
    // heights.
    if (screenHeight > screenWidth) {
      curGapY += (int) (kY * 105);
    }
    else {
      curGapY = Math.min(curGapY + (int) (kY * 42), cardHeight * 2);
    }

    for (int i = 8; i < DEALT_DECKS; i++) {
      SolitaireDeckRef deck = new SolitaireDeckRef(curGapX, curGapY, 3, this);
      deck.setDeckAttribute(17);
      deck.setDeckDirections(0, 3, 0, 14);
      deck._deckEnabled = true;
      deck._dragEnabled = true;
      deck._acceptsCards = true;
      deck._autoHomeEnabled = false;

      allDecks.add(deck);
      dealtDecks[i] = deck;
      curGapX += cardGapX;
    }
  }

  @Override
  public void onDealCards()
  {
    for (int k = 0; k < 4; k++)
      for (int i = 0; i < DEALT_DECKS; i++) {
        // Columns 3 and 4 stay empty as free spaces; the other thirteen get four cards each, 52 in
        // all.
        if (i == 3 || i == 4)
          continue;
        SolitaireCardRef card = baseDeck.getTopCard();
        baseDeck.moveCard(card, dealtDecks[i]);
      }
    wasteCardsAndUpdateDecksSelections();
  }

  @Override
  public int onGetDropIndex(SolitaireDeckRef destDeck, SolitaireDeckRef sourceDeck, int dropIndex)
  {
    try {
      int size = sourceDeck._cards.size() - 1;
      // Only the source's top card may move; a deeper dropIndex is ignored.
      if (destDeck.isCardAcceptable(sourceDeck._cards.get(size))) {
        return size;
      }
    }
    catch (Throwable e) {
      collectReportWithDecks("onGetDropIndex Failed. startIndex: " + dropIndex + ", src:" + sourceDeck + ", dst:" + destDeck);
    }

    return -1;
  }


  @Override
  protected boolean isGameFinished()
  {
    boolean result = true;
    for (int i = 0; i < DEALT_DECKS; i++) {
      if (dealtDecks[i]._cards.size() == 0) {
        continue;
      }
      /*Every non-empty column must hold four cards of the same value*/
      if (dealtDecks[i]._cards.size() != 4) {
        return false;
      }
      else {
        SolitaireCardRef cardA = dealtDecks[i].getTopCard();
        // Compares each card with the one above it, so all four must share the top card's value.
        for (int kk = 3; kk > 0; kk--) {
          SolitaireCardRef cardB = dealtDecks[i]._cards.get(kk - 1);
          if (cardA._value == cardB._value) {
            cardA = cardB;
            continue;
          }
          return false;
        }
      }
    }
    return result;
  }

  @Override
  public boolean isCardAcceptable(SolitaireDeckRef deck, SolitaireCardRef card)
  {
    SolitaireCardRef topCard = deck.getTopCard();
    int value = card._value;
    int topValue = topCard == null ? -1 : topCard._value;

    // An empty column takes any card.
    if (topCard == null)
      return true;

    // Otherwise the card must match the top value and the column must hold fewer than four.
    return topValue == value && deck._cards.size() < 4;
  }

  @Override
  public boolean dropCards(SolitaireCardRef card)
  {
    // Each drop adds 2 points before handing the move to the base class.
    addScores(2);
    return super.dropCards(card);
  }

}
