/*
 * Sets up the rules and layout for a one-deck solitaire with seven dealt columns, four home decks,
 * a single free cell, and a stock that deals one card per column on each base click. Home decks
 * only ever receive complete same-suit runs of thirteen cards. Across the methods, the deck type
 * codes are 0 for the stock, 1 for its opened pile, 2 for home, 3 for columns and 4 for the free
 * cell. Drops only need the value to descend by one, regardless of suit. Same-suit runs decide
 * which card a drag picks up and when thirteen cards go home.
 */
package com.quameto.android.solitaires;

import android.graphics.Color;

public class SpiderWebGame extends CardGameActivity {

    public SpiderWebGame() {
        DEALT_DECKS = 7;
        SUITS_COUNT = 4; // club, dime, heart, pike
        VALUES_COUNT = 13;
        HOME_DECKS = 4;
        // 4 suits times 13 values gives 52 cards.
        CARDS_COUNT = (SUITS_COUNT * VALUES_COUNT);
    }

    @Override
    public void onCreateDecks() {
        // The free width is split into DEALT_DECKS + 1 equal gaps. Example: with a 720 screen and
        // 90 cards, the gap is (720 - 630) / 8 = 11, and adding the card width gives a column step
        // of 101.
        int x = (screenWidth - cardWidth * DEALT_DECKS) / (DEALT_DECKS + 1);
        DECKS_GAP_X = x;
        int y = DECKS_GAP_Y = (int) (5 * kY); //startY
        x += cardWidth;
        y += cardHeight;
        homeDecks = new SolitaireDeckRef[HOME_DECKS];
        freeCellDecks = new SolitaireDeckRef[1];
        dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

        baseDeck = new SolitaireDeckRef(DECKS_GAP_X, DECKS_GAP_Y, 0, this);
        baseDeck.setDeckDirections(0.2f, 0.1f, 0.0f, 0.0f);
        baseDeck._deckEnabled = true;
        baseDeck._dragEnabled = true;
        baseDeck._acceptsCards = false;
        baseDeck._autoHomeEnabled = false;
        baseDeck.allowLeftHanded();
        int stepX = x;
        allDecks.add(baseDeck);

        openedBaseDeck = new SolitaireDeckRef(DECKS_GAP_X, DECKS_GAP_Y, 1, this);
        openedBaseDeck._deckEnabled = false;
        openedBaseDeck._dragEnabled = false;
        openedBaseDeck._acceptsCards = false;

        //home decks
        x = DECKS_GAP_X + x * (DEALT_DECKS - 1);
        // Home decks start above the last column and step left. With the numbers above, x is 11 +
        // 101 × 6 = 617, then 516, 415 and 314.
        for (int i = 0; i < homeDecks.length; i++) {
            homeDecks[i] = new SolitaireDeckRef(x, DECKS_GAP_Y, 2, this);
            homeDecks[i].setDeckDirections(0.0f, 0.0f, 0.0f, 0.0f);
            homeDecks[i].setDeckAttribute(17);
            homeDecks[i]._deckEnabled = true;
            homeDecks[i]._dragEnabled = false;
            homeDecks[i]._acceptsCards = false;
            homeDecks[i]._autoHomeEnabled = false;
            homeDecks[i].allowLeftHanded();
            x -= stepX;
        }

        // Adding them in reverse order puts the leftmost home deck first in allDecks.
        for (int i = 0; i < homeDecks.length; i++)
            allDecks.add(homeDecks[homeDecks.length - 1 - i]);

        // The free cell sits one and a half column steps from the left, which is 151 in the
        // example.
        freeCellDecks[0] = new SolitaireDeckRef((int) (stepX * 1.5), DECKS_GAP_Y, 4, this);
        freeCellDecks[0].setDeckDirections(0.0f, 0.0f, 0.2f, 0.1f);
        freeCellDecks[0].setDeckAttribute(2);
        freeCellDecks[0]._deckEnabled = true;
        freeCellDecks[0]._dragEnabled = true;
        freeCellDecks[0]._acceptsCards = true;
        freeCellDecks[0]._autoHomeEnabled = true;
        freeCellDecks[0].allowLeftHanded();
        allDecks.add(freeCellDecks[0]);

        // y already holds one gap plus the card height, so the columns start at three vertical
        // gaps plus one card height.
        y = 2 * DECKS_GAP_Y + y;
        x = DECKS_GAP_X;
        for (int i = 0; i < DEALT_DECKS; i++) {
            dealtDecks[i] = new SolitaireDeckRef(x, y, 3, this);
            dealtDecks[i].setDeckAttribute(2);
            dealtDecks[i].setDeckDirections(0.0f, 3, 0.0f, 14);
            dealtDecks[i]._deckEnabled = true;
            dealtDecks[i]._dragEnabled = true;
            dealtDecks[i]._acceptsCards = true;
            dealtDecks[i]._autoHomeEnabled = true;
            dealtDecks[i].allowLeftHanded();
            allDecks.add(dealtDecks[i]);
            x += stepX;
        }
    }

    @Override
    public void onDealCards() {

        int j = 0;
        // Deals row by row across the columns and stops after 24 cards. The first three columns
        // get four cards and the other four get three.
        for (int i = 0; i < 4; i++) {
            for (int k = 0; k < DEALT_DECKS; k++) {
                SolitaireCardRef card = baseDeck.getTopCard();
                baseDeck.moveCard(card, dealtDecks[k]);
                card.setFacedUp(true, false);
                if ((++j) == 24)
                    return;
            }
        }
    }

    @Override
    public void onCardDoubleClick(SolitaireCardRef ref) {

        int deck_type = ref._deckRef._deckType;

        // Only column cards react. The column's top card, which is not necessarily the one
        // clicked, is moved to the free cell.
        if (deck_type != 3)
            return;
        SolitaireCardRef topCard = ref._deckRef.getTopCard();
        topCard._deckRef.moveCard(topCard, freeCellDecks[0]);
        finaliseMove(true);
        super.onCardDoubleClick(ref);
    }

    @Override
    public void onBaseClick(SolitaireDeckRef ref) {
        // The stock cannot be dealt while any column is empty; the empty columns blink red
        // instead.
        for (int i = 0; i < DEALT_DECKS; i++)
            if (dealtDecks[i].getTopCard() == null) {
                emptyDecksRedBlink();
                return;
            }
        for (int i = 0; i < DEALT_DECKS; i++) {
            SolitaireCardRef card = baseDeck.getTopCard();
            if (card == null)
                break;
            // Each card starts just above the screen at its column's x before the move. Dealing
            // stops early if the stock runs out.
            card.setPosition(dealtDecks[i]._originX, -cardHeight - 2);
            baseDeck.moveCard(card, dealtDecks[i]);
            card.setFacedUp(true);
        }
        finaliseMove(true);
    }

    private void emptyDecksRedBlink() {
        for (SolitaireDeckRef deck : dealtDecks) {
            if (deck.getTopCard() == null)
                deck.blink(Color.RED);
        }
    }

    @Override
    public SolitaireCardRef onGetBottomCard(SolitaireCardRef ref) {
        SolitaireDeckRef deck = ref._deckRef;
        if (deck._deckType != 3)
            return ref;
        int dim = deck._cards.size();
        if (dim == 1) // the last card of the deck
            return ref;

        SolitaireCardRef dealt_card = null;
        int i = dim - 1;
        // Comparisons start from the card below the top, so ref is taken to be the deck's top
        // card. The walk goes down while the card beneath is face up, the same suit and one value
        // higher. Example: a top 3 above a 4 and a 5 of its suit, then a face-down card, gives the
        // 5 as the run's base.
        while (i >= 0) {
            if (i == 0) {
                dealt_card = ref;
                break;
            }

            SolitaireCardRef card = deck._cards.get(i - 1);
            if (!card._isFacedUp || ref._suit != card._suit || ref._value != card._value - 1) {
                dealt_card = ref;
                break;
            }
            dealt_card = card;
            i--;
            ref = card;
        }
        i = deck._cards.indexOf(dealt_card);
        if (i < 0) // not found??
            return null;
        // Scans from the run's base upward and returns the first card that another enabled,
        // accepting deck would take. If none qualifies, it returns the top card.
        for (int dest_i = i; dest_i < dim; dest_i++) {
            ref = deck._cards.get(dest_i);
            if (dim == dest_i + 1)
                return ref;
            for (SolitaireDeckRef d : _allDecks) {
                if (d == deck || !d._acceptsCards || !d._deckEnabled)
                    continue;
                if (isCardAcceptable(d, ref))
                    return ref;
            }
        }
        return dealt_card;
    }

    @Override
    public int onGetDropIndex(SolitaireDeckRef dropDeck, SolitaireDeckRef srcDeck, int startIndex) {
        int dim = srcDeck._cards.size();
        try {
            // Returns the index of the first card at or above startIndex that the drop deck
            // accepts. It returns -1 when no card qualifies or when the search throws.
            for (int i = startIndex; i < dim; i++) {
                SolitaireCardRef card = srcDeck._cards.get(i);
                if (dropDeck.isCardAcceptable(card))
                    return i;
            }
        } catch (Throwable throwable) {
            collectReportWithDecks("onGetDropIndex Failed. startIndex: " + startIndex + ", src:" + srcDeck + ", dst:" + dropDeck);
        }
        return -1;
    }

    @Override
    public int tryCardToHome(SolitaireCardRef cardRef) {

        SolitaireDeckRef deck = cardRef._deckRef;
        // Only a value-0 card can start a home move, and its deck must hold at least 13 cards.
        if (cardRef._value != 0 || deck._cards.size() < 13)
            return 0;
        int i = deck._cards.size() - 1;
        int count = 0;
        // Counts the same-suit, face-up cards below it that rise by one each. Twelve of them
        // complete a run from value 12 down to 0.
        while (i > 0) {
            SolitaireCardRef ref = deck._cards.get(i - 1);
            if (cardRef._suit != ref._suit || cardRef._value != ref._value - 1 || !ref._isFacedUp)
                break;
            cardRef = ref;
            ++count;
            --i;
        }
        if (count < 12) //not found
            return 0;

        int num = 0;
        // Picks the highest-index empty home deck, or index 0 if none is empty.
        for (i = 0; i < 4; i++)
            if (homeDecks[i].getTopCard() == null)
                num = i;

        // Moves the thirteen cards one at a time from the top, lining up the home deck after each
        // move.
        for (i = 0; i < 13; i++) {
            cardRef = deck.getTopCard();
            deck.moveCard(cardRef, homeDecks[num]);
            homeDecks[num].lineUpCards();
        }

        finaliseMove(130, true);
        return 1;
    }

    @Override
    public boolean isGameFinished() {
        // The game is finished when the four home decks together hold all 52 cards.
        return (CARDS_COUNT == homeDecks[0]._cards.size() + homeDecks[1]._cards.size() + homeDecks[2]._cards.size() + homeDecks[3]._cards.size());
    }

    @Override
    public boolean isCardAcceptable(SolitaireDeckRef deck, SolitaireCardRef refCard) {
        SolitaireCardRef topCard = deck.getTopCard();
        int deck_type = deck._deckType;

        int value = refCard._value;
        int topValue = -1;
        if (topCard != null)
            topValue = topCard._value;
        // The free cell accepts a card only if it is the top card of its own deck. Home decks
        // never accept drops. An empty deck takes any card. Otherwise the card's value must be
        // exactly one below the top card's, in any suit.
        if (deck_type == 4)
            return refCard == refCard._deckRef.getTopCard();
        else if (deck_type == 2)
            return false;
        else if (topCard == null)
            return true;
        else if (topValue == value + 1)
            return true;
        return false;
    }

    @Override
    public boolean forceAutoPlacement() {
        return true;
    }

}
