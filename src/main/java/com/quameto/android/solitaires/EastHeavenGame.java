/*
 * Sets up and rules a seven-column solitaire with a stock, four home piles built up by suit from
 * value 0, and columns built down across the two suit groups in suitMap. The constructor fixes the
 * counts, onCreateDecks lays out and registers the decks, and onDealCards fills the columns.
 * isCardAcceptable is the move rule that onCardDoubleClick, onGetBottomCard and tryCardToHome all
 * consult. onGetBottomCard picks the card a drag starts from, onGetDropIndex picks where a dropped
 * run is split, and tryCardToHome holds back auto-home moves until the other suit group has caught
 * up.
 */
package com.quameto.android.solitaires;

public class EastHeavenGame extends CardGameActivity
{

  public EastHeavenGame()
  {
    // Rows and columns are suit indices; an entry is true only when one suit is in {0,3} and the
    // other in {1,2}, so columns must alternate between these two groups.
    suitMap = new boolean[][]{
        {false, true, true, false},
        {true, false, false, true},
        {true, false, false, true},
        {false, true, true, false}

    };
    DEALT_DECKS = 7;
    SUITS_COUNT = 4;
    VALUES_COUNT = 13;
    HOME_DECKS = 4;
	// 52 cards in all, and isGameFinished needs every one of them on the four home piles.
	CARDS_COUNT = HOME_DECKS * VALUES_COUNT;
  }

  @Override
  public void onCreateDecks()
  {
    // Splits the free width into eight equal gaps around seven columns; e.g. width 720 and card
    // width 90 give (720 - 630) / 8 = 11 pixels.
    DECKS_GAP_X = (screenWidth - cardWidth * DEALT_DECKS) / (DEALT_DECKS + 1);
    DECKS_GAP_Y = (int) (5 * kY);
    int cardGapX = cardWidth + DECKS_GAP_X;
    int cardGapY = cardHeight + DECKS_GAP_Y;
    int curGapX = DECKS_GAP_X;
    int curGapY = DECKS_GAP_Y;

    homeDecks = new SolitaireDeckRef[HOME_DECKS];
    dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

    //Create initial drop zone
    baseDeck = new SolitaireDeckRef(curGapX, curGapY, 0, this);
    baseDeck.setDeckDirections(0.2f, 0.1f, 0, 0);
    baseDeck._deckEnabled = true;
    baseDeck._dragEnabled = true;
    baseDeck._acceptsCards = false;
    baseDeck._autoHomeEnabled = false;
    baseDeck.allowLeftHanded();
    allDecks.add(baseDeck);

    //Create drop zone for dropped decks
    openedBaseDeck = new SolitaireDeckRef(curGapX, curGapY, 1, this);
    // Shares the stock's position but, unlike the stock, is never added to allDecks.
    openedBaseDeck.setDeckDirections(0, 0, 0.2f, 0.1f);
    openedBaseDeck._deckEnabled = false;
    openedBaseDeck._dragEnabled = false;
    openedBaseDeck._acceptsCards = false;
    openedBaseDeck.allowLeftHanded();

    //Create Home Decks
    curGapX += cardGapX * 6;
    // Starts at the seventh column's x and steps left, so homeDecks[0] is rightmost and
    // homeDecks[3] sits above the fourth column.
    for (int i = 0; i < homeDecks.length; i++) {
      SolitaireDeckRef deck = new SolitaireDeckRef(curGapX, curGapY, 2, this);
      deck.setDeckDirections(0, 0, 0, 0);
      deck.setDeckAttribute(2);
      deck._deckEnabled = true;
      deck._dragEnabled = true;
      deck._acceptsCards = true;
      deck._autoHomeEnabled = false;
      deck.allowLeftHanded();
      homeDecks[i] = deck;
      curGapX -= cardGapX;
    }
    // Registered in reverse so allDecks lists the home piles left to right.
    for (int i = 0; i < homeDecks.length; i++) {
      allDecks.add(homeDecks[homeDecks.length - 1 - i]);
    }

    //Create Dealt Decks
    curGapX = DECKS_GAP_X;
    // Moves down one card height plus two gaps, below the row of stock and home piles.
    curGapY += cardGapY + DECKS_GAP_Y;
    for (int i = 0; i < DEALT_DECKS; i++) {
      SolitaireDeckRef deck = new SolitaireDeckRef(curGapX, curGapY, 3, this);
      deck.setDeckAttribute(2);
      deck.setDeckDirections(0, 3, 0, 14);
      deck._deckEnabled = true;
      deck._dragEnabled = true;
      deck._acceptsCards = true;
      deck._autoHomeEnabled = true;
      deck.allowLeftHanded();
      allDecks.add(deck);

      dealtDecks[i] = deck;
      curGapX += cardGapX;
    }
  }

  @Override
  public void onDealCards()
  {
    // Three rounds of one card per column deal 21 cards; only each column's top card is turned
    // face up afterwards.
    for (int kk = 0; kk < 3; kk++) {
      for (int i = 0; i < DEALT_DECKS; i++) {
        SolitaireCardRef card = baseDeck.getTopCard();
        // Starts the card just above the top edge at its column's x before the move.
        card.setPosition(dealtDecks[i]._originX, -cardHeight - 2);
        baseDeck.moveCard(card, dealtDecks[i]);
      }
    }

    for (int i = 0; i < DEALT_DECKS; i++) {
      SolitaireCardRef card = dealtDecks[i].getTopCard();
      card.setFacedUp(true, false);
    }
  }

  @Override
  public void onCardDoubleClick(SolitaireCardRef card)
  {
    // Sends the card to the first home pile that accepts it and then lets autoHomeMove continue;
    // if none accepts, nothing happens.
    for (int i = 0; i < HOME_DECKS; i++) {
      if (isCardAcceptable(homeDecks[i], card)) {
        moveCardToHome(homeDecks[i], card);
        autoHomeMove();
        return;
      }
    }
  }

  @Override
  public void onBaseClick(SolitaireDeckRef base)
  {
    /*Deal one card from the base onto each column*/
    for (int i = 0; i < DEALT_DECKS; i++) {
      SolitaireCardRef card = baseDeck.getTopCard();
      if (card != null) {
        card.setPosition(dealtDecks[i]._originX, -cardHeight - 2);
        baseDeck.moveCard(card, dealtDecks[i]);
        card.setFacedUp(true);
      }
      else
        break;
    }
    // Runs after the loop even when the stock was already empty and no card moved.
    finaliseMove(true);
  }

  @Override
  public SolitaireCardRef onGetBottomCard(SolitaireCardRef card)
  {
    SolitaireDeckRef deck = card._deckRef;
    // Only columns hold runs; in any other deck the touched card is taken alone.
    if (deck._deckType != 3)
      return card;

    int cardsSize = deck._cards.size();
    if (cardsSize == 1)
      return card;

    //Walk down the run of faced up cards that follow suitMap in descending order
    int i = cardsSize - 1;
    // Each step extends the run only if the card below is face up, in the other suit group and
    // exactly one higher; e.g. a 7 on an 8 of the other group extends it.
    while (true) {
      if (i < 0) {
        card = null;
        break;
      }
      if (i == 0)
        break;
      SolitaireCardRef below = deck._cards.get(i - 1);
      if (!below._isFacedUp || !suitMap[card._suit][below._suit] || card._value != below._value - 1)
        break;
      i--;
      card = below;
    }

    int index = deck._cards.indexOf(card);
    if (index < 0)
      return null;

    // From the bottom of the run upward, returns the first card that is the column's top or that
    // another enabled, accepting deck would take.
    do {
      SolitaireCardRef _card = deck._cards.get(index);
      if (cardsSize == ++index) {
        return _card;
      }
      /*Look for destination*/
      for (SolitaireDeckRef d : _allDecks) {
        if (d != deck && d._acceptsCards && d._deckEnabled) {
          if (isCardAcceptable(d, _card)) {
            return _card;
          }
        }
      }
    }
    while (true);
  }

  @Override
  public int onGetDropIndex(SolitaireDeckRef destDeck, SolitaireDeckRef sourceDeck, int dropIndex)
  {
    try {
      int size = sourceDeck._cards.size() - 1;
      // Scans from the top card down to dropIndex and returns the highest index the destination
      // accepts; -1 if none or if the scan throws, which is reported.
      for (int i = size; i >= dropIndex; --i) {
        if (destDeck.isCardAcceptable(sourceDeck._cards.get(i))) {
          return i;
        }
      }
    }
    catch (Throwable e) {
      collectReportWithDecks("onGetDropIndex Failed. startIndex: " + dropIndex + ", src:" + sourceDeck + ", dst:" + destDeck);
    }
    return -1;
  }

  @Override
  public boolean isGameFinished()
  {
    // Finished when all 52 cards sit on the four home piles.
    return ( (CARDS_COUNT - (homeDecks[0]._cards.size() + homeDecks[1]._cards.size() + homeDecks[2]._cards.size() + homeDecks[3]._cards.size())) == 0 );
  }

  @Override
  public boolean isCardAcceptable(SolitaireDeckRef deck, SolitaireCardRef card)
  {
    SolitaireCardRef topCard = deck.getTopCard();
    int value = card._value;
    int topValue = topCard == null ? -1 : topCard._value;
    int suit = card._suit;
    int topSuit = topCard == null ? suit : topCard._suit;
    switch (deck._deckType) {
      case 2: {
        // Only a card on top of its own deck may go home, so a run cannot be dropped there in one
        // piece.
        if (card != card._deckRef.getTopCard())
          return false;
        //Check if deck is empty and value is ACE
        if (topCard == null) {
          return value == 0;
        }
        //Check equal cards Suit
        else if (suit == topSuit) {
          return topValue + 1 == value;
        }
        // A different suit on a non-empty home pile falls out here and is refused.
        break;
      }

      case 3: {
        // Empty columns take only value 12; otherwise control falls through to the shared
        // down-by-one rule.
        if (topCard == null && deck._deckType == 3)
          return value == 12;
      }
      default: {
        // With no top card topValue is -1, which no value + 1 can match, so empty decks reaching
        // this rule are refused.
        if (topValue == value + 1) {
          if (!topCard._isFacedUp) {
            return false;
          }
          return suitMap[suit][topSuit];
        }
      }
    }
    return false;
  }

  @Override
  public int tryCardToHome(SolitaireCardRef card)
  {
    for (int i = 0; i < HOME_DECKS; i++) {
      if (isCardAcceptable(homeDecks[i], card)) {
        final int value = card._value;
        // Values 0 and 1 go home at once; higher ones wait until two other home piles of the other
        // suit group reach at least value - 1, e.g. value 5 needs two such piles topped at 4 or
        // more.
        if (value > 1) {
          //Count other home decks that have caught up in the suits allowed by suitMap
          int counter = 0;
          for (int k = 0; k < HOME_DECKS && counter < 2; k++) {
            if (k != i) {
              SolitaireCardRef topCard = homeDecks[k].getTopCard();
              if (topCard != null && suitMap[card._suit][topCard._suit] && value - 1 <= topCard._value) {
                counter++;
              }
            }
          }
          // Fewer than two such piles: the loop tries the next home pile instead of moving.
          if (counter < 2)
            continue;
        }
        card.setCardState(0);
        moveCardToHome(homeDecks[i], card);
        return 1;
      }
    }
    return 0;
  }
}
