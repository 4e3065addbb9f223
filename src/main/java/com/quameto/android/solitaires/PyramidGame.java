/*
 * Runs a pyramid solitaire game with a 28-card pyramid of seven rows, a base deck, an opened deck
 * beside it and one home deck that collects every removed card. A pair is made by dropping one
 * card onto another so their values total 11, which isCardAcceptable checks. wastePairsAndKings
 * then moves to the home deck any pyramid deck holding two cards, the opened deck's top two cards
 * when they total 11, and any drag-enabled value-12 top card. It repeats until nothing changes and
 * recomputes which pyramid decks are uncovered on each pass. Each removal lights a label in a hint
 * panel beside the home deck, and a shared handler fades it out later.
 */
package com.quameto.android.solitaires;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.quameto.android.russiancell.R;

import java.util.ArrayList;

public class PyramidGame extends CardGameActivity {

    /**
     * Fourteen labels: indices 0..6 are the plain hint texts, and index+7 is the white overlay
     * copy of the same hint that is shown to highlight it.
     */
    private TextView[] hintsArray;

    /**
     * Both views are inflated on the first createHintsLayout call and are only repositioned on
     * later calls.
     */
    private View hintFrame, hintOverlay;
    /**
     * Static, so a single handler is shared by every instance of this class.
     */
    private final static Handler mHandler = new Handler();
    /**
     * Posted by highlightHint to hide any highlighted overlay labels after the highlight delay.
     */
    private final Runnable clearHints = () -> unHighlightHints();

    {
        // 28 is 1+2+…+7, one deck per pyramid slot, and the card count works out to 4*13 = 52.
        DEALT_DECKS = 28;
        SUITS_COUNT = 4;
        VALUES_COUNT = 13;
        HOME_DECKS = 1;
        CARDS_COUNT = SUITS_COUNT * VALUES_COUNT;
        _isBackPresent = false;
        twistAnimationOnClick = true;
    }

    @Override
    public void onCreateDecks() {
        // The free width left after seven cards is split into eight gaps and capped at a third of
        // a card. For example, screenWidth 1080 and cardWidth 120 give 240/8 = 30, under the cap
        // of 40.
        int free_width = screenWidth - (cardWidth * 7);
        DECKS_GAP_X = free_width / 8;
        if (DECKS_GAP_X > (cardWidth / 3)) {
            DECKS_GAP_X = (cardWidth / 3);
        }

        // Seven row steps must fit below the top row, and the step is capped at half a card so
        // each row overlaps the one above.
        int free_height = (int) ((screenHeight - 60 * kY - cardHeight) / 7.0);
        DECKS_GAP_Y = Math.min(free_height, (cardHeight / 2));

        int position_x = 0;
        int position_y = 1;

        position_x = DECKS_GAP_X;

        // home decks
        homeDecks = new SolitaireDeckRef[HOME_DECKS];

        // dealt decks
        dealtDecks = new SolitaireDeckRef[DEALT_DECKS];

        // Deck type 0 is the base deck; type 1 (opened), 2 (home) and 3 (pyramid) are tested
        // throughout this class.
        baseDeck = new SolitaireDeckRef(position_x, position_y, 0, this);
        baseDeck.setDeckDirections(0, 0, .1f, .1f);

        baseDeck.setDeckAttribute(1);
        baseDeck._deckEnabled = true;
        baseDeck._dragEnabled = true;
        baseDeck._acceptsCards = false;
        baseDeck._autoHomeEnabled = false;
        baseDeck.allowLeftHanded();
        allDecks.add(baseDeck);

        position_x = (int) (position_x + cardWidth + DECKS_GAP_X * 1.2);

        openedBaseDeck = new SolitaireDeckRef(position_x, position_y, 1, this);
        openedBaseDeck.setDeckAttribute(2);
        openedBaseDeck._deckEnabled = true;
        openedBaseDeck._dragEnabled = true;
        openedBaseDeck._acceptsCards = true;
        openedBaseDeck._autoHomeEnabled = false;
        openedBaseDeck.allowLeftHanded();
        allDecks.add(openedBaseDeck);

        // The home deck is placed flush with the right edge, one gap in from the screen border.
        position_x = screenWidth - cardWidth - DECKS_GAP_X;

        SolitaireDeckRef hd = new SolitaireDeckRef(position_x, position_y, 2, this);
        hd.setDeckDirections(0.f, 0.f, -.1f, .1f);
        hd.setDeckAttribute(17);
        hd._deckEnabled = true;
        hd._dragEnabled = false;
        hd._acceptsCards = false;
        hd._autoHomeEnabled = false;
        hd.allowLeftHanded();
        allDecks.add(hd);
        homeDecks[0] = hd;

        int topStart = DECKS_GAP_Y / 3;
        int k = 0;
        // row i of the pyramid holds i decks, centred on the screen
        for (int i = 1; i <= 7; i++) {
            // A row of i cards spans i*(cardWidth+gap) - gap, so half of that is subtracted from
            // the centre. With width 1080, card 120 and gap 30, row 2 starts at 540+15-150 = 405
            // and ends at 675, centred on 540.
            int leftStart = screenWidth / 2 + DECKS_GAP_X / 2 - (((cardWidth + DECKS_GAP_X) / 2)) * i;
            // The j != i test ends the loop at j = i, so row i gets columns 0..i-1.
            for (int j = 0; j < 7 && j != i; j++) {
                position_x = leftStart + (cardWidth + DECKS_GAP_X) * j;
                position_y = topStart + i * DECKS_GAP_Y;
                // Triangular numbering: row i starts at (i-1)*i/2, so row 1 is index 0, row 2 is
                // 1..2 and row 7 is 21..27.
                k = ((i - 1) * i / 2) + j;
                SolitaireDeckRef cd = new SolitaireDeckRef(position_x, position_y, 3, this);
                cd.setDeckDirections(0, 3, 0, 14);
                cd._deckEnabled = true;
                cd._dragEnabled = true;
                cd._acceptsCards = true;
                cd._autoHomeEnabled = false;
                allDecks.add(cd);
                dealtDecks[k] = cd;
            }
        }
    }

    @Override
    public void onDealCards() {
        // Deals one card per pyramid deck in index order. Only indices 21..27, the fully uncovered
        // bottom row, are made draggable here, and the waste pass below sets the rows above.
        for (int i = 0; i < DEALT_DECKS; i++) {
            SolitaireCardRef c = baseDeck.getTopCard();
            baseDeck.moveCard(c, dealtDecks[i]);
            if (i > 20) {
                dealtDecks[i]._dragEnabled = true;
                dealtDecks[i]._acceptsCards = true;
            }
        }
        wasteCardsAndUpdateDecksSelections();
    }

    @Override
    public void onEmptyBaseClick() {
        // isBaseRevertAllowed blocks this at a count of 2, so the opened deck can be turned back
        // at most twice.
        if (GameStates._rotationsCount < 2) {
            if (openedBaseDeck._cards.size() == 0) return;
            GameStates._rotationsCount++;
            SolitaireCardRef c;

            // Taking the top card each time moves every card back and reverses their order, so the
            // base deck deals them again in the same sequence.
            do {
                c = openedBaseDeck.getTopCard();
                if (c == null) break;

                openedBaseDeck.moveCard(c, baseDeck);

            } while (true);

            finaliseMove(false);
            super.onEmptyBaseClick();
        }
    }

    @Override
    public SolitaireCardRef onGetBottomCard(SolitaireCardRef c) {
        // Non-pyramid decks return the clicked card itself. For a pyramid deck, the contiguous
        // face-up run at its top is found, and null is returned if the top card is face down.
        SolitaireDeckRef dk = c._deckRef;
        if (dk._deckType != 3) return c;
        SolitaireCardRef ct = null;

        int opened_index = -1;
        int tmpSize = dk._cards.size();
        int i = tmpSize - 1;
        for (; i >= 0; i--) {
            ct = dk._cards.get(i);
            if (!ct._isFacedUp) break;
            opened_index = i;
        }
        if (opened_index < 0) return null;

        // Walks the run upward and returns the first card that some other enabled, accepting deck
        // would take; the top card is returned even if none would.
        for (i = opened_index; i <= tmpSize - 1; i++) {
            ct = dk._cards.get(i);
            if (tmpSize - 1 == i) return ct;

            for (SolitaireDeckRef dest : _allDecks) {
                if (dest == dk)
                    continue;
                if (!dest._acceptsCards || !dest._deckEnabled)
                    continue;

                boolean accepts = isCardAcceptable(dest, ct);
                if (accepts) return ct;
            }
        }
        return null;
    }

    @Override
    public int onGetDropIndex(SolitaireDeckRef dstDeck, SolitaireDeckRef dk, int dropIndex) {
        // Returns the first index from dropIndex upward whose card dstDeck accepts, or -1 when
        // none does or the scan throws, in which case a report is collected.
        int dk_size = dk._cards.size();
        try {
            for (int i = dropIndex; i < dk_size; i++) {
                SolitaireCardRef ct = dk._cards.get(i);
                if (dstDeck.isCardAcceptable(ct)) {
                    return i;
                }
            }
        } catch (Throwable tr) {
            collectReportWithDecks("onGetDropIndex Failed. startIndex: " + dropIndex + ", src:" + dk + ", dst:" + dstDeck);
            return -1;
        }
        return -1;
    }

    @Override
    public void applyVerticalDecksOffset() {
        // The hint panel is positioned from the home deck's rect, so it is rebuilt after the decks
        // have been shifted vertically.
        super.applyVerticalDecksOffset();
        createHintsLayout();
    }

    private void updateDeckEnabledStates() {
        // a pyramid deck becomes free once both decks covering it in the next row are empty
        for (int i = 1; i <= 6; i++) {
            for (int j = 0; j < 6 && j != i; j++) {
                // Row i+1 starts i slots after row i's start, so deck k is covered by k+i and
                // k+i+1. For example, k = 20 (row 6, column 5) is covered by 26 and 27.
                int k = ((i - 1) * i / 2) + j;
                if (dealtDecks[k + i]._cards.size() == 0 && dealtDecks[k + i + 1]._cards.size() == 0) {
                    dealtDecks[k]._dragEnabled = true;
                    dealtDecks[k]._acceptsCards = true;
                    dealtDecks[k].invalidateDeck();
                } else {
                    dealtDecks[k]._dragEnabled = false;
                    dealtDecks[k]._acceptsCards = false;
                }
            }
        }
    }

    /**
     * Each pass stops at the first removal and starts over, because removing cards can uncover a
     * deck whose top card is now removable.
     */
    private void wastePairsAndKings() {
        boolean once_again;
        do {
            once_again = false;

            // Recomputed before every pass so that the _dragEnabled checks below see the decks
            // freed by the previous removal.
            updateDeckEnabledStates();
            for (SolitaireDeckRef sd : _allDecks) {
                if (sd._deckType == 2)
                    continue;

                // A value-12 card is removed on its own for 10 points, but only from a
                // drag-enabled deck, so a covered pyramid card stays.
                if ((sd.getTopCard() != null) && sd.getTopCard()._value == 12 && sd._dragEnabled) {
                    highlightHint(0);
                    sd.moveCard(sd.getTopCard(), homeDecks[0]);
                    addScores(10);
                    once_again = true;
                    break;
                }
                // A pyramid deck can only hold two cards after an accepted drop totalling 11, so
                // both go home for 20 points.
                if (sd._deckType == 3 && sd._cards.size() == 2) {
                    SolitaireCardRef sc = sd.getTopCard();
                    selectHint(sc);
                    sd.moveCard(sd.getTopCard(), homeDecks[0]);
                    sd.moveCard(sd.getTopCard(), homeDecks[0]);
                    addScores(20);
                    once_again = true;
                    break;
                }
            }

            // Cards dropped on the opened deck form a pair with the card beneath them, for example
            // values 3 and 8.
            if (openedBaseDeck._cards.size() >= 2) {
                int sum = openedBaseDeck.getTopCard()._value + openedBaseDeck._cards.get(openedBaseDeck._cards.size() - 2)._value;
                if (sum == 11) {
                    selectHint(openedBaseDeck.getTopCard());
                    openedBaseDeck.moveCard(openedBaseDeck.getTopCard(), homeDecks[0]);
                    openedBaseDeck.moveCard(openedBaseDeck.getTopCard(), homeDecks[0]);
                    addScores(20);
                    once_again = true;
                }
            }

        } while (once_again);
    }

    @Override
    public void wasteCardsAndUpdateDecksSelections() {
        // The base attribute is refreshed and the pairs removed before the base class updates the
        // deck selections.
        refreshBaseDeckAttribute();
        wastePairsAndKings();
        super.wasteCardsAndUpdateDecksSelections();
    }

    @Override
    public boolean isBaseRevertAllowed() {
        return (GameStates._rotationsCount != 2);
    }

    @Override
    public boolean isGameFinished() {
        boolean result = false;
        // In the simple mode only the pyramid must be cleared: 40 cards home plus 12 left in the
        // base and opened decks totals 52 and counts as a win.
        if (!initialGameState.pyramidSimple) {
            result = (homeDecks[0]._cards.size() == CARDS_COUNT);
        } else {
            result = (homeDecks[0]._cards.size() + openedBaseDeck._cards.size() + baseDeck._cards.size() == CARDS_COUNT);
        }
        return result;
    }

    /**
     * Each pair whose values total 11 maps to one hint, so 5+6 lights hint 6 and 0+11 lights hint
     * 1. Hint 0 is used only for a lone value-12 card.
     */
    private void selectHint(SolitaireCardRef sc) {
        switch (sc._value) {
            case 5:
            case 6:
                highlightHint(6);
                break;
            case 4:
            case 7:
                highlightHint(5);
                break;
            case 3:
            case 8:
                highlightHint(4);
                break;
            case 2:
            case 9:
                highlightHint(3);
                break;
            case 1:
            case 10:
                highlightHint(2);
                break;
            case 0:
            case 11:
                highlightHint(1);
                break;
        }
    }

    @Override
    public boolean isCardAcceptable(SolitaireDeckRef dstDeck, SolitaireCardRef scr) {

        SolitaireCardRef sc = dstDeck.getTopCard();
        int card_Numeric_Value = scr._value;
        // A value of -1 stands for an empty destination.
        int sc_Value = sc != null ? sc._value : -1;

        // A pyramid deck accepts only onto an existing card, with the two values totalling 11.
        if (dstDeck._deckType == 3) {
            if (sc == null) return false;
            if ((card_Numeric_Value + sc_Value) != 11) return false;
        }

        // A pyramid card may join the opened deck only as a pair. On an empty opened deck the -1
        // means only a value-12 card passes, since 12 - 1 = 11.
        if (dstDeck._deckType == 1) {
            if (scr._deckRef._deckType == 3) {
                if ((card_Numeric_Value + sc_Value) != 11) return false;
            }
        }

        // Every other move passes this check.
        return true;
    }

    @Override
    public void onCardDoubleClick(SolitaireCardRef c) {
        if (c == null)
            return;

        // Only base deck cards react: each double-click turns one over onto the opened deck.
        if (c._deckRef != baseDeck)
            return;

        baseDeck.moveCard(c, openedBaseDeck);
        // Pairs are wasted before lineUpCards, so the layout reflects the cards that remain.
        wasteCardsAndUpdateDecksSelections();
        openedBaseDeck.lineUpCards();
        finaliseMove(false);
        super.onCardDoubleClick(c);
    }

    @Override
    public boolean dropCards(SolitaireCardRef draggedCard) {

        // Once the game is over, the drag is dropped and reported as handled without moving
        // anything.
        if (!checkGameInProgress()) {
            _draggingCard = null;
            return true;
        }

        boolean result = false;
        SolitaireCardRef sc;
        SolitaireDeckRef srcDeck = draggedCard._deckRef;
        int srcType = srcDeck._deckType;
        SolitaireDeckRef dstDeck;

        if (_isClickMode) {
            dstDeck = _clickDestinationDeck;
        } else {
            dstDeck = getDestinationDeck(draggedCard, true);
        }
        _draggingCard = null;

        if (dstDeck != null && srcDeck != dstDeck) {

            // moveCard with an index moves from that position in the source deck. An indexing
            // failure is reported rather than thrown, and the move is still finalised.
            int src_index = srcDeck._cards.indexOf(draggedCard);

            try {
                sc = srcDeck._cards.get(src_index);
                sc.setCardState(0);

                srcDeck.moveCard(src_index, dstDeck);
            } catch (Throwable tr) {
                collectReportWithDecks("Cards/decks index failure on " + draggedCard);
            }

            // The opened deck is not re-laid here. On a failed drop its card is instead returned
            // to its saved origin below.
            if (srcType != 1) {
                srcDeck.lineUpCards();
            }

            finaliseMove(srcType, dstDeck._deckType, false);
            try {
                // Cards left in the source deck are reset to state 0, the same state set on the
                // moved card.
                for (SolitaireCardRef lastCard : srcDeck._cards) {
                    lastCard.setCardState(0);
                }
            } catch (Throwable tr) {
                collectReportWithDecks("Cards/decks index failure on " + draggedCard);
            }
            result = true;

        } else {

            // Without a valid destination, the card or deck goes back to where it was, and the
            // drop still counts as handled.
            if (srcType == 1) {
                _takenCard.moveTo(_cardOriginX, _cardOriginY);
            } else {
                srcDeck.lineUpCards();
            }

            result = true;
        }

        return result;
    }

    private void createHintsLayout() {
        // Font is a sixth of the card height and the panel 1.4 card widths wide. It sits beside
        // the home deck, on its right for left-handed play and its left otherwise.
        int fontHeight = cardHeight / 6;
        int hWidth = (int) (cardWidth * 1.4);
        int x = _isLeftHanded ? (homeDecks[0]._originX + cardWidth + DECKS_GAP_X) : (homeDecks[0]._originX - hWidth - DECKS_GAP_X);

        Rect rect = new Rect();
        homeDecks[0].getRect(rect);
        final ViewGroup.MarginLayoutParams hintParams = new CoordinatorLayout.LayoutParams(
                hWidth, cardHeight + DECKS_GAP_Y);
        hintParams.setMargins(x, rect.top, 0, 0);

        if (hintFrame == null) {
            LayoutInflater inf = getLayoutInflater();
            hintFrame = inf.inflate(R.layout.hint_layout, null);
            hintOverlay = inf.inflate(R.layout.hint_overlay_layout, null);

            // Both views are inserted at index 0, so the frame ends up first and the overlay is
            // drawn above it. The ids are looked up only after both views are attached.
            rootLayout.addView(hintOverlay, 0, hintParams);
            rootLayout.addView(hintFrame, 0, hintParams);
            hintsArray = new TextView[]{
                    (TextView) findViewById(R.id.K),
                    (TextView) findViewById(R.id.A),
                    (TextView) findViewById(R.id.R2),
                    (TextView) findViewById(R.id.R3),
                    (TextView) findViewById(R.id.R4),
                    (TextView) findViewById(R.id.R5),
                    (TextView) findViewById(R.id.R6),
                    (TextView) findViewById(R.id.Ko),
                    (TextView) findViewById(R.id.Ao),
                    (TextView) findViewById(R.id.R2o),
                    (TextView) findViewById(R.id.R3o),
                    (TextView) findViewById(R.id.R4o),
                    (TextView) findViewById(R.id.R5o),
                    (TextView) findViewById(R.id.R6o)
            };
        } else {
            hintFrame.setLayoutParams(hintParams);
            hintOverlay.setLayoutParams(hintParams);
        }

        // Overlay labels start hidden, in white with a white shadow, at the same pixel size as the
        // plain labels.
        for (int i = 0; i < 7; i++) {
            hintsArray[i].setTextColor(_scoreColor);

            hintsArray[i + 7].setTextColor(Color.WHITE);
            hintsArray[i + 7].setVisibility(View.INVISIBLE);
            hintsArray[i + 7].setShadowLayer(2F, 0, 0, Color.WHITE);

            hintsArray[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, fontHeight);
            hintsArray[i + 7].setTextSize(TypedValue.COMPLEX_UNIT_PX, fontHeight);
        }
    }

    /**
     * index is 0..6, and its overlay twin at index+7 fades in.
     */
    private void highlightHint(int index) {
        setAnimationHighlight(hintsArray[index + 7]);
        if (hintsArray[index + 7] != null)
            hintsArray[index + 7].setVisibility(View.VISIBLE);

        // Removing the pending callback first makes the hints clear two move durations after the
        // latest highlight, not the first.
        mHandler.removeCallbacks(clearHints);
        mHandler.postDelayed(clearHints, D.MOVE_DURATION * 2L);

    }

    private void unHighlightHints() {
        // Only overlay labels that are visible get the fade-out.
        for (int i = 7; i < 14; i++) {
            if (hintsArray[i].getVisibility() == View.VISIBLE) {
                setAnimationUnHighlight(hintsArray[i]);
                hintsArray[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setAnimationHighlight(TextView view) {
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(D.MOVE_DURATION * 2L);
        view.setAnimation(anim);
    }

    private void setAnimationUnHighlight(TextView view) {
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(D.MOVE_DURATION * 2L);
        view.setAnimation(anim);
    }

    @Override
    public ArrayList<Integer> calculateAchievement(boolean isMultiplay, long score, int rotations, int movesCount, int secondsSpent) {
        // Returns string resource ids for the achievements earned. The point thresholds are
        // cumulative, so a score of 12000 adds all three point achievements.
        ArrayList<Integer> ids = new ArrayList<Integer>();

        if (secondsSpent < 60)
            ids.add(R.string.achievementFastSolution);

        if (rotations < 1)
            ids.add(R.string.achievementSingleRound);

        if (score >= 10000)
            ids.add(R.string.achievement10000Points);

        if (score >= 5000)
            ids.add(R.string.achievement5000Points);

        if (score >= 2000)
            ids.add(R.string.achievement2000Points);

        return ids;
    }
}
