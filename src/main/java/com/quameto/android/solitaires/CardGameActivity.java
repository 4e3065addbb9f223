/*
 * Runs one solitaire deal for the games that extend this class: onCreate builds the table through
 * the game's onCreateDecks, then either shuffles the stored seed and replays the saved moves onto
 * it, or starts a new deal. Touches pass from onTouchEvent to onTouchDown, onTouchMove and
 * onTouchUp, which pick, drag or tap cards and hand them to dropCards. Every accepted change ends
 * in finaliseMove, which stores the atomic moves gathered in _moveInProgress in GameStates,
 * refreshes the labels and may start auto-home and the win or loss check. Undo and the solution
 * replay run recorded atomic moves backwards or forwards through applyAtomicMove, which addresses
 * decks by their index in _allDecks, so buildTable must run before any deal or replay. Score, move
 * counts and the clock live in static GameStates fields shared with the rest of the app.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewStub;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import com.adwhirl.util.AdWhirlUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.quameto.android.russiancell.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Random;

/**
 * The engine of every game: table, cards, dealing, touches, moves and undo, auto-home, win,
 * scores and time, saving and resuming, menu. The XGame classes define the layout and the rules.
 */
@SuppressWarnings("deprecation")
public abstract class CardGameActivity extends ActivityX implements MenuTouchEventFilter, CardsetProvider.OnCardsReadyListener {
	// game definition, set by the games
	public int DEALT_DECKS;
	/**
	 * Card indices are split into pack, suit and value from these counts in onCreateAllCards, so
	 * with 4 suits and 13 values a CARDS_COUNT of 104 yields packs 0 and 1.
	 */
	public int SUITS_COUNT = 4;
	public int VALUES_COUNT = 13;
	public int HOME_DECKS = 4;
	public int CARDS_COUNT = 52;
	public boolean[][] suitMap;
	/**
	 * When false, dealTable turns each card face up before it goes to the stock.
	 */
	public boolean _isBackPresent = true;
	public int DECKS_GAP_X;
	public int DECKS_GAP_Y;
	public int MAX_SCORES;
	public boolean twistAnimationOnClick;
	public boolean shouldRevertOnClick;
	/**
	 * Smart-tap flag; loadPrefs recomputes it each time from _gameClickAutoDrop or the smart-tap
	 * preference.
	 */
	public boolean _isClickAutoDrop;
	/**
	 * The game's own smart-tap setting, captured in onCreate before loadPrefs first overwrites
	 * _isClickAutoDrop, so turning the preference off falls back to the game's choice.
	 */
	private boolean _gameClickAutoDrop;

	// geometry
	public int screenWidth;
	public int screenHeight;
	public int cardWidth;
	public int cardHeight;
	/**
	 * Vertical scale from the card height over 90: a 135-pixel card gives 1.5.
	 */
	public float kY = 1f;
	public boolean _isLeftHanded;
	/**
	 * Squeezing mode read from the preferences as a number; 0 when the build does not squeeze
	 * piles or the stored value does not parse.
	 */
	public int _isSqueezingPiles;

	// decks and cards
	public SolitaireDeckRef baseDeck;
	public SolitaireDeckRef openedBaseDeck;
	public SolitaireDeckRef[] homeDecks;
	public SolitaireDeckRef[] dealtDecks;
	public SolitaireDeckRef[] freeCellDecks;
	/**
	 * Filled by the game's onCreateDecks; buildTable replaces it with a new list before each call.
	 */
	public ArrayList<SolitaireDeckRef> allDecks = new ArrayList<>();
	/**
	 * Array copy of allDecks; a deck's index here is the one set by setIndex and stored in atomic
	 * moves, so it must stay stable between recording and replaying a game.
	 */
	public SolitaireDeckRef[] _allDecks = new SolitaireDeckRef[0];
	public SolitaireCardRef[] allCards;

	// state
	public InitialGameState initialGameState;
	public GameStates gameStates;
	public boolean freecellSuperMoveEn;
	/**
	 * Atomic moves of the move under way; it is replaced with a new list rather than cleared,
	 * because finaliseMove hands the old list to gameStates.
	 */
	private ArrayList<SolitaireAtomicMove> _moveInProgress = new ArrayList<>();
	/**
	 * While this reports a move in progress, onTouchDown ignores new touches.
	 */
	ActivityX.TransactionHelper visualMoveTransaction = new TransactionHelper(10000);
	/**
	 * True once the deal is won or lost; checkGameInProgress then returns false and play stops
	 * until a new deal or an undo.
	 */
	private boolean _dealOver;
	private boolean _soundOn;
	/**
	 * Set at the end of buildTable; the screen-size receiver skips a rebuild only when the size is
	 * unchanged and this is set.
	 */
	private boolean _tableBuilt;
	/**
	 * True only while tryCardToHome runs inside autoHomeMove, so that finaliseMove joins the card
	 * sent home to the previous recorded move instead of adding a new one.
	 */
	private boolean _autoHomeStep;

	// touches
	public SolitaireCardRef _draggingCard;
	/**
	 * Latest finger position in mainLayout coordinates, set on each move and on the lift.
	 */
	public float _dragPointX;
	public float _dragPointY;
	/**
	 * Offset of the touch from the picked card's top-left corner, taken when the drag starts.
	 */
	public float _dragShiftsX;
	public float _dragShiftsY;
	public boolean _isClickMode;
	/**
	 * Destination chosen by a tap; it is set only for the span of a dropCards call and reset in a
	 * finally block.
	 */
	public SolitaireDeckRef _clickDestinationDeck;
	/**
	 * The picked card of a type-1 deck and its layout position at touch-down, so a rejected drop
	 * can send it back there.
	 */
	public SolitaireCardRef _takenCard;
	public int _cardOriginX;
	public int _cardOriginY;
	public View clickedView;
	/**
	 * Blocks touch handling and non-silent undo.
	 */
	public boolean _isInteractionDisabled;
	/**
	 * True while auto-home steps are pending; finaliseMove then leaves the win check to
	 * autoHomeMove.
	 */
	public boolean _autoMoveInProgress;
	/**
	 * Touch-down results; clearTouch resets them at each new touch, on cancel and after a lift.
	 */
	private SolitaireCardRef _touchedCard;
	private SolitaireDeckRef _touchedDeck;
	private SolitaireCardRef _pickedCard;
	private SolitaireCardRef _selectedCard;
	private SolitaireDeckRef _highlightedDeck;
	private boolean _touchOnEmptyBase;
	private float _downX;
	private float _downY;
	/**
	 * Card and uptime of the last single tap, compared on the next lift to detect a double tap.
	 */
	private SolitaireCardRef _lastTapCard;
	private long _lastTapTime;
	/**
	 * Scratch buffers reused across touch events so no objects are made per event.
	 */
	private final int[] _location = new int[2];
	private final Rect _rect = new Rect();
	private final Rect _dragRect = new Rect();

	// views
	public MyCoordinatorLayout rootLayout;
	public AbsoluteLayout mainLayout;
	private LabelView _statusLabel;
	private MenuWithCommunicationTubePanel _menu;
	/**
	 * _autoHomeRunnable does its step only when this count is zero.
	 */
	public int _animationsCount;
	public boolean _canAnimate = true;
	public int _scoreColor = 0xFFFFFFFF;

	/**
	 * Ad hooks; every call on it is wrapped in a catch that reports the error, so an ad failure
	 * does not stop the game.
	 */
	private AdEventReceiver _adEventReceiver;
	private boolean _soundsInitialised;
	/**
	 * Kept so the stat receiver can fill in the text of the dialog that is still showing.
	 */
	private AlertDialog _endDialog;

	// the stat server's answer to a win completes the text of the end dialog
	private final BroadcastReceiver _statReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a win dialog still on screen gets the text, and only when the stat reports the
			// game as solved.
			SolitaireStat stat = CardGameApplication.solitaireStat;
			if (_endDialog != null && _endDialog.isShowing() && stat != null && stat.isGameSolved())
				_endDialog.setMessage(stat.getStringForDialogs(GameStates.normalState._isScoringOn));
		}
	};

	private final BroadcastReceiver _screenSizeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Sizes of 0 or less, including a missing extra, are ignored.
			int width = intent.getIntExtra("width", 0);
			int height = intent.getIntExtra("height", 0);
			if (width <= 0 || height <= 0)
				return;
			CardsParameters params = CardsParameters.cardsParameters;
			// Same size on a built table needs nothing; otherwise the metrics are recomputed and
			// the table rebuilt, which re-deals the saved game at the new card size.
			if (params.getScreenWidth() == width && params.getScreenHeight() == height && _tableBuilt)
				return;
			params.updateScreenMetrics(width, height);
			params.updateCardsMetrics();
			rebuildTable();
		}
	};

	private final Runnable _timerRunnable = new Runnable() {
		@Override
		public void run() {
			// Counts only while the deal is in progress; a secCount of Integer.MIN_VALUE stops the
			// clock and, in isGameSaved and onPause, means nothing to save.
			if (checkGameInProgress() && GameStates.normalState.secCount != Integer.MIN_VALUE) {
				GameStates.normalState.secCount++;
				GameStates.NormalState state = GameStates.normalState;
				// A timed game with _maxTime 300 ends as lost on the tick that brings secCount to
				// 300; a _maxTime of 0 means no limit.
				if (state._isTimedGame && state._maxTime > 0 && state.secCount >= state._maxTime) {
					endDealAsLost(R.string.engine_time_over);
				}
				updateLabels();
			}
			// Reposted on every tick, even while stopped, so the clock keeps running until onPause
			// or onDestroy removes the callback.
			getHandler().postDelayed(this, 1000);
		}
	};

	private final Runnable _autoHomeRunnable = () -> {
		// A step that finds animations still running or auto-home cancelled does nothing.
		if (_autoMoveInProgress && _animationsCount == 0)
			autoHomeMove(false);
	};

	public CardGameActivity() {
	}

	// ---------------------------------------------------------------- lifecycle

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The table layout is inflated into the coordinator layout, whose background and
		// invalidation this class uses later.
		rootLayout = new MyCoordinatorLayout(this);
		getLayoutInflater().inflate(R.layout.game_table, rootLayout, true);
		mainLayout = rootLayout.findViewById(R.id.mainLayout);
		_statusLabel = rootLayout.findViewById(R.id.statusLabel);
		setContentView(rootLayout);

		// The menu gets this activity as its touch filter, so mustIgnoreMenuTouchEvent decides
		// when it ignores touches.
		_menu = new MenuWithCommunicationTubePanel(this, rootLayout, this);
		_menu.inflateMenu((ViewStub) rootLayout.findViewById(R.id.menuStub), null);
		bindMenuCommands();

		// Must come before loadPrefs, which overwrites _isClickAutoDrop.
		_gameClickAutoDrop = _isClickAutoDrop;
		loadPrefs();
		rootLayout.updateBackground();

		// The game states read the stored seed and options before any table is built, since
		// rebuildTable consults them.
		initialGameState = new InitialGameState();
		initialGameState.loadParams();
		gameStates = new GameStates(initialGameState);
		// A solution replay left from before is switched back to the user's game.
		if (!gameStates.isNormalMode())
			gameStates.switchMode(0, false);

		CardGameApplication.getLbm().registerReceiver(_screenSizeReceiver,
				new IntentFilter("com.quameto.solitaires.ScreenSize.changed"));
		CardGameApplication.getLbm().registerReceiver(_statReceiver, new IntentFilter("STAT_STATE_CHANGED"));

		// Sounds are initialised before the first deal, which plays the deal sound.
		SoundManager.initSounds();
		_soundsInitialised = true;
		_adEventReceiver = AdEventReceiver.getInstance(this);
		try {
			// The app-start ad event is sent only on a fresh start, not when the activity is
			// recreated with saved state.
			if (savedInstanceState == null)
				_adEventReceiver.onStartApp();
		} catch (Throwable t) {
			AdWhirlUtil.NonFatalError.collectReport(t);
		}

		// Builds the decks and cards and then restores the saved game or deals a new one.
		rebuildTable();

		Intent intent = getIntent();
		// A caller can ask for the new-game dialog on a fresh start through this extra.
		if (savedInstanceState == null && intent != null && intent.getBooleanExtra("NewGameDialogRequest", false))
			showNewGameDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The change flags are taken once here; the second call stands before || relayout so it is
		// made every time.
		boolean relayout = CardGameApplication.consumeModifiedState(4 | 8 | 32);
		if (CardGameApplication.consumeModifiedState(64 | 1024) || relayout)
			loadPrefs();
		if (CardGameApplication.consumeModifiedState(1))
			rootLayout.updateBackground();
		// A layout change recomputes card decorations and sizes first, because rebuildTable reads
		// them through updateMetrics.
		if (relayout) {
			CardsParameters.cardsParameters.updateCardsDecorations();
			CardsParameters.cardsParameters.updateCardsMetrics();
			rebuildTable();
		}
		// Faces and backs are reloaded after a relayout as well, since the card size may have
		// changed.
		if (CardGameApplication.consumeModifiedState(2 | 16) || relayout)
			loadCards();
		// Removing before posting keeps exactly one timer chain running after repeated resumes.
		getHandler().removeCallbacks(_timerRunnable);
		getHandler().postDelayed(_timerRunnable, 1000);
		try {
			_adEventReceiver.resume();
		} catch (Throwable t) {
			AdWhirlUtil.NonFatalError.collectReport(t);
		}
		new NotificationPublisher(false).scheduleNotification(this, true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves only the user's game, and only once it has started.
		getHandler().removeCallbacks(_timerRunnable);
		if (gameStates.isNormalMode() && GameStates.normalState.secCount != Integer.MIN_VALUE)
			gameStates.saveState();
		try {
			_adEventReceiver.pause();
		} catch (Throwable t) {
			AdWhirlUtil.NonFatalError.collectReport(t);
		}
		scheduleReminder();
	}

	@Override
	protected void onDestroy() {
		CardGameApplication.getLbm().unregisterReceiver(_screenSizeReceiver);
		CardGameApplication.getLbm().unregisterReceiver(_statReceiver);
		// Drops every pending callback, the timer and auto-home steps included, before the
		// activity goes away.
		getHandler().removeCallbacksAndMessages(null);
		// Sounds are cleaned up only if onCreate got far enough to initialise them.
		if (_soundsInitialised)
			SoundManager.cleanup();
		try {
			_adEventReceiver.destroy();
		} catch (Throwable t) {
			AdWhirlUtil.NonFatalError.collectReport(t);
		}
		super.onDestroy();
	}

	// the reminder notification comes daysOfInactivity days after the last play, if the app config enables it
	private void scheduleReminder() {
		try {
			CardAppConfig.LocalNotificationsConfig config = CardGameApplication.getAppConfig().getLocalNotificationsConfig();
			// The enabled flag is stored even when the reminder is off.
			CardGameApplication.getAppPrefsEditor().putBoolean("localNotificationsConfig", config.enabled).apply();
			if (!config.enabled)
				return;
			NotificationPublisher publisher = new NotificationPublisher(false);
			// The long literal keeps the product in long arithmetic: 3 days give 3 × 24 × 3600 ×
			// 1000 = 259,200,000 ms.
			long delay = config.daysOfInactivity * 24L * 3600 * 1000;
			publisher.storeNotificationTime(System.currentTimeMillis() + delay, delay);
			publisher.scheduleNotification(this, false);
		} catch (Throwable t) {
			AdWhirlUtil.NonFatalError.collectReport(t);
		}
	}

	private void loadPrefs() {
		CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
		// Power saving turns off both animation and sound; animation is also off when
		// newAnimationPref holds 2.
		boolean powerSave = prefs.getBoolean("powSave", false);
		int animation = parseInt(prefs.getString("newAnimationPref", "0"), 0);
		_canAnimate = !powerSave && animation != 2;
		_isClickMode = prefs.getBoolean("tapMode", false);
		_isClickAutoDrop = _gameClickAutoDrop || prefs.getBoolean("russiancellsmartTapMode", false);
		// The squeezing preference counts only in builds that squeeze piles.
		_isSqueezingPiles = BuildConfig.IsSqueezingPiles ? parseInt(prefs.getString("squeezing", "0"), 0) : 0;
		_isLeftHanded = prefs.getBoolean("russiancellleftHanded", false);
		_soundOn = !powerSave && prefs.getBoolean("soundOn", true);
		freecellSuperMoveEn = prefs.getBoolean("russiancellsuperMoves", true);
		if (_menu != null)
			_menu.setLeftHandled(_isLeftHanded);
	}

	/**
	 * Any failure, a null or non-numeric string included, yields the default: "abc" gives
	 * defValue.
	 */
	private static int parseInt(String value, int defValue) {
		try {
			return Integer.parseInt(value);
		} catch (Throwable t) {
			return defValue;
		}
	}

	// ---------------------------------------------------------------- card faces and backs

	private void loadCards() {
		// The back is set first; the faces follow from the loader, which reports through
		// onCardsReady and then updates the current cardset.
		loadBack();
		new CardsetProvider.CardsetLoader(cardWidth, cardHeight, this,
				() -> CardsetProvider.updateCurrentCardset(this, result -> invalidateCards()));
	}

	@Override
	public boolean onCardsReady(int w, int h, Bitmap[] sheets) {
		// Sheets made for an older card size, such as ones finished after a relayout changed
		// cardWidth, are refused with false.
		if (w != cardWidth || h != cardHeight)
			return false;
		CardsParameters.cardsParameters.setCardsDesign(w, h, sheets);
		invalidateCards();
		return true;
	}

	private void loadBack() {
		if (!BuildConfig.IsCardBackPresent)
			return;
		CardsParameters params = CardsParameters.cardsParameters;
		Bitmap back = null;
		// A custom back file wins when it exists and decodes; otherwise the back chosen by index
		// is used.
		if (getFileStreamPath(params.customCardsBackFileName).exists()) {
			Bitmap custom = MyBitmap.decodeFile(this, params.customCardsBackFileName);
			if (custom != null)
				back = RoundedBitmap.roundedBitmap.getRoundBorderedCustomBack(custom);
		}
		if (back == null)
			back = RoundedBitmap.roundedBitmap.getRoundedBack(params.getCardBackIndex());
		params.setBackBitmap(back);
		invalidateCards();
	}

	private void invalidateCards() {
		// Nothing to redraw before onCreate has found mainLayout.
		if (mainLayout != null)
			rootLayout.invalidateRecursive(mainLayout);
	}

	// ---------------------------------------------------------------- table

	private void updateMetrics() {
		CardsParameters params = CardsParameters.cardsParameters;
		// The decks area width is used rather than the full screen width.
		screenWidth = params.getDecksAreaScreenWidth();
		screenHeight = params.getScreenHeight();
		cardWidth = params.getCardWidth();
		cardHeight = params.getCardHeight();
		kY = cardHeight / 90f;
	}

	// creates the decks (the game's onCreateDecks) and the card views
	private void buildTable() {
		updateMetrics();
		// Old card views go, and every reference to a card or deck from the old table is dropped
		// with them.
		mainLayout.removeAllViews();
		_draggingCard = null;
		_selectedCard = null;
		_pickedCard = null;
		_highlightedDeck = null;

		allDecks = new ArrayList<>();
		onCreateDecks();
		_allDecks = allDecks.toArray(new SolitaireDeckRef[0]);
		// Each deck's index is its position in _allDecks, the number stored in recorded moves.
		for (int i = 0; i < _allDecks.length; i++)
			_allDecks[i].setIndex(i);

		// Decks outside allDecks, such as the stock, waste and groups, get their card list and
		// view here as well.
		for (SolitaireDeckRef deck : everyDeck()) {
			if (deck._cards == null)
				deck._cards = new ArrayList<>();
			deck.initDeckView(mainLayout);
			deck.setLeftHanded(_isLeftHanded);
			deck.updateDeckBitmap();
		}
		applyVerticalDecksOffset();

		// Fresh card objects without suit or value; onCreateAllCards fills them in at each deal.
		allCards = new SolitaireCardRef[CARDS_COUNT];
		for (int i = 0; i < CARDS_COUNT; i++)
			allCards[i] = new SolitaireCardRef(0, 0, this);
		_tableBuilt = true;
	}

	private LinkedHashSet<SolitaireDeckRef> everyDeck() {
		// The set visits a deck listed both in allDecks and in a group once, in a fixed order:
		// stock, waste, allDecks, then home, dealt and free-cell decks; null groups and entries
		// are skipped.
		LinkedHashSet<SolitaireDeckRef> decks = new LinkedHashSet<>();
		if (baseDeck != null)
			decks.add(baseDeck);
		if (openedBaseDeck != null)
			decks.add(openedBaseDeck);
		decks.addAll(allDecks);
		for (SolitaireDeckRef[] group : new SolitaireDeckRef[][]{homeDecks, dealtDecks, freeCellDecks}) {
			if (group == null)
				continue;
			for (SolitaireDeckRef deck : group)
				if (deck != null)
					decks.add(deck);
		}
		return decks;
	}

	// the table of the saved game, rebuilt from the seed and the moves, or a new deal
	private void rebuildTable() {
		// A replay is left first because isGameSaved only counts the normal mode.
		if (gameStates.isReplayMode())
			gameStates.switchMode(0, false);
		buildTable();
		if (isGameSaved())
			restoreGame();
		else
			startNewDeal(false);
		loadCards();
	}

	public void applyVerticalDecksOffset() {
		for (SolitaireDeckRef deck : everyDeck())
			deck.setYOffset(0);
	}

	public abstract void onCreateDecks();

	public abstract void onDealCards();

	// one pack into the waste pile; the base shuffles it into the stock
	public void onCreateAllCards() {
		for (int i = 0; i < CARDS_COUNT; i++) {
			SolitaireCardRef card = allCards[i];
			int pack = i / (SUITS_COUNT * VALUES_COUNT);
			int inPack = i % (SUITS_COUNT * VALUES_COUNT);
			card.initCard(inPack / VALUES_COUNT, inPack % VALUES_COUNT, !_isBackPresent, pack);
			openedBaseDeck.addCard(card);
		}
	}

	// lays the cards of the seed's deal out; the moves of the saved game are replayed when asked
	private void dealTable(boolean replayMoves) {
		// Replaying saved moves runs without animation; the flag is restored in finally even when
		// the replay throws.
		boolean canAnimate = _canAnimate;
		if (replayMoves)
			_canAnimate = false;
		try {
			for (SolitaireDeckRef deck : everyDeck())
				deck._cards.clear();
			// Old atomic moves are dropped before the cards are created.
			_moveInProgress = new ArrayList<>();

			onCreateAllCards();

			// Copied because the waste list is emptied on the next line.
			ArrayList<SolitaireCardRef> pack = new ArrayList<>(openedBaseDeck._cards);
			openedBaseDeck._cards.clear();
			// A Random built from the same seed gives the same order, so a seed always reproduces
			// its deal.
			Collections.shuffle(pack, new Random(gameStates.getSeed()));
			for (SolitaireCardRef card : pack) {
				if (!_isBackPresent)
					card.setFacedUp(true, false);
				card.setPosition(baseDeck._originX, baseDeck._originY);
				baseDeck.addCard(card);
			}
			baseDeck.lineUpCards();

			onDealCards();
			// Card moves made by the game's deal are discarded so they are not recorded as a
			// player move.
			_moveInProgress = new ArrayList<>();

			if (replayMoves) {
				ArrayList<GameStates.MoveParameters> moves = gameStates.getCurrentMovesList();
				for (GameStates.MoveParameters params : moves) {
					// Entries without atomic moves are skipped; each remaining entry is replayed
					// forward in order.
					if (params._moveInProgress == null)
						continue;
					for (SolitaireAtomicMove move : params._moveInProgress)
						applyAtomicMove(move, false);
				}
			}
			for (SolitaireDeckRef deck : everyDeck())
				deck.lineUpCards();
			wasteCardsAndUpdateDecksSelections();
		} finally {
			_canAnimate = canAnimate;
		}
	}

	private boolean isGameSaved() {
		// The fresh-deal entry appended by startNewDeal already makes the list non-empty, so a new
		// deal with no player moves still counts as saved.
		return gameStates.isNormalMode() && GameStates.normalState.secCount != Integer.MIN_VALUE
				&& gameStates.getCurrentMovesList() != null && !gameStates.getCurrentMovesList().isEmpty();
	}

	private void restoreGame() {
		// A saved game that cannot be replayed, for example because a recorded index no longer
		// fits, is reported with the decks' contents and replaced by a new deal.
		try {
			dealTable(true);
		} catch (Throwable t) {
			collectReportWithDecks("restoring the game failed: " + t);
			startNewDeal(false);
			return;
		}
		// Recomputed so a finished game stays finished after a restore.
		_dealOver = isGameFinished();
		updateLabels();
	}

	// a new deal; sameSeed: replay the stored seed (or the deal by number), else the next seed of the preset mode
	void startNewDeal(boolean sameSeed) {
		CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
		initialGameState.loadParams();
		// INCREMENTAL turns seed 41 into 42; CUSTOM with a stored seed keeps it; otherwise a
		// random seed from 1 to 200000 is drawn. sameSeed keeps the current seed in every mode.
		if (!sameSeed) {
			if (initialGameState.presetMode == PresetMode.INCREMENTAL)
				initialGameState.seed = initialGameState.seed + 1;
			else if (initialGameState.presetMode != PresetMode.CUSTOM || !prefs.contains("russiancellseed"))
				initialGameState.seed = 1 + new Random().nextInt(200000);
		}
		// The seed is stored before dealing, so a crash after this point resumes the same deal.
		initialGameState.storeParams(true);

		if (!gameStates.isNormalMode())
			gameStates.switchMode(0, false);
		gameStates.initGameStates();
		gameStates.clearMovesHistory();
		GameStates.NormalState state = GameStates.normalState;
		// Setting 0 replaces Integer.MIN_VALUE and starts the clock.
		state.secCount = 0;
		state._isScoringOn = prefs.getBoolean("russiancellscoringOn", true);
		state._isTimedGame = prefs.getBoolean("russiancelltimedGame", false);
		state._maxTime = parseInt(prefs.getString("russiancellmaxTime", "0"), 0);
		GameStates._score = 0;
		GameStates._movesCount = 0;
		GameStates._rotationsCount = 0;
		GameStates._bankValueNew = 0;
		_dealOver = false;
		_autoMoveInProgress = false;

		if (prefs.getBoolean("rndCardBack", false) && BuildConfig.IsCardBackPresent) {
			// A random back index from 0 to 10, used only when the random-back preference is on.
			CardsParameters.cardsParameters.setCardBackIndex(new Random().nextInt(11));
			loadBack();
		}

		dealTable(false);

		// the first entry holds the state of the fresh deal
		gameStates.appendCompoundMoveToList(new ArrayList<>());
		gameStates.writeMoves();

		// The counter starts from 1 when absent, so the first stored value is 2; the stat gets the
		// value before the increment.
		int played = prefs.getInt("russiancellPlayed", 1) + 1;
		CardGameApplication.getAppPrefsEditor().putInt("russiancellPlayed", played)
				.putBoolean("GameFinished", false).apply();
		reportDealToStat(played);
		try {
			_adEventReceiver.onNewGame();
		} catch (Throwable t) {
			AdWhirlUtil.NonFatalError.collectReport(t);
		}
		playSound(1);
		updateLabels();
	}

	private void reportDealToStat(int played) {
		SolitaireStat stat = CardGameApplication.solitaireStat;
		if (stat == null)
			return;
		try {
			CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
			// The stat state is reset before it is initialised with the new deal; a failure is
			// reported, not thrown.
			stat.setStateNotInitialized();
			stat.setStateInitialized(getGameNameForStat(), initialGameState.seed, initialGameState.dealBy,
					initialGameState.isVegas, GameStates._bankValueNew, played - 1,
					prefs.getInt("russiancellWon", 0), stat.getPlayerID(), null, D.MULTIPLAY,
					CardGameApplication.getAppConfig().getFeaturesConfig().gPlusEnabled);
		} catch (Throwable t) {
			AdWhirlUtil.NonFatalError.collectReport(t);
		}
	}

	// ---------------------------------------------------------------- moves

	public ArrayList<SolitaireAtomicMove> getMoveInProgress() {
		return _moveInProgress;
	}

	// moves one card as a recorded atomic move describes it (forward), or back (undo)
	private void applyAtomicMove(SolitaireAtomicMove move, boolean backwards) {
		// Going backwards swaps the roles: a move from deck 3 index 5 to deck 7 index 2 is undone
		// by taking the card at deck 7 index 2 back to deck 3 index 5, with its source facing.
		SolitaireDeckRef src = _allDecks[backwards ? move._destDeckIndex : move._sourceDeckIndex];
		SolitaireDeckRef dst = _allDecks[backwards ? move._sourceDeckIndex : move._destDeckIndex];
		int fromIndex = backwards ? move._destCardIndex : move._sourceCardIndex;
		int toIndex = backwards ? move._sourceCardIndex : move._destCardIndex;
		boolean faced = backwards ? move._facedSource : move._facedDest;

		SolitaireCardRef card = src._cards.remove(fromIndex);
		card._deckRef = null;
		// A recorded index past the end of the destination places the card on top.
		if (toIndex > dst._cards.size())
			toIndex = dst._cards.size();
		dst._cards.add(toIndex, card);
		card._deckRef = dst;
		if (card._isFacedUp != faced)
			card.setFacedUp(faced, _canAnimate);
		// Visible cards of the destination are raised in list order so the views stack as the
		// cards do.
		for (SolitaireCardRef c : dst._cards)
			if (c._visible)
				c._imageView.bringToFront();
	}

	public void finaliseMove(boolean autoHome) {
		if (!_moveInProgress.isEmpty()) {
			// a pile card left face down on top is turned up as part of the move
			if (dealtDecks != null)
				for (SolitaireDeckRef deck : dealtDecks) {
					SolitaireCardRef top = deck.getTopCard();
					if (top != null && !top._isFacedUp)
						top.setFacedUp(true);
				}
			ArrayList<GameStates.MoveParameters> moves = gameStates.getCurrentMovesList();
			// size() > 1 keeps the fresh-deal entry at index 0 from ever being joined to.
			if (_autoHomeStep && gameStates.isNormalMode() && moves.size() > 1) {
				// a card sent home by auto-home belongs to the move before it
				GameStates.MoveParameters last = moves.get(moves.size() - 1);
				// a new list: the states saver thread may still be writing the old one
				ArrayList<SolitaireAtomicMove> joined = new ArrayList<>(last._moveInProgress);
				joined.addAll(_moveInProgress);
				last._moveInProgress = joined;
				last._score = GameStates._score;
				gameStates.writeMoves();
			} else if (gameStates.isNormalMode()) {
				// A non-null bundle marks a move count that is sent as an analytics event.
				Bundle event = gameStates.incrementUserMoves();
				if (event != null) {
					try {
						((CardGameApplication) getApplication()).getFireBaseAnalytics().logEvent("begin_checkout", event);
					} catch (Throwable t) {
						AdWhirlUtil.NonFatalError.collectReport(t);
					}
				}
				gameStates.appendCompoundMoveToList(_moveInProgress);
				gameStates.writeMoves();
			}
			// The old list now belongs to gameStates, so a new one starts the next move.
			_moveInProgress = new ArrayList<>();
			playSound(0);
		}
		wasteCardsAndUpdateDecksSelections();
		updateLabels();
		// With autoHome the win check is left to autoHomeMove; without it the check runs here
		// unless auto-home is still working.
		if (autoHome)
			autoHomeMove(true);
		else if (!_autoMoveInProgress)
			checkForFinish();
	}

	public void finaliseMove(int scores, boolean autoHome) {
		// The score is added before finalising, so a joined auto-home entry and the labels already
		// hold it.
		addScoresQuietly(scores);
		finaliseMove(autoHome);
	}

	public void finaliseMove(int srcDeckType, int dstDeckType, boolean autoHome) {
		calcScoresOnDrop(srcDeckType, dstDeckType);
		finaliseMove(autoHome);
	}

	public boolean loadUndo() {
		return loadUndo(false);
	}

	// undoes the last move; silent: a forced roll back (no sound, no stat)
	public boolean loadUndo(boolean silent) {
		// silent skips the interaction lock but still works only on the user's own game.
		if (!gameStates.isNormalMode() || (!silent && _isInteractionDisabled))
			return false;
		ArrayList<SolitaireAtomicMove> moves;
		if (!_moveInProgress.isEmpty()) {
			// a move that was not finalised (a failed supermove) is undone by itself
			moves = _moveInProgress;
			_moveInProgress = new ArrayList<>();
		} else {
			// With no recorded move there is nothing to undo and false is returned.
			if (gameStates.getAllMovesListSize() < 1)
				return false;
			moves = gameStates.getPrevMove();
			if (moves == null)
				return false;
			gameStates.rewindMovesBack(this);
		}
		_autoMoveInProgress = false;
		_draggingCard = null;
		resetSelection();
		// Atomic steps are undone last first, because each recorded index refers to the table as
		// it was right after the step before.
		for (int i = moves.size() - 1; i >= 0; i--)
			applyAtomicMove(moves.get(i), true);
		// the turns made while undoing are not a move
		_moveInProgress = new ArrayList<>();
		for (SolitaireDeckRef deck : everyDeck())
			deck.lineUpCards();
		// An undo reopens a deal that was won or lost.
		_dealOver = false;
		wasteCardsAndUpdateDecksSelections();
		updateLabels();
		if (!silent)
			playSound(2);
		return true;
	}

	// turns a card face up as a recorded step of its own
	public void faceUpCard(SolitaireCardRef card) {
		// The turn is made first so finaliseMove records it as its own move.
		card.setFacedUp(true);
		finaliseMove(false);
	}

	// after every move: the look of the decks and cards follows what may be played
	public void wasteCardsAndUpdateDecksSelections() {
		for (SolitaireDeckRef deck : everyDeck()) {
			if (deck._cards == null)
				continue;
			// Only the deck under a dragged card keeps state 2; every other deck goes back to 0,
			// and cards of disabled decks are greyed.
			deck.setDeckState(deck == _highlightedDeck ? 2 : 0);
			for (SolitaireCardRef card : deck._cards)
				card._imageView.setInactive(!deck._deckEnabled);
		}
	}

	public void onBaseClick(SolitaireDeckRef deck) {
	}

	// a redeal of the stock: counts a rotation and refreshes the stock's look
	public void onEmptyBaseClick() {
		refreshBaseDeckAttribute();
		updateLabels();
	}

	// puts the waste back onto the stock face down, as one move
	public void revertBase() {
		if (!isBaseRevertAllowed() || openedBaseDeck._cards.isEmpty())
			return;
		// One rotation per revert; an empty waste or a disallowed revert changes nothing.
		GameStates._rotationsCount++;
		// Taking the top each time reverses the order: the waste's top card ends at the bottom of
		// the stock.
		while (!openedBaseDeck._cards.isEmpty()) {
			SolitaireCardRef card = openedBaseDeck.getTopCard();
			openedBaseDeck.moveCard(card, baseDeck);
			card.setFacedUp(false);
		}
		baseDeck.lineUpCards();
		finaliseMove(false);
	}

	public boolean isBaseRevertAllowed() {
		return true;
	}

	public void refreshBaseDeckAttribute() {
		// The stock's attribute follows whether a revert is allowed.
		if (baseDeck != null)
			baseDeck.setDeckAttribute(isBaseRevertAllowed() ? 1 : 16);
	}

	public void calcScoresOnDrop(int srcDeckType, int dstDeckType) {
		int scores = 0;
		// To home from elsewhere gives +10, leaving home gives −15, type 1 to type 3 gives +5, and
		// anything else, home to home included, gives 0.
		if (dstDeckType == 2 && srcDeckType != 2)
			scores = 10;
		else if (srcDeckType == 2 && dstDeckType != 2)
			scores = -15;
		else if (srcDeckType == 1 && dstDeckType == 3)
			scores = 5;
		addScoresQuietly(scores);
	}

	public void addScores(int scores) {
		addScoresQuietly(scores);
		updateLabels();
	}

	private void addScoresQuietly(int scores) {
		if (!GameStates.normalState._isScoringOn)
			return;
		// The score floor is 0: 10 plus −15 stores 0, not −5; with scoring off nothing changes.
		GameStates._score += scores;
		if (GameStates._score < 0)
			GameStates._score = 0;
	}

	// ---------------------------------------------------------------- rules (defaults)

	public abstract boolean isCardAcceptable(SolitaireDeckRef deck, SolitaireCardRef card);

	protected abstract boolean isGameFinished();

	public SolitaireCardRef onGetBottomCard(SolitaireCardRef card) {
		return card;
	}

	// the index in srcDeck, from startIndex up, of the first card that dstDeck takes; -1: none
	protected int onGetDropIndex(SolitaireDeckRef dstDeck, SolitaireDeckRef srcDeck, int startIndex) {
		// With 6 cards and startIndex 3, indices 3, 4 and 5 are tried; the first one accepted is
		// where the moved run begins.
		for (int i = startIndex; i < srcDeck._cards.size(); i++)
			if (dstDeck.isCardAcceptable(srcDeck._cards.get(i)))
				return i;
		return -1;
	}

	// the cards dragged from card on are dropped on the deck under them, or go back
	public boolean dropCards(SolitaireCardRef card) {
		SolitaireDeckRef srcDeck = card._deckRef;
		// After the deal is over a drop only lays the source back out.
		if (!checkGameInProgress()) {
			_draggingCard = null;
			srcDeck.lineUpCards();
			return false;
		}
		SolitaireDeckRef dstDeck;
		int index = -1;
		if (_isClickMode && _clickDestinationDeck != null) {
			dstDeck = _clickDestinationDeck;
			// A tap on the source deck itself leaves the index at −1, so nothing moves.
			if (dstDeck != srcDeck)
				index = onGetDropIndex(dstDeck, srcDeck, srcDeck._cards.indexOf(card));
		} else {
			// A drag chooses the deck its card overlaps most, with the drop index that deck
			// accepted.
			dstDeck = getDestinationDeck(card, true);
			if (dstDeck != null)
				index = dstDeck._destinationDropIndex;
		}
		_draggingCard = null;

		if (dstDeck == null || dstDeck == srcDeck || index < 0) {
			// A rejected card taken from a type-1 deck is sent back to its position at touch-down.
			if (srcDeck._deckType == 1 && _takenCard != null && _takenCard._deckRef == srcDeck)
				_takenCard.moveTo(_cardOriginX, _cardOriginY);
			srcDeck.lineUpCards();
			return false;
		}

		for (int i = index; i < srcDeck._cards.size(); i++)
			srcDeck._cards.get(i).setCardState(0);
		// Each call takes the card now at index, so cards 3, 4 and 5 reach the destination in that
		// order.
		while (srcDeck._cards.size() > index)
			srcDeck.moveCard(index, dstDeck);
		srcDeck.lineUpCards();
		calcScoresOnDrop(srcDeck._deckType, dstDeck._deckType);
		// A successful drop may set off auto-home.
		finaliseMove(true);
		return true;
	}

	// the deck under the dragged card that overlaps it most; onlyAccepting: only the decks that take it (sets _destinationDropIndex)
	public SolitaireDeckRef getDestinationDeck(SolitaireCardRef card, boolean onlyAccepting) {
		SolitaireDeckRef srcDeck = card._deckRef;
		if (srcDeck == null)
			return null;
		// Only accepting decks are scored from this index on.
		int startIndex = srcDeck._cards.indexOf(card);
		card._imageView.getScreenRect(_dragRect);
		SolitaireDeckRef best = null;
		int bestArea = 0;
		for (SolitaireDeckRef deck : _allDecks) {
			if (deck == srcDeck || !deck._deckEnabled || !deck._acceptsCards)
				continue;
			deck.getRect(_rect);
			// intersect shrinks _rect to the overlap, which is what the area measures.
			if (!_rect.intersect(_dragRect))
				continue;
			int area = _rect.width() * _rect.height();
			// The comparison is strict, so on equal overlap the deck that comes first in _allDecks
			// wins.
			if (area <= bestArea)
				continue;
			// A deck that overlaps more but refuses the cards is passed over, so a deck with less
			// overlap that takes them can win.
			if (onlyAccepting) {
				int index = onGetDropIndex(deck, srcDeck, startIndex);
				if (index < 0)
					continue;
				deck._destinationDropIndex = index;
			}
			best = deck;
			bestArea = area;
		}
		return best;
	}

	public boolean checkGameInProgress() {
		return !_dealOver && gameStates != null && gameStates.isNormalMode();
	}

	// a single tap: in smart-tap mode the card's run goes where it fits best, in tap mode it is selected
	public void onCardClick(SolitaireCardRef card) {
		if (!checkGameInProgress() || card._deckRef == null)
			return;
		SolitaireDeckRef srcDeck = card._deckRef;
		if (_isClickAutoDrop && srcDeck._dragEnabled) {
			SolitaireCardRef bottom = onGetBottomCard(card);
			if (bottom != null && bottom._deckRef == srcDeck) {
				int startIndex = srcDeck._cards.indexOf(bottom);
				SolitaireDeckRef target = null;
				int index = -1;
				// Pass 0 tries only home decks, pass 1 the rest, each in _allDecks order; the
				// first deck that accepts part of the run is the target.
				for (int pass = 0; pass < 2 && target == null; pass++) {
					for (SolitaireDeckRef deck : _allDecks) {
						if (deck == srcDeck || !deck._deckEnabled || !deck._acceptsCards)
							continue;
						// home first, then the others
						if ((pass == 0) != (deck._deckType == 2))
							continue;
						index = onGetDropIndex(deck, srcDeck, startIndex);
						if (index >= 0) {
							target = deck;
							break;
						}
					}
				}
				if (target != null) {
					resetSelection();
					_clickDestinationDeck = target;
					// Tap mode is forced so dropCards uses _clickDestinationDeck and the index
					// from onGetDropIndex; both are restored even if the drop throws.
					boolean clickMode = _isClickMode;
					_isClickMode = true;
					try {
						dropCards(srcDeck._cards.get(index));
					} finally {
						_isClickMode = clickMode;
						_clickDestinationDeck = null;
					}
					return;
				}
			}
			// A card with no place to go only shakes.
			twistCard(card);
			return;
		}
		if (_isClickMode && srcDeck._dragEnabled) {
			SolitaireCardRef bottom = onGetBottomCard(card);
			// A tap in tap mode selects the run from its bottom card up, replacing the earlier
			// selection.
			resetSelection();
			if (bottom != null && bottom._deckRef == srcDeck) {
				_selectedCard = bottom;
				for (int i = srcDeck._cards.indexOf(bottom); i < srcDeck._cards.size(); i++)
					srcDeck._cards.get(i).setCardState(1);
			}
			return;
		}
		if (twistAnimationOnClick)
			twistCard(card);
	}

	// the short shake of a card that cannot move
	private void twistCard(SolitaireCardRef card) {
		if (!_canAnimate || card._imageView == null)
			return;
		// Rotates 4 degrees and back, each half a third of the move duration.
		card._imageView.animate().rotation(4f).setDuration(D.MOVE_DURATION / 3)
				.withEndAction(() -> card._imageView.animate().rotation(0f).setDuration(D.MOVE_DURATION / 3).start()).start();
	}

	// after a double tap (games call it after their own move): the tap selection ends
	public void onCardDoubleClick(SolitaireCardRef card) {
		resetSelection();
	}

	private void resetSelection() {
		// Every card of the selected card's deck is reset, not just the run.
		if (_selectedCard != null && _selectedCard._deckRef != null)
			for (SolitaireCardRef c : _selectedCard._deckRef._cards)
				c.setCardState(0);
		_selectedCard = null;
	}

	// ---------------------------------------------------------------- auto-home, end of the deal

	public void moveCardToHome(SolitaireDeckRef homeDeck, SolitaireCardRef card) {
		// The source is read before moveCard changes the card's deck.
		SolitaireDeckRef srcDeck = card._deckRef;
		int srcType = srcDeck._deckType;
		card.setCardState(0);
		srcDeck.moveCard(card, homeDeck);
		srcDeck.lineUpCards();
		calcScoresOnDrop(srcType, homeDeck._deckType);
		finaliseMove(false);
	}

	public void autoHomeMove() {
		autoHomeMove(true);
	}

	// one step of sending cards home; deferred: wait for the running animations to end first
	public void autoHomeMove(boolean deferred) {
		if (!checkGameInProgress()) {
			_autoMoveInProgress = false;
			checkForFinish();
			return;
		}
		_autoMoveInProgress = true;
		// With animation the step waits for the running move; without it the loop below sends all
		// cards home in one call.
		if (deferred && _canAnimate) {
			getHandler().postDelayedUnique(_autoHomeRunnable, D.MOVE_DURATION + 50);
			return;
		}
		boolean moved;
		do {
			moved = false;
			// Each pass scans from the first deck and restarts after one card moves, until a full
			// pass moves nothing.
			for (SolitaireDeckRef deck : _allDecks) {
				if (!deck._autoHomeEnabled || !deck._deckEnabled)
					continue;
				SolitaireCardRef top = deck.getTopCard();
				_autoHomeStep = true;
				try {
					moved = top != null && top._isFacedUp && tryCardToHome(top) > 0;
				} finally {
					_autoHomeStep = false;
				}
				if (moved)
					break;
			}
			// With animation one card moves per step and the next step comes after two move
			// durations plus 50 ms.
			if (moved && _canAnimate) {
				getHandler().postDelayedUnique(_autoHomeRunnable, 2 * D.MOVE_DURATION + 50);
				return;
			}
		} while (moved && checkGameInProgress());
		// Auto-home ends by running the win or no-move check itself.
		_autoMoveInProgress = false;
		checkForFinish();
	}

	// the games that send cards home by themselves say how; by default no card goes
	int tryCardToHome(SolitaireCardRef card) {
		return 0;
	}

	public boolean forceAutoPlacement() {
		return false;
	}

	public boolean checkForNoMoves() {
		return false;
	}

	public boolean isGameFinishedV2() {
		// The stock's attribute is refreshed before the finish test.
		refreshBaseDeckAttribute();
		return isGameFinished();
	}

	public void checkForFinishSilently(boolean autoHome) {
		if (autoHome)
			autoHomeMove(true);
		else if (!_autoMoveInProgress)
			checkForFinish();
	}

	private void checkForFinish() {
		// Only a game still in progress is checked; since a result sets _dealOver, the result
		// comes once per deal.
		if (!checkGameInProgress())
			return;
		if (isGameFinished())
			onGameWon();
		else if (checkForNoMoves())
			endDealAsLost(R.string.engine_no_moves);
	}

	private void onGameWon() {
		_dealOver = true;
		playSound(3);
		CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
		GameStates.NormalState state = GameStates.normalState;
		int score = GameStates._score;
		// The best score is kept per score key: an old best of 120 and a win with 95 leave 120,
		// which HiScore also receives.
		String scoreKey = gameStates.calculateScoreStr();
		int oldHighScore = prefs.getInt(scoreKey, 0);
		int highScore = Math.max(oldHighScore, score);
		CardGameApplication.getAppPrefsEditor()
				.putInt("russiancellWon", prefs.getInt("russiancellWon", 0) + 1)
				.putInt(scoreKey, highScore)
				.putInt("HiScore", highScore)
				.putInt("Moves", GameStates._movesCount)
				.putBoolean("GameFinished", true).apply();
		ArrayList<Integer> achievements = calculateAchievement(D.MULTIPLAY, score, GameStates._rotationsCount, GameStates._movesCount, state.secCount);
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(CardGameApplication.getAppContext());
		// Achievements are unlocked only for a signed-in player with an account.
		if (CardGameApplication.isSignedIn && account != null) // the achievements the win earned, for the signed-in player
			for (int id : achievements)
				Games.getAchievementsClient(this, account).unlock(getString(id));

		SolitaireStat stat = CardGameApplication.solitaireStat;
		try {
			if (stat != null && stat.isGameInProgress()) {
				// The solution sent to the stat is encoded from the moves exported from the game
				// states.
				String solution = gameStates.encodeSolution(gameStates.exportMoves());
				stat.setStateGameSolved(state._isScoringOn, score, oldHighScore, GameStates._movesCount, state.secCount,
						GameStates._bankValueNew, solution, state.errorSolutionCodes, D.MULTIPLAY);
			}
		} catch (Throwable t) {
			AdWhirlUtil.NonFatalError.collectReport(t);
		}
		try {
			_adEventReceiver.onWinGame();
		} catch (Throwable t) {
			AdWhirlUtil.NonFatalError.collectReport(t);
		}
		updateLabels();

		// Without a stat the dialog has no text; the stat receiver may fill it in later.
		String message = stat != null ? stat.getStringForDialogs(state._isScoringOn) : "";
		showEndDialog(getString(R.string.gameSolved), message);
	}

	private void endDealAsLost(int messageId) {
		_dealOver = true;
		playSound(7);
		showEndDialog(getString(messageId), null);
	}

	private void showEndDialog(String title, String message) {
		// No dialog is built for an activity that is closing; a failure to show it is reported.
		if (isFinishing())
			return;
		try {
			_endDialog = new AlertDialog.Builder(this)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(R.string.new_g, (d, w) -> showNewGameDialog())
					.setNegativeButton(R.string.close, null)
					.show();
		} catch (Throwable t) {
			AdWhirlUtil.NonFatalError.collectReport(t);
		}
	}

	public ArrayList<Integer> calculateAchievement(boolean isMultiplay, long score, int rotations, int moves, int seconds) {
		return new ArrayList<>();
	}

	public String getGameNameForStat() {
		return "russiancell";
	}

	public int calculateMultiplayScores() {
		return 0;
	}

	// ---------------------------------------------------------------- touches

	@Override
	public boolean mustIgnoreMenuTouchEvent(MotionEvent ev) {
		// The menu ignores touches during a drag or while interaction is blocked.
		return _draggingCard != null || _isInteractionDisabled;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (_menu != null && _menu.onParentTouchEvent(ev))
			return true;
		// A view left in clickedView by an earlier touch is cleared before the new down reaches
		// the child views.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			clickedView = null;
		return super.dispatchTouchEvent(ev);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (gameStates.isReplayMode()) {
			// In a replay every lift shows the next move of the solution and nothing else reacts.
			if (ev.getActionMasked() == MotionEvent.ACTION_UP)
				replayStep(1);
			return true;
		}
		// Event coordinates are made relative to mainLayout, where decks and cards are laid out.
		mainLayout.getLocationInWindow(_location);
		float x = ev.getX() - _location[0];
		float y = ev.getY() - _location[1];
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				onTouchDown(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				onTouchMove(x, y);
				break;
			case MotionEvent.ACTION_UP:
				onTouchUp(x, y);
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled drag puts its cards back into their deck.
				if (_draggingCard != null) {
					SolitaireDeckRef deck = _draggingCard._deckRef;
					_draggingCard = null;
					deck.lineUpCards();
				}
				clearTouch();
				break;
		}
		return true;
	}

	private void clearTouch() {
		_touchedCard = null;
		_touchedDeck = null;
		_pickedCard = null;
		_touchOnEmptyBase = false;
		clickedView = null;
		setHighlightedDeck(null);
	}

	private void onTouchDown(float x, float y) {
		// Read before clearTouch, which resets clickedView.
		View view = clickedView;
		clearTouch();
		_downX = x;
		_downY = y;
		if (_isInteractionDisabled || visualMoveTransaction.inProgress() || !checkGameInProgress())
			return;

		if (view instanceof SolitaireImageView) {
			SolitaireImageView imageView = (SolitaireImageView) view;
			// A touch on the empty stock marker remembers only the deck.
			if (imageView._cardRef == D.EMPTY_BASE_REF) {
				_touchOnEmptyBase = true;
				_touchedDeck = imageView._deckOnlyRef;
				return;
			}
			if (imageView._cardRef != null && imageView._cardRef._deckRef != null) {
				_touchedCard = imageView._cardRef;
				_touchedDeck = _touchedCard._deckRef;
			} else {
				_touchedDeck = imageView._deckOnlyRef;
			}
		} else {
			// A touch outside any card view picks the first deck whose rectangle holds the point.
			for (SolitaireDeckRef deck : _allDecks) {
				deck.getRect(_rect);
				if (_rect.contains((int) x, (int) y)) {
					_touchedDeck = deck;
					break;
				}
			}
		}

		SolitaireCardRef card = _touchedCard;
		// Nothing is picked from a face-down card of a type-0 deck, or from a deck that is
		// disabled or does not drag.
		if (card == null || (_touchedDeck._deckType == 0 && !card._isFacedUp) || !_touchedDeck._dragEnabled || !_touchedDeck._deckEnabled)
			return;
		SolitaireCardRef bottom = onGetBottomCard(card);
		if (bottom == null || bottom._deckRef != _touchedDeck)
			return;
		int bottomIndex = _touchedDeck._cards.indexOf(bottom);
		int cardIndex = _touchedDeck._cards.indexOf(card);
		// With a run whose bottom card is at index 4, a face-up touch at index 6 picks that card
		// and a touch at index 2 picks index 4.
		_pickedCard = card._isFacedUp && cardIndex > bottomIndex ? card : bottom;
		if (_touchedDeck._deckType == 1) {
			_takenCard = _pickedCard;
			_cardOriginX = _pickedCard._imageView._params.x;
			_cardOriginY = _pickedCard._imageView._params.y;
		}
	}

	private void onTouchMove(float x, float y) {
		if (_pickedCard == null || _pickedCard._deckRef == null)
			return;
		if (_draggingCard == null) {
			// The drag starts only once the finger has gone past the touch slop, so a small jitter
			// stays a tap.
			int slop = ViewConfiguration.get(this).getScaledTouchSlop();
			if (Math.abs(x - _downX) < slop && Math.abs(y - _downY) < slop)
				return;
			resetSelection();
			_draggingCard = _pickedCard;
			AbsoluteLayout.LayoutParams params = _draggingCard._imageView._params;
			_dragShiftsX = _downX - params.x;
			_dragShiftsY = _downY - params.y;
			// The deck is told which cards are taken from the picked card on.
			_draggingCard._deckRef.takeCards(_draggingCard);
		}
		_dragPointX = x;
		_dragPointY = y;
		_draggingCard._deckRef.lineUpCards(false);
		// The deck the cards would land on is highlighted while dragging.
		setHighlightedDeck(getDestinationDeck(_draggingCard, true));
	}

	private void onTouchUp(float x, float y) {
		if (_draggingCard != null) {
			_dragPointX = x;
			_dragPointY = y;
			SolitaireCardRef card = _draggingCard;
			SolitaireDeckRef srcDeck = card._deckRef;
			srcDeck.lineUpCards(false);
			setHighlightedDeck(null);
			boolean clickMode = _isClickMode;
			// Drag mode is forced so the drop goes by overlap and not by a tapped destination.
			_isClickMode = false;
			try {
				dropCards(card);
			} finally {
				_isClickMode = clickMode;
			}
			if (_draggingCard != null) {
				_draggingCard = null;
				srcDeck.lineUpCards();
			}
			clearTouch();
			return;
		}
		SolitaireCardRef card = _touchedCard;
		SolitaireDeckRef deck = _touchedDeck;
		boolean emptyBase = _touchOnEmptyBase;
		clearTouch();
		if (!checkGameInProgress() || _isInteractionDisabled)
			return;

		long now = SystemClock.uptimeMillis();
		// A double tap is a second lift on the same card within the system double-tap timeout.
		boolean doubleTap = card != null && card == _lastTapCard && now - _lastTapTime <= ViewConfiguration.getDoubleTapTimeout();
		if (emptyBase || (deck != null && deck == baseDeck)) {
			resetSelection();
			// An empty stock is redealt; a double-tapped face-up stock card goes to
			// onCardDoubleClick; any other stock tap goes to onBaseClick.
			if (baseDeck._cards.isEmpty())
				onEmptyBaseClick();
			else if (doubleTap && baseDeck._dragEnabled && card._isFacedUp)
				onCardDoubleClick(card);
			else
				onBaseClick(baseDeck);
			// a stock card that stays is the first tap of a double tap
			_lastTapCard = !doubleTap && card != null && card._deckRef == baseDeck ? card : null;
			_lastTapTime = now;
			return;
		}

		// tap mode: the second tap names the destination of the selected cards
		if (_isClickMode && _selectedCard != null && deck != null && _selectedCard._deckRef != deck) {
			SolitaireCardRef selected = _selectedCard;
			resetSelection();
			_clickDestinationDeck = deck;
			try {
				dropCards(selected);
			} finally {
				_clickDestinationDeck = null;
			}
			return;
		}

		if (card == null)
			return;
		if (doubleTap) {
			// Cleared so a third tap counts as a new single tap.
			_lastTapCard = null;
			if (card._deckRef != null && card._deckRef._dragEnabled && card._isFacedUp)
				onCardDoubleClick(card);
			return;
		}
		_lastTapCard = card;
		_lastTapTime = now;
		onCardClick(card);
	}

	private void setHighlightedDeck(SolitaireDeckRef deck) {
		if (deck == _highlightedDeck)
			return;
		if (_highlightedDeck != null)
			_highlightedDeck.setDeckState(0);
		_highlightedDeck = deck;
		if (deck != null)
			deck.setDeckState(2);
	}

	// ---------------------------------------------------------------- menu, keys, new game dialog

	private void bindMenuCommands() {
		View panel = _menu.upperPanel;
		panel.findViewById(R.id.menuNewGame).setOnClickListener(v -> {
			_menu.collapse();
			showNewGameDialog();
		});
		panel.findViewById(R.id.menuUndo).setOnClickListener(v -> {
			_menu.collapse();
			// In a replay Undo steps the solution back instead of undoing the user's move.
			if (gameStates.isReplayMode())
				replayStep(-1);
			else
				loadUndo();
		});
		panel.findViewById(R.id.menuSolution).setOnClickListener(v -> {
			_menu.collapse();
			if (gameStates.isReplayMode())
				leaveReplay();
			else
				showSolution();
		});
		panel.findViewById(R.id.menuOptions).setOnClickListener(v -> {
			_menu.collapse();
			startActivity(new Intent(this, SettingsActivityV2.class));
		});
		panel.findViewById(R.id.menuHelp).setOnClickListener(v -> {
			_menu.collapse();
			Intent intent = new Intent(this, Browser.class);
			intent.putExtra("title", R.string.helpBut);
			// The help page is picked by the locale name from the resources.
			intent.putExtra("url", "file:///android_asset/" + getString(R.string.ISOLocaleName) + "/index.htm");
			startActivity(intent);
		});
	}

	// ---------------------------------------------------------------- solution replay (GameStates mode 1)

	// the stat server's solution of the deal, shown from the deal's start; without one the game stays as it is
	private void showSolution() {
		// Without a solution the mode goes back to the user's game and a toast names the seed.
		if (!gameStates.switchMode(1)) {
			gameStates.switchMode(0, false);
			Toast.makeText(this, String.format(getString(R.string.nostat), initialGameState.seed), Toast.LENGTH_LONG).show();
			return;
		}
		try {
			_adEventReceiver.onShowSolution();
		} catch (Throwable t) {
			AdWhirlUtil.NonFatalError.collectReport(t);
		}
		resetSelection();
		_draggingCard = null;
		_autoMoveInProgress = false;
		// Counter 1 points past the fresh-deal entry to the first solution move.
		gameStates.setCounter(1);
		gameStates.setReplayCounter(1);
		// Only the seed's deal is laid out; replayStep(0) then just shows the label.
		dealTable(false);
		replayStep(0);
	}

	// step 1: the next move of the solution (a tap), -1: back to the move before (Undo), 0: none
	private void replayStep(int step) {
		// Forward works until the last move; backward only above 1, so the fresh-deal entry is
		// never undone.
		if (step > 0 ? !gameStates.isCounterAtEnd() : step < 0 && gameStates.getCounter() > 1) {
			ArrayList<SolitaireAtomicMove> moves = step > 0 ? gameStates.getMoveByCounter() : gameStates.getPrevMove();
			gameStates.addToCounter(step);
			gameStates.addToReplayCounter(step);
			for (int i = 0; moves != null && i < moves.size(); i++)
				applyAtomicMove(moves.get(step > 0 ? i : moves.size() - 1 - i), step < 0);
			_moveInProgress = new ArrayList<>();
			for (SolitaireDeckRef deck : everyDeck())
				deck.lineUpCards();
			wasteCardsAndUpdateDecksSelections();
			playSound(step > 0 ? 0 : 2);
		}
		gameStates.saveState();
		// With counter 4 and 21 entries the label reads the solution text followed by 3/20.
		_statusLabel.setText(getString(R.string.solution) + " " + (gameStates.getCounter() - 1) + "/" + (gameStates.getCurrentMovesList().size() - 1));
	}

	// back to the user's own game, as it was
	private void leaveReplay() {
		gameStates.switchMode(0, false);
		// The user's game is rebuilt from its own saved moves.
		restoreGame();
	}

	void showNewGameDialog() {
		Intent intent = new Intent(this, NewGameV3Dialog.class);
		intent.putExtra("curScore", GameStates._score);
		// The dialog answers 15085 to replay the same seed and 15086 for a new one; any other
		// result leaves the deal as it is.
		startActivityForResult(intent, 15084);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 15085)
			startNewDeal(true);
		else if (resultCode == 15086)
			startNewDeal(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (_menu != null && _menu.isActivated()) {
				_menu.collapse();
				return true;
			}
			if (gameStates.isReplayMode()) {
				leaveReplay();
				return true;
			}
			// BackButFun 1 makes Back undo while moves are recorded; otherwise Back goes to the
			// default handling.
			int backFunction = parseInt(CardGameApplication.getAppPrefs().getString("BackButFun", "0"), 0);
			if (backFunction == 1 && gameStates.getAllMovesListSize() > 0) {
				loadUndo();
				return true;
			}
		}
		// The menu key toggles the menu.
		if (keyCode == KeyEvent.KEYCODE_MENU && _menu != null) {
			if (_menu.isActivated())
				_menu.collapse();
			else
				_menu.activate();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// ---------------------------------------------------------------- labels, sounds, reports

	private void updateLabels() {
		if (_statusLabel == null)
			return;
		GameStates.NormalState state = GameStates.normalState;
		// A stopped clock at Integer.MIN_VALUE shows as 0; 125 seconds show as 2 minutes 5
		// seconds.
		int seconds = Math.max(state.secCount, 0);
		String text = state._isScoringOn
				? getString(R.string.engine_status_score, GameStates._score, GameStates._movesCount, seconds / 60, seconds % 60)
				: getString(R.string.engine_status, GameStates._movesCount, seconds / 60, seconds % 60);
		_statusLabel.setTextColor(_scoreColor);
		_statusLabel.setText(text);
	}

	void playSound(int sound) {
		// Sound plays only when it is on and initialised.
		if (_soundOn && _soundsInitialised)
			SoundManager.playSound(sound);
	}

	public void collectReportWithDecks(String message) {
		StringBuilder report = new StringBuilder(message);
		// Each deck's text is appended on its own line for the report.
		for (SolitaireDeckRef deck : _allDecks)
			report.append('\n').append(deck);
		AdWhirlUtil.NonFatalError.collectReport(report.toString());
	}
}
