/*
 * Runs a FreeCell-style solitaire on top of CardGameActivity. It lays out four free cells, four
 * home decks and eight dealt columns, deals one 52-card deck across the columns, and decides which
 * cards may land on which deck. It also limits a multi-card drag to what free cells and empty
 * columns could carry one card at a time. When such a move is dropped, the cards are moved back
 * and the move is planned recursively through free places. Each single-card step is queued in
 * superMove, and the queue is replayed on the UI handler, one posted step after another as each
 * card lands.
 */
package com.quameto.android.solitaires;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.russiancell.R;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class FreeCellGame extends CardGameActivity {

	{
		// which suits may be stacked on one another
		suitMap = new boolean[][] {
				{false, true, true, false},
				{true,  false, false, true},
				{true,  false, false, true},
				{false, true, true, false},
		};

		DEALT_DECKS = 8;
		SUITS_COUNT = 4;
		VALUES_COUNT = 13;

		HOME_DECKS = SUITS_COUNT;
		// One deck: 4 suits of 13 values gives 52 cards.
		CARDS_COUNT = SUITS_COUNT*VALUES_COUNT;

		_isBackPresent = false;
	}

	@Override
	public void onCreateDecks() {
		// Splits the width left after eight cards into nine equal gaps, e.g. width 480 and card 50
		// give (480-400)/9 = 8.
		DECKS_GAP_X = (screenWidth - cardWidth * 8) / 9;
		DECKS_GAP_Y = (int) (4 * kY);

		int leftGap = DECKS_GAP_X + cardWidth;
		int topGap = DECKS_GAP_Y + cardHeight;

		// Centres eight cards and seven gaps: (480-400-56)/2 = 12 in the same example.
		int left = (screenWidth - cardWidth * 8 - DECKS_GAP_X * 7) / 2;
		int top = DECKS_GAP_Y/3;

		homeDecks = new SolitaireDeckRef[HOME_DECKS];
		freeCellDecks = new SolitaireDeckRef[4];
		dealtDecks = new SolitaireDeckRef[DEALT_DECKS];
		
		// base deck
		baseDeck = new SolitaireDeckRef(left, top, 0, this);
		baseDeck._deckEnabled = false;
		baseDeck._dragEnabled = false;
		baseDeck._acceptsCards = false;
		baseDeck._autoHomeEnabled = false;
		// opened base deck
		openedBaseDeck = new SolitaireDeckRef(left, top, 1, this);
		openedBaseDeck._deckEnabled = false;
		openedBaseDeck._dragEnabled = false;
		openedBaseDeck._acceptsCards = false;

		int currentLeft = left;
		for(int i = 0; i < 4; i++) {
			// free cell
			SolitaireDeckRef d = new SolitaireDeckRef(currentLeft, top,
					4, this);
			// Zero directions keep the cards of a cell stacked rather than fanned.
			d.setDeckDirections(0, 0, 0, 0);
			d.setDeckAttribute(2);
			d._deckEnabled = true;
			d._dragEnabled = true;
			d._acceptsCards = true;
			d._autoHomeEnabled = true;
			d.allowLeftHanded();

			freeCellDecks[i] = d;
			currentLeft += leftGap;
		}

		// Filled from the highest index down, so homeDecks[3] sits next to the free cells and
		// homeDecks[0] at the right edge.
		for (int i = homeDecks.length - 1; i >= 0 ; i--) {
			// home deck
			SolitaireDeckRef d = new SolitaireDeckRef(currentLeft, top,
					2, this);
			d.setDeckDirections(0, 0, 0, 0);
			d.setDeckAttribute(3);
			d._deckEnabled = true;
			d._dragEnabled = false;
			d._acceptsCards = true;
			d._autoHomeEnabled = false;
			d.allowLeftHanded();

			homeDecks[i] = d;
			currentLeft += leftGap;
		}

		for(int i = 0; i < homeDecks.length; i++)
			allDecks.add(homeDecks[i]);
		for(int i = 0; i < 4; i++)
			allDecks.add(freeCellDecks[i]);

		currentLeft = left;
		// Dealt columns form a second row, one card height plus a gap lower.
		top += topGap;
		for(int i = 0; i < DEALT_DECKS; i++) {
			// dealt deck
			SolitaireDeckRef d = new SolitaireDeckRef(currentLeft, top,
					3, this);
			d.setDeckAttribute(2);
			d.setDeckDirections(0, 3, 0, 14);
			d._deckEnabled = true;
			d._dragEnabled = true;
			d._acceptsCards = true;
			d._autoHomeEnabled = true;
			d.allowLeftHanded();

			allDecks.add(d);
			dealtDecks[i] = d;

			currentLeft += leftGap;
		}
	}

	@Override
	public void onDealCards() {
		// Seven rounds over eight columns offer 56 places; the 52 cards give columns 0-3 seven
		// cards and columns 4-7 six, and once the base deck is empty every inner loop breaks at
		// once.
		for(int i=0; i<7; i++){
			for(int j=0; j<DEALT_DECKS; j++){
				SolitaireCardRef topCard = baseDeck.getTopCard();

				if (topCard != null)
					baseDeck.moveCard(topCard, dealtDecks[j]);
				else
					break;
			}
		}
	}

	@Override
	public void onCardDoubleClick(SolitaireCardRef card) {
		if(gameStates.isDemoMode())
			return;

		int k;

		// Search for suitable home cell
		for (int i = 0; i < HOME_DECKS; i++) {
			// A home deck is tried first; only if none takes the card is it parked in the first
			// free cell that accepts it, and with no such cell nothing happens.
			if (isCardAcceptable(homeDecks[i], card)) {
				moveCardToHome(homeDecks[i], card);
				autoHomeMove();
				return;
			}
		}

		for (k = 0; k < 4; k++) {
			if (isCardAcceptable(freeCellDecks[k], card)) {
				card._deckRef.moveCard(card, freeCellDecks[k]);
				finaliseMove(true);
				super.onCardDoubleClick(card);
				break;
			}
		}
	}

	private SolitaireDeckRef freeCell() {
		for (int i = 0; i < 4; ++i) {
			if (freeCellDecks[i].getTopCard() == null)
				return freeCellDecks[i];
		}
		return null;
	}

	private int freeCellsCount() {
		int cnt = 0;
		for (int i = 0; i < 4; ++i)
			if (freeCellDecks[i].getTopCard() == null) cnt++;
		return cnt;
	}

	private int freeDealtCount() {
		int cnt = 0;
		for (int i = 0; i < DEALT_DECKS; ++i)
			if (dealtDecks[i].getTopCard() == null && !dealtDecks[i].disableFreecellIntermediateTarget)
				cnt++;
		return cnt;
	}

	@Override
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef card) {
		SolitaireDeckRef startDeckRef = card._deckRef;

		int freeCells = freeCellsCount();
		int freeDealt = freeDealtCount();

		// Cards outside dealt columns are always dragged alone.
		if (startDeckRef._deckType != 3) // not a dealt deck
			return card;

		int j, mxJ = startDeckRef._cards.size() - 1;
		if (mxJ == 0) // the card is alone in its deck
			return card;

		SolitaireCardRef bc = null; // future bottom card
		for (j = mxJ; j >= 0; --j) {
			if (j == 0) {
				bc = card;
				break;
			} else if (suitMap[card._suit][(startDeckRef._cards
					.get(j - 1))._suit]
					&& card._value == (startDeckRef._cards
					.get(j - 1))._value - 1) {
				card = startDeckRef._cards.get(j - 1);
				continue;
			}
			else {
				bc = card;
				break;
			}
		}

		if (j >= 0)
			j = startDeckRef._cards.indexOf(bc);

		// The run's deepest card is not in this deck, so nothing can be dragged.
		if (j < 0) // bottom card doesn't exist
			return null;

		int considered = mxJ; // lowest index of the cards to be marked as considered
		while (true) {
			card = startDeckRef._cards.get(j);

			if (mxJ == j) {
				for (; considered < j; ++considered)
					startDeckRef._cards.get(considered).setCardState(3);
				// bottom card is good
				return card;
			}

			for(SolitaireDeckRef deck : _allDecks) {
				// Each free cell doubles as a carrier and each empty column doubles the total; an
				// empty target cannot carry for itself, so its limit is halved. With 2 free cells
				// and 1 empty column a run of up to 6 fits a non-empty column and up to 3 an empty
				// one, since mxJ - j counts the cards above the start.
				int max = (deck._cards.size() == 0)
						? (freeCells + 1) * (1 << (freeDealt - 1))
						: (freeCells + 1) * (1 << freeDealt);
				if (deck != startDeckRef && deck._deckType == 3
						&& deck._acceptsCards && deck._deckEnabled
						&& isCardAcceptable(deck, card)) {
					if (mxJ - j < max) {
						for (; considered < j; ++considered)
							startDeckRef._cards.get(considered).setCardState(3);
						return card;
					} else if (considered > j)
						considered = j;
				}
			}
			++j;
		}
	}

	@Override
	protected int onGetDropIndex(SolitaireDeckRef dest, SolitaireDeckRef src, final int startIndex) {
		if(dest == null || src == null || startIndex < 0)
			return -1;
		try {
			int freeCells = freeCellsCount();
			int freeDealt = freeDealtCount();

			for(int j = startIndex, e = src._cards.size(); j < e; ++j) {
				// a home deck takes only the card at the start index
				if(dest._deckType == 2 && j == startIndex && dest.isCardAcceptable(src._cards.get(j))) {
					return j;
				}
				if(dest.isCardAcceptable(src._cards.get(j))) {
					int max;
					int cardsToMove = src._cards.size() - j - 1;
					if(dest.getTopCard() == null && dest._deckType != 4) {
						// An empty dealt or home target cannot carry for itself, so the limit is
						// halved; free cells keep the full limit but accept only a single top card
						// anyway.
						max = (freeCells + 1) * (1 << (freeDealt - 1));
					} else {
						max = (freeCells + 1) * (1 << freeDealt);
					}

					if(cardsToMove < max) {
						return j;
					}
				}
			}
		} catch (Throwable e) {
			collectReportWithDecks("onGetDropIndex Failed. startIndex: "+startIndex + ", src:"+src+", dst:"+dest);
		}
		return -1;
	}

	@Override
	public boolean isGameFinished() {
		// The game is won once all 52 cards are in the four home decks.
		if (CARDS_COUNT == homeDecks[0]._cards.size() +
				homeDecks[1]._cards.size() + homeDecks[2]._cards.size() +
				homeDecks[3]._cards.size())
			return true;

		return false;
	}

	@Override
	public boolean isCardAcceptable(SolitaireDeckRef deck, SolitaireCardRef card) {
		SolitaireCardRef topCard = deck.getTopCard();

		int tval = (topCard != null) ? topCard._value : -1;
		int val = card._value;

		// On an empty deck the card's own suit is used, so the suit test is neutral.
		int tsuit = (topCard != null)? topCard._suit : card._suit;
		int suit = card._suit;
		int deckType = deck._deckType;

		// no free cell to free cell moves on click drop
		if (_isClickAutoDrop && card._deckRef._deckType == 4
				&& deckType == 4)
			return false;

		if (deckType == 2) { // home deck
			// Only the top card of its deck may go home; an empty home takes value 0, and after
			// that the same suit one value higher.
			if (card != card._deckRef.getTopCard())
				return false;
			if (topCard == null) {
				return (val == 0);
			} else {
				if (suit != tsuit)
					return false;
				int targetVal = topCard._value + 1;
				return (targetVal == val);
			}
		} else if (topCard != null || deckType != 3) {
			boolean accept;
			if (deckType == 4) {
				// a free cell takes a single top card when it is empty
				accept = (topCard == null && card == card._deckRef.getTopCard());
			} else {
				// the top card must be one higher and of a stackable suit
				if (tval != val + 1)
					return false;
				accept = suitMap[suit][tsuit];
			}
			return accept;
		}
		// Only an empty dealt column reaches this point.
		return true; // any card can be placed to an empty dealt deck
	}

	@Override
	public int tryCardToHome(SolitaireCardRef c) {
		for (int i = 0; i < HOME_DECKS; i++) {
			if (isCardAcceptable(homeDecks[i], c)) {

				// Values 0 and 1 always go home; a higher value goes only when at least two homes
				// of a stackable suit already hold value - 1 or more, e.g. a 5 needs two such
				// homes at 4 or above.
				if (c._value > 1) {
					// count other homes of a stackable suit that already hold
					// value - 1 or higher; with fewer than 2 the card stays in play
					int qty = 0;

					for (int j = 0; j < HOME_DECKS; j++) {
						if (j == i || qty >= 2)
							continue;

						SolitaireCardRef topCard = homeDecks[j].getTopCard();
						if (topCard == null)
							continue;

						if (suitMap[c._suit][topCard._suit]) {
							if (c._value - 1 <= topCard._value)
								qty++;
						}
					}

					if (qty < 2)
						continue;
				}

				c.setCardState(0);
				moveCardToHome(homeDecks[i], c);

				// Returns 1 when a card was moved home and 0 when none was.
				return 1;
			}
		}
		return 0;
	}

	@Override
	public boolean dropCards(SolitaireCardRef card) {
		if(!checkGameInProgress()) {
			_draggingCard = null;
			return false;
		}
		try{
			SolitaireDeckRef destDeck = null;
			SolitaireDeckRef srcDeck = card._deckRef;
			int srcDeckType = srcDeck._deckType;
			destDeck = (_isClickMode)? _clickDestinationDeck : getDestinationDeck(card, true);
			_draggingCard = null;

			int index = -1;

			// A drop outside any deck or onto its own deck only snaps the cards back into place.
			if (destDeck == null || srcDeck == destDeck) {
				srcDeck.lineUpCards();
			} else {
				int destDeckType = destDeck._deckType;

				calcScoresOnDrop(srcDeckType, destDeckType);

				index = srcDeck._cards.indexOf(card);
				moveCardsFrom(srcDeck, index, destDeck);
			}
			// Clears the state 3 marks left on the source cards by onGetBottomCard.
			for (int j = 0, t = srcDeck._cards.size(); j < t; ++j)
				srcDeck._cards.get(j).setCardState(0);
		}catch(Throwable t){
			collectReportWithDecks("Cards/decks index failure on "+card);
			// Any failure rolls the board back to the last undo state and drops the planned steps.
			restoreStateIfSuperMoveFailed();
		}

		checkForFinishSilently(false);
		return true;
	}

	private void simpleMove(SolitaireDeckRef srcDeck, int index, SolitaireDeckRef destDeck, boolean enAnim) {
		try {
			// moving a card shifts the next one down to the same index
			while (index >= 0 && index < srcDeck._cards.size()) {
				srcDeck._cards.get(index).setCardState(0);
				srcDeck.moveCard(index, destDeck, enAnim);
			}
		} catch (Throwable t) {
			collectReportWithDecks("onGetDropIndex Failed. index: "+index + ", src:"+srcDeck.toString()+", dst:"+destDeck.toString());
		}
	}

	/**
	 * Single-card moves, and all moves when freecellSuperMoveEn is off, stay as done by the first
	 * simpleMove. Otherwise the cards go back without animation and the move is planned step by
	 * step, which fills superMove. They go back once more so the replay starts from the original
	 * layout, and the replay is then posted.
	 */
	private void moveCardsFrom(SolitaireDeckRef srcDeck, int index, SolitaireDeckRef destDeck) {
		int cardsToMove = srcDeck._cards.size() - index;
		simpleMove(srcDeck, index, destDeck, true);
		srcDeck.lineUpCards();

		if (cardsToMove < 2 || !freecellSuperMoveEn) {
			finaliseMove(true);
			return;
		}

		finaliseMove(false);
		_canAnimate = false;

		// put the cards back, then plan the move step by step through free places
		simpleMove(destDeck, destDeck._cards.size() - cardsToMove, srcDeck, false);

		// Steps still queued here mean an earlier replay has not finished, so the board is
		// restored instead of mixing the two plans.
		boolean superMoveFailed = !superMove.isEmpty();
		AdWhirlUtil.NonFatalError.checkAndReportIf(superMoveFailed);
		if (superMoveFailed) {
			restoreStateIfSuperMoveFailed();
			return;
		}

		moveCardsFromWorker(srcDeck, index, destDeck);
		simpleMove(destDeck, destDeck._cards.size() - cardsToMove, srcDeck, false);

		_canAnimate = true;
		getHandler().post(playSuperMove);
	}

	private void restoreStateIfSuperMoveFailed() {
		superMove.clear();
		// Restores the board through the undo state, after the queue is emptied so no pending step
		// moves a card on the restored layout.
		loadUndo(true);
	}

	private void moveCardsFromWorker(SolitaireDeckRef srcDeck, final int index, SolitaireDeckRef destDeck) {
		// While set, freeDealtCount and the column search in moveCardsFromWorkerInternal skip
		// destDeck, so the plan never parks cards on its own target.
		destDeck.disableFreecellIntermediateTarget = true;
		moveCardsFromWorkerInternal(srcDeck, index, destDeck);
		destDeck.disableFreecellIntermediateTarget = false;
	}

	private final ArrayDeque<ElMove> superMove = new ArrayDeque<>();
	/**
	 * Runs one queued step per call. While more steps remain it hands playSuperMoveDelayed to the
	 * moving card, so the next step starts after this card lands. The last step ends the visual
	 * transaction and triggers the automatic moves home. An empty queue on entry is reported and
	 * restores the board.
	 */
	private final Runnable playSuperMove = () -> {
		boolean superMoveFailed = superMove.isEmpty();
		AdWhirlUtil.NonFatalError.checkAndReportIf(superMoveFailed);
		if (superMoveFailed) {
			restoreStateIfSuperMoveFailed();
			return;
		}
		ElMove move = superMove.remove();
		if (visualMoveTransaction.inProgress()) {
			visualMoveTransaction.end();
		}
		visualMoveTransaction.start();
		boolean lastMove = superMove.isEmpty();
		if (!lastMove) {
			move.card.executeOnLanding(this.playSuperMoveDelayed);
		}
		try {
			move.sourceDeck.moveCard(move.card, move.destDeck, false);
		} catch (Exception e) {
			collectReportWithDecks("Supermove play exception" + e);
			restoreStateIfSuperMoveFailed();
		}
		if (lastMove) {
			visualMoveTransaction.end();
			autoHomeMove();
		}
	};
	private final Runnable playSuperMoveDelayed = () -> {
		// Delays each replay step by D.FREECELL_SUPERMOVE_DURATION on the UI handler.
		getHandler().postDelayed(playSuperMove, D.FREECELL_SUPERMOVE_DURATION);
	};

	/**
	 * Plans the move recursively and really moves the cards, recording each single-card step in
	 * superMove. A run that fits the empty free cells plus one goes card by card through free
	 * cells. For 3 cards and 2 cells that is five steps: top to cell A, next to cell B, bottom to
	 * dest, B to dest, A to dest. A longer run is split and its upper part parked in an empty
	 * column.
	 */
	private void moveCardsFromWorkerInternal(SolitaireDeckRef srcDeck, final int index, SolitaireDeckRef destDeck) {
		printDecks();

		int cardsToMove = srcDeck._cards.size() - index;
		final int freeCells = freeCellsCount();

		if (cardsToMove == 0 || index >= srcDeck._cards.size())
			return;

		SolitaireCardRef topCard = srcDeck.getTopCard();
		if (cardsToMove == 1) {
			superMove.add(new ElMove(srcDeck, destDeck, topCard));
			topCard.setCardState(0);
			srcDeck.moveCard(topCard, destDeck, false);
		} else if (cardsToMove <= freeCells + 1) {
			SolitaireDeckRef fc = freeCell();

			superMove.add(new ElMove(srcDeck, fc, topCard));

			topCard.setCardState(0);
			srcDeck.moveCard(topCard, fc, false);

			moveCardsFromWorker(srcDeck, index, destDeck);

			superMove.add(new ElMove(fc, destDeck, topCard));

			_canAnimate = false;
			fc.moveCard(topCard, destDeck, false);
			_canAnimate = true;
		} else {
			// the last empty dealt deck that may hold cards in between
			SolitaireDeckRef intermediateDeck = null;
			for (int i = 0; i < DEALT_DECKS; ++i) {
				if (dealtDecks[i].getTopCard() == null &&
					dealtDecks[i] != destDeck &&
					!dealtDecks[i].disableFreecellIntermediateTarget) {
					intermediateDeck = dealtDecks[i];
				}
			}

			int dst = onGetDropIndex(intermediateDeck, srcDeck, index);
			if (dst < 0) dst = 0;

			// If the fitted upper part leaves fewer than freeCells + 1 cards below it, the split
			// moves up so the lower part holds exactly freeCells + 1 cards, or the whole run if
			// shorter.
			if (dst - index < freeCells + 1) {
				dst = index +
					Math.min(freeCells + 1, cardsToMove);
			}

			// The third call moves only the cards parked by the first one, starting at the
			// column's earlier size.
			int prevFreeDSize = intermediateDeck._cards.size();

			// Upper part to the parked column, lower part to the target, then the parked part onto
			// the target.
			moveCardsFromWorker(srcDeck, dst, intermediateDeck);
			moveCardsFromWorker(srcDeck, index, destDeck);
			moveCardsFromWorker(intermediateDeck, prevFreeDSize, destDeck);
		}
	}

	@Override
	public ArrayList<Integer> calculateAchievement(boolean isMultiplay,long score,int rotations,int movesCount,int timer) {

		final int SHORT_SOLUTION = 100;
		final int FAST_SOLUTION = 180;

		final long _2000_POINTS = 2000;		
		final long _5000_POINTS= 5000;
		final long _10000_POINTS = 10000;

		ArrayList<Integer> achievements = new ArrayList<Integer>();

		if (timer < FAST_SOLUTION)
			achievements.add(R.string.achievementFastSolution);

		if (movesCount < SHORT_SOLUTION)
			achievements.add(R.string.achievementShortSolution);

		// The score checks are independent, so 10000 points or more also earns the 5000 and 2000
		// entries.
		if (score >= _10000_POINTS)
			achievements.add(R.string.achievement10000Points);

		if (score >= _5000_POINTS)
			achievements.add(R.string.achievement5000Points);

		if (score >= _2000_POINTS)
			achievements.add(R.string.achievement2000Points);

		return achievements;
	}

	private void printDecks() {
	}

	/**
	 * One recorded single-card step of a planned move. Steps are replayed first in, first out. The
	 * constructor takes the destination before the card, unlike the field order.
	 */
	static class ElMove {

		final SolitaireDeckRef sourceDeck;
		final SolitaireCardRef card;
		final SolitaireDeckRef destDeck;

		ElMove(SolitaireDeckRef sourceDeck, SolitaireDeckRef destDeck, SolitaireCardRef card) {
			this.sourceDeck = sourceDeck;
			this.card = card;
			this.destDeck = destDeck;
		}
	}

}
