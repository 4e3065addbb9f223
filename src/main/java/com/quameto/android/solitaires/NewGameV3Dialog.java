/*
 * Shows a bottom-anchored new-game panel for a solitaire app and turns the player's choices into
 * an activity result. The activity keeps a weakly cached NewGameV3ViewModel, so a reopened screen
 * reattaches the existing views instead of inflating them again. The main layout is inflated
 * asynchronously. The extended options block is inflated on first expansion, trimmed per game type
 * and then bound. Deal count, scoring, preset mode, difficulty and seed live in the shared static
 * InitialGameState and in static fields, so they persist between openings. Starting a deal stores
 * them and finishes with a result code chosen from the preset mode.
 */
package com.quameto.android.solitaires;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.core.graphics.ColorUtils;

import com.adwhirl.util.AdWhirlUtil;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.quameto.android.russiancell.R;

import java.lang.ref.WeakReference;

public class NewGameV3Dialog extends ActivityX {
  /**
   * Shared across every dialog instance. loadPrefs fills it and storeParams writes it back, so the
   * selections outlive the activity.
   */
  private static final InitialGameState initialGameState = new InitialGameState();
  /**
   * A weak reference lets a reopened activity reuse the view model and its inflated views while
   * they are still reachable, without keeping them alive on its own.
   */
  private static WeakReference<NewGameV3ViewModel> dialogCache = new WeakReference<>(null);

  private NewGameV3ViewModel dialog;
  private Toast toast;

  /**
   * Root layout of the panel that animates its own size changes.
   */
  public static class AnimatableLayout extends LinearLayout {
    public AnimatableLayout(Context context, AttributeSet attrs) { super(context, attrs); }
    public AnimatableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
    }
    /**
     * Every panel animation uses the same 300 ms duration (1000*3/10).
     */
    static void go(ViewPropertyAnimator animator) {
      animator.setDuration(1000*3/10).start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      if((w != oldw || h != oldh) && w != 0 && isHardwareAccelerated()) {
        ViewPropertyAnimator anim = null;
        if(h > oldh) {
          setTranslationY(h - oldh);
          anim = animate().translationY(0);
        }
        if(oldw != w) {
          setScaleX(Math.min(1.25f, Math.max(0.8f, (float)oldw / w)));
          if(anim == null) anim = animate();
          anim.scaleX(1f);
        }
        if(anim != null) go(anim);
      }
    }

    /**
     * Runs its action whether the animation ends or is cancelled, so cleanup also happens when a
     * new animation interrupts the old one.
     */
    static class OnAnimationEndListener implements Animator.AnimatorListener {
      private final Runnable action;
      OnAnimationEndListener(Runnable action) { this.action = action; }

      @Override public void onAnimationRepeat(Animator animation) {}
      @Override public void onAnimationStart(Animator animation) {}
      @Override
      public void onAnimationCancel(Animator animation) {
        action.run();
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        action.run();
      }
      
    }
  }

  /**
   * Owns every control of the panel. Each ViewById binding is resolved once against its layout.
   * Bindings for controls that the current game type removes are set to null, which is why many
   * methods check them before use.
   */
  static class NewGameV3ViewModel extends ViewModelX<AnimatableLayout> implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{
    /**
     * Labels for the difficulty seek bar, indexed by 0-based level. Loaded only for game types
     * that keep the difficulty control.
     */
    private static String[] _difficultyLevels;
    /**
     * 0-based difficulty index. Stored in InitialGameState as index + 1.
     */
    private static int _difficultyLevel = 3;
    /**
     * Holds the checked preset button's view id rather than an enum. storeParams and loadPrefs
     * translate between the two.
     */
    private static int presetMode = R.id.radioByDifficulty;
    /**
     * Computed once from the inflated layout; 0 means not yet computed.
     */
    private static int expandedBackground, collapsedBackground;
    /**
     * Set by loadPrefs and cleared when a game is started or restarted, so the next opening
     * reloads the stored parameters.
     */
    private static boolean prefsLoaded;
    /**
     * Vegas flag of the last stored game. Together with scores it can block the replay button.
     */
    private static boolean _isLastGameScoringVegas;
    /**
     * Current score passed in by the opener through the "curScore" extra.
     */
    private static int scores;
    private static int pickerColorNormal, pickerColorError;

    private final Context themedContext = new ContextThemeWrapper(CardGameApplication.getAppContext(),
        R.style.SolitaireNewGameTheme);
    private AsyncLayoutInflater asyncInflater;
    private AnimatableLayout rootLayout;


    private final ViewById<ScrollView> scrollable = new ViewById<>(R.id.scrollable);
    private FlexboxLayout extendedOptions;

    private final ViewById<FrameLayout> presetPicker = new ViewById<>(R.id.pickerFrame);
    private final MaterialButtonViewById buttonReplay = new MaterialButtonViewById(R.id.buttonReplay);
    private final MaterialButtonViewById buttonGameOptions = new MaterialButtonViewById(R.id.buttonGameOptions);
    private final MaterialButtonViewById buttonGameDeal = new MaterialButtonViewById(R.id.buttonGameDeal);
    private final MaterialButtonViewById buttonReviewAction = new MaterialButtonViewById(R.id.button_review_action);
    private final MaterialButtonViewById buttonReviewClose = new MaterialButtonViewById(R.id.button_review_close);

    private final ViewById<View> dealGroup = new ViewById<>(R.id.dealGroup);
    private final ViewById<View> reviewGroup = new ViewById<>(R.id.reviewGroup);
    private final ViewById<View> warningGroup = new ViewById<>(R.id.warningGroup);
    private final ViewById<TextView> warningText = new ViewById<>(R.id.warningText);
    private final MaterialButtonViewById confirmDeal = new MaterialButtonViewById(R.id.confirmDeal);
    private final MaterialButtonViewById undoDeal = new MaterialButtonViewById(R.id.cancelDeal);

    private final ViewById<MaterialButtonToggleGroup> radiosShuffleType = new ViewById<>(R.id.radiosShuffleType);
    private ViewById<MaterialButtonToggleGroup> radiosDealBy = new ViewById<>(R.id.radiosDealBy),
        radiosScoringType = new ViewById<>(R.id.radiosScoringType);

    private final MaterialButtonViewById
        radioCard1 = new MaterialButtonViewById(R.id.radioCard1),
        radioCard2 = new MaterialButtonViewById(R.id.radioCard2),
        radioCard3 = new MaterialButtonViewById(R.id.radioCard3),
        radioCard4 = new MaterialButtonViewById(R.id.radioCard4),

        radioVegas = new MaterialButtonViewById(R.id.radioVegas),
        radioStandard = new MaterialButtonViewById(R.id.radioStandard),

        radioRandomPreset = new MaterialButtonViewById(R.id.radioRandomPreset),
        radioPresetByNumber = new MaterialButtonViewById(R.id.radioPresetByNumber),
        radioIncremental = new MaterialButtonViewById(R.id.radioIncremental);

    private MaterialButtonViewById radioByDifficulty = new MaterialButtonViewById(R.id.radioByDifficulty);
    private ViewById<SeekBar> seekBarDifficulty = new ViewById<>(R.id.seekBarDifficulty);
    private ViewById<TextView>
        textDifficulty = new ViewById<>(R.id.textDifficulty),
        textDealBy = new ViewById<>(R.id.textDealBy),
        textPresets = new ViewById<>(R.id.textPresets),
        textSelectedPreset = new ViewById<>(R.id.textSelectedPreset),
        textGameType = new ViewById<>(R.id.textGameType);

    private final ViewById<EditText> picker = new ViewById<>(R.id.editPreset);

    @Override
    public void finishActivityWithResult(int resultCode) {
      super.finishActivityWithResult(resultCode);
      getAttachedActivity().overridePendingTransition(0, 0);
    }

    /**
     * Resolving each binding against root caches it. For MaterialButtonViewById this also
     * registers the click listener.
     */
    private void initBindings(View root, ViewById<?>... toInit) {
      for(ViewById<?> v : toInit) v.get(root);
    }

    @Override
    public void onClick(View v)
    {
      // Shared click dispatcher for every button bound through MaterialButtonViewById.
      switch (v.getId())
      {
        case R.id.cancelDeal:
          finishActivityWithResult(Activity.RESULT_CANCELED);
          return;
        case R.id.buttonGameOptions: onGameOptionsClick(); return;
        case R.id.buttonReplay: handleRestartButton(); return;
        case R.id.buttonGameDeal: handleNewGameButton(true); return;

        case R.id.radioCard1: updateDealBy(1); return;
        case R.id.radioCard2: updateDealBy(2); return;
        case R.id.radioCard3: updateDealBy(3); return;
        case R.id.radioCard4: updateDealBy(4); return;

        // Vegas scoring forces the difficulty branch, which hides the seed picker and commits its
        // value. Standard scoring restores the controls for the remembered preset mode.
        case R.id.radioVegas: updateScoringAsCustom(true); updatePresetValueControlsForMode(R.id.radioByDifficulty); return;
        case R.id.radioStandard: updateScoringAsCustom(false); updatePresetValueControlsForMode(presetMode); return;

        case R.id.radioRandomPreset:
        case R.id.radioByDifficulty:
        case R.id.radioPresetByNumber:
        case R.id.radioIncremental: selectPresetMode(v.getId()); return;

        case R.id.button_review_action:
          DrivenReviewsModel.drivenReviewsModel.reportUserAction(getAttachedActivity(), 1);
          DrivenReviewsModel.drivenReviewsModel.launchReviewAction(getAttachedActivity());
          hideReviewPanel();
          return;
        case R.id.button_review_close:
          DrivenReviewsModel.drivenReviewsModel.reportUserAction(getAttachedActivity(), 2);
          hideReviewPanel();
          return;

        // The checkbox lives in the warning panel. Once checked, later deals skip the warning
        // because handleNewGameButton reads "noRatingWarning".
        case R.id.confirmDeal:
          if(((AppCompatCheckBox)warningGroup.get().findViewById(R.id.checkDisableWarning)).isChecked()) {
            CardGameApplication.getAppPrefsEditor().putBoolean("noRatingWarning", true).apply();
          }
          handleNewGameButton(false);
          return;
      }
    }

    /**
     * Expanding is immediate. Collapsing first slides the whole panel down by the options' height,
     * then hides them and resets the translation in the same callback, so the shrink does not
     * jump. The final state is saved either way, and initStateForRoot restores it on the next
     * opening.
     */
    private void onGameOptionsClick() {
      int vis = scrollable.get().getVisibility();
      boolean toExpand = vis == View.GONE;
      if(toExpand) {
        showExtendedOptions(true);
      } else {
        int height = scrollable.get().getHeight();
        // A height of 0 means the options were never laid out, so there is nothing to animate. The
        // case is reported and the block is hidden directly.
        AdWhirlUtil.NonFatalError.checkAndReportIf(height == 0);
        if(height == 0) {
          showExtendedOptions(false);
        } else {
          AnimatableLayout.go(
              rootLayout.animate().translationY(height).setListener(
                  new AnimatableLayout.OnAnimationEndListener(() -> {
                    showExtendedOptions(false);
                    dealGroup.get().setAlpha(0.5f);
                    AnimatableLayout.go(dealGroup.get().animate().alpha(1f));
                    rootLayout.setTranslationY(0);
                    // animate() returns the same animator object for this view each time, so the
                    // listener must be removed or it would fire on later panel animations.
                    rootLayout.animate().setListener(null);
                  })));
        }
      }
      CardGameApplication.getAppPrefsEditor().putBoolean("russiancelloptionsSectionExpanded",
          toExpand).apply();
    }

    /**
     * Same slide-down-then-hide sequence as collapsing the options, applied to the reviewGroup
     * panel.
     */
    private void hideReviewPanel() {
      int height = reviewGroup.get().getHeight();
      AnimatableLayout.go(
          rootLayout.animate().translationY(height).setListener(
              new AnimatableLayout.OnAnimationEndListener(() -> {
                reviewGroup.get().setVisibility(View.GONE);
                dealGroup.get().setAlpha(0.5f);
                AnimatableLayout.go(dealGroup.get().animate().alpha(1f));
                rootLayout.setTranslationY(0);
                rootLayout.animate().setListener(null);
              })));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      updateDifficultyLevel(progress);
    }

    /**
     * Any unrecognised mode falls back to the random preset button.
     */
    private MaterialButtonViewById getPresetButtonByMode() {
      return presetMode == R.id.radioByDifficulty ? radioByDifficulty :
          presetMode == R.id.radioPresetByNumber ? radioPresetByNumber :
              presetMode == R.id.radioIncremental ? radioIncremental : /* default */ radioRandomPreset;
    }

    /**
     * Called before presetMode is updated, so presetMode still holds the previous mode. Tapping
     * the already selected by-number or incremental mode while its picker is visible hides the
     * picker and commits the entered seed, so the button acts as a toggle. Any other mode hides
     * and commits as well.
     */
    private void updatePresetValueControlsForMode(int preset) {
      if(preset == R.id.radioPresetByNumber || preset == R.id.radioIncremental) {
        boolean needScrollOptions = showPresetPicker();
        if(!needScrollOptions && presetMode == preset) {
          hidePresetPickerWithApply();
        }
      } else {
        hidePresetPickerWithApply();
      }
    }

    private void selectPresetMode(int preset) {
      updatePresetValueControlsForMode(preset);
      presetMode = preset;
      updatePresetModeControls();
    }

    /**
     * radioByDifficulty is null when the game type has no difficulty control. When the seek bar
     * becomes visible, the scroll to the bottom is posted so it runs after layout, and focus is
     * requested on a further post, after the scroll.
     */
    private void updatePresetModeControls() {
      if(radioByDifficulty != null) {
        int v = presetMode == R.id.radioByDifficulty ? View.VISIBLE : View.GONE;
        seekBarDifficulty.get().setVisibility(v);
        textDifficulty.get().setVisibility(v);
        if(v == View.VISIBLE) {
          ScrollView scroller = scrollable.get();
          scroller.post(() -> {
            scroller.fullScroll(View.FOCUS_DOWN);
            scroller.post(seekBarDifficulty.get()::requestFocus);
          });
        }
      }

      checkSinglePresetButton(getPresetButtonByMode());

      // The chosen seed is shown only for the by-number and incremental modes, and never with
      // Vegas scoring.
      boolean showPreset = !initialGameState.isVegas && isCustomPresetMode();
      textSelectedPreset.get().setVisibility(showPreset ? View.VISIBLE : View.GONE);
      if(showPreset) updateSelectedPreset();
    }

    /**
     * Checks btn only if it is among rest and unchecks the other non-null entries. Null entries
     * are controls removed for this game type.
     */
    private void checkSingleButtonInGroup(MaterialButtonViewById btn, MaterialButtonViewById... rest) {
      for(MaterialButtonViewById r : rest) {
        if(r == btn) {
          btn.get().setChecked(true);
        } else if(r != null) {
          r.get().setChecked(false);
        }
      }
    }

    private void checkSinglePresetButton(MaterialButtonViewById v) {
      checkSingleButtonInGroup(v, radioRandomPreset, radioPresetByNumber, radioByDifficulty, radioIncremental);
    }

    private void updateDealBy(int c) {
      initialGameState.dealBy = c;
      updateDealBy();
    }

    /**
     * dealBy values other than 2, 3 and 4 show as the single-card option.
     */
    private void updateDealBy() {
        checkSingleButtonInGroup(initialGameState.dealBy == 4 ? radioCard4 :
            initialGameState.dealBy == 3 ? radioCard3 :
                initialGameState.dealBy == 2 ? radioCard2 : radioCard1,
            radioCard1, radioCard2, radioCard3, radioCard4);
    }

    private void updateScoringAsCustom(boolean isVegas) {
      // One toggle drives both flags. Depending on the game type it is labelled as Vegas scoring
      // or as the simple mode.
      initialGameState.pyramidSimple = initialGameState.isVegas = isVegas;
      updatePresetOptionsByScoring();
    }

    /**
     * Standard is checked only when both flags are false.
     */
    private void updatePresetOptionsByScoring() {
      checkSingleButtonInGroup(!initialGameState.isVegas && !initialGameState.pyramidSimple ?
          radioStandard : radioVegas, radioStandard, radioVegas);
      if(!D.klondikeGame) return;

      // Vegas shows the random preset button as checked but leaves presetMode alone. When scoring
      // returns to standard, the block at the end of this method re-checks the remembered mode.
      if(initialGameState.isVegas && presetMode != R.id.radioRandomPreset) {
        updatePresetModeControls();
        checkSinglePresetButton(radioRandomPreset);
      }

      boolean enable = !initialGameState.isVegas;
      // Enable states are touched only when they actually change. textPresets serves as the marker
      // for the whole group.
      if(textPresets.get().isEnabled() != enable) {
        textPresets.get().setEnabled(enable);
        radioRandomPreset.get().setEnabled(enable);
        radioByDifficulty.get().setEnabled(enable);
        radioPresetByNumber.get().setEnabled(enable);
        radioIncremental.get().setEnabled(enable);
        seekBarDifficulty.get().setEnabled(enable);
        textDifficulty.get().setEnabled(enable);
      }
      if(enable && presetMode != R.id.radioRandomPreset) checkSinglePresetButton(getPresetButtonByMode());
    }

    private void updateDifficultyLevel(int level) {
      // Early return when nothing changed. Because the level is stored before setProgress, a
      // progress callback triggered by that call sees an equal value and stops here.
      if(_difficultyLevel == level) return;
      _difficultyLevel = level;
      updateDifficultyLevel();
    }

    private void updateDifficultyLevel() {
      // _difficultyLevel must be within the labels array; the seek bar max is set to length - 1 to
      // keep it there.
      textDifficulty.get().setText(_difficultyLevels[_difficultyLevel]);
      seekBarDifficulty.get().setProgress(_difficultyLevel);
    }

    /**
     * Fixing the width to the widest label keeps the text from resizing as the seek bar moves.
     */
    private void stretchTextDifficultyView() {
      textDifficulty.get().setSingleLine();
      int maxWidth = getMaxStringWidth(textDifficulty.get(), _difficultyLevels);
      textDifficulty.get().setWidth(maxWidth);
    }

    /**
     * Measures every string with the view's typeface and text size and adds the horizontal
     * padding. For an empty array the result is the padding alone.
     */
    private int getMaxStringWidth(TextView view, String[] input)
    {
      Paint textPaint = new Paint();
      Rect bounds = new Rect();

      textPaint.setTypeface(view.getTypeface());
      textPaint.setTextSize(view.getTextSize());

      int textWidth = 0;
      int maxTextWidth = 0;

      for (String s : input)
      {
        textPaint.getTextBounds(s, 0, s.length(), bounds);
        textWidth = bounds.width();
        maxTextWidth = Math.max(maxTextWidth, textWidth);
      }

      return maxTextWidth + view.getPaddingLeft() + view.getPaddingRight();
    }

    @SuppressLint("SetTextI18n")
    private void updateSelectedPreset()
    {
      // While the picker is open it already shows the value, so the label is hidden.
      if(presetPicker.get().getVisibility() == View.VISIBLE) {
        textSelectedPreset.get().setVisibility(View.GONE);
      } else {
        textSelectedPreset.get().setVisibility(View.VISIBLE);
        textSelectedPreset.get().setText(
            CardGameApplication.getAppContext().getString(R.string.preset) + initialGameState.seed);
      }
    }

    /**
     * A non-null asyncInflater marks an inflation in progress, so repeated expansions do not start
     * a second one. The callback trims controls for the game type before binding them, so bindings
     * of removed controls are already null when initOptionsPage runs.
     */
    private void initExtendedOptions() {
      if(asyncInflater != null) return;
      asyncInflater = new AsyncLayoutInflater(themedContext);
      asyncInflater.inflate(R.layout.boeing_new_game, scrollable.get(), (v, resid, parent) -> {
        FlexboxLayout extendedOptions;
        this.extendedOptions = extendedOptions = (FlexboxLayout) v;
        filterControlsBySolitaireType(extendedOptions);
        asyncInflater = null;
        scrollable.get().addView(extendedOptions);
        initOptionsPage(extendedOptions);
        onExtendedOptionsReady();
      });
    }

    /**
     * Restores state that depends on the now-bound options: by-number mode reopens the picker, and
     * difficulty mode shows and scrolls to the seek bar.
     */
    private void onExtendedOptionsReady() {
      if(presetMode == R.id.radioPresetByNumber && !initialGameState.isVegas) showPresetPicker();
      if(presetMode == R.id.radioByDifficulty && radioByDifficulty != null) updatePresetModeControls();
    }

    private void showExtendedOptions(boolean expand) {
      if(expand) {
        scrollable.get().setBackgroundColor(expandedBackground);
        dealGroup.get().setBackgroundColor(expandedBackground);
        buttonGameOptions.get().setIconResource(R.drawable.ic_unfold_less);
        scrollable.get().setVisibility(View.VISIBLE);
        if(extendedOptions == null) {
          initExtendedOptions();
        } else {
          onExtendedOptionsReady();
        }
      } else {
        scrollable.get().setBackgroundColor(collapsedBackground);
        dealGroup.get().setBackgroundColor(collapsedBackground);
        buttonGameOptions.get().setIconResource(R.drawable.ic_unfold_more);
        scrollable.get().setVisibility(View.GONE);
      }

      final ViewGroup.MarginLayoutParams
          optionsMargin = ((ViewGroup.MarginLayoutParams)buttonGameOptions.get().getLayoutParams()),
          dealMargin = ((ViewGroup.MarginLayoutParams)buttonGameDeal.get().getLayoutParams());
      // When expanded, or when the replay button is hidden, both buttons get a top margin equal to
      // the options button's bottom margin. Otherwise the top margin is 0.
      int topMargin = expand || buttonReplay.get().getVisibility() != View.VISIBLE ? optionsMargin.bottomMargin : 0;
      optionsMargin.topMargin = topMargin;
      dealMargin.topMargin = topMargin;
    }

    /**
     * Controls inside a group are bound against their group. Each refresh runs after its own
     * bindings exist, and the scoring update comes last because it can override the preset button
     * states.
     */
    private void initOptionsPage(View optionsView) {
      if(radiosDealBy != null) {
        initBindings(radiosDealBy.get(optionsView), radioCard1, radioCard2, radioCard3, radioCard4);
        updateDealBy();
      }

      initBindings(optionsView, textPresets, textSelectedPreset);
      initBindings(radiosShuffleType.get(optionsView), radioRandomPreset, radioPresetByNumber, radioIncremental);

      if(radioByDifficulty != null) {
        radioByDifficulty.get(radiosShuffleType.get());
        initBindings(optionsView, textDifficulty, seekBarDifficulty);
        stretchTextDifficultyView();
        updateDifficultyLevel();
      }
      updatePresetPicker(presetPicker.get(optionsView));
      updatePresetModeControls();

      if(radiosScoringType != null) {
        initBindings(radiosScoringType.get(optionsView), radioStandard, radioVegas);
        updatePresetOptionsByScoring();
      }
    }

    @SuppressLint("InflateParams")
    private void inflateAsync() {
      // Inflating with a null parent gives no layout params, so the panel is explicitly set to
      // wrap content at bottom-centre.
      AsyncLayoutInflater asyncInflater = new AsyncLayoutInflater(themedContext);
      asyncInflater.inflate(R.layout.activity_new_game, null, (v, resid, parent) -> {
        setRootView(rootLayout = (AnimatableLayout) v);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        if(expandedBackground == 0) {
          // The collapsed colour is read from the layout's reservedSpace background, which must be
          // a ColorDrawable. The expanded colour is the overlay colour composited over it.
          collapsedBackground = ((ColorDrawable) rootLayout.findViewById(R.id.reservedSpace).getBackground()).getColor();
          expandedBackground = ActivityX.getColorCompat(R.color.cardOverlayColor);
          expandedBackground = ColorUtils.compositeColors(expandedBackground, collapsedBackground);
          pickerColorNormal = ActivityX.getColorCompat(R.color.colorAccent);
          pickerColorError = ActivityX.getColorCompat(R.color.colorAccentPink);
        }
        // Binding and showing wait for the inflation callback. When the view model is reused,
        // attachActivity does this instead.
        initStateForRoot();
      });
    }

    @Override
    public void attachActivity(Activity activity) {
      super.attachActivity(activity);
      scores = activity.getIntent().getIntExtra("curScore", 0);
      // A reused view model already has its root, so setup runs immediately. A new one waits for
      // inflateAsync.
      if((rootLayout = getRootView()) != null) initStateForRoot();
    }

    @Override
    public void detachActivity(Activity activity) {
      super.detachActivity(activity);
      View decorView = activity.getWindow().getDecorView();
      // Removing the listener releases the lambda that holds this view model and its root.
      decorView.setOnTouchListener(null);
    }

    private void initStateForRoot() {
      initBindings(rootLayout,
          buttonReplay, buttonGameDeal, buttonGameOptions, buttonReviewAction, buttonReviewClose, scrollable, reviewGroup, dealGroup, warningGroup
      );
      dealGroup.get().setVisibility(View.VISIBLE);
      warningGroup.get().setVisibility(View.GONE);
      // Replay is offered only when a previous seed has been stored under "russiancellseed".
      buttonReplay.get().setVisibility(CardGameApplication.getAppPrefs().contains("russiancellseed")
          ? View.VISIBLE : View.GONE);

      processRatingsAndReviewBlock();
      if(!prefsLoaded) loadPrefs();
      // By-number mode always opens expanded because its picker lives in the options block.
      showExtendedOptions(CardGameApplication.getAppPrefs().getBoolean(
          "russiancelloptionsSectionExpanded", true) || presetMode == R.id.radioPresetByNumber);

      Activity activity = getAttachedActivity();
      if(activity != null) {
        // A reused root may still belong to the previous activity's window. A view can have only
        // one parent, so it is detached before setContentView.
        ViewGroup oldParent = (ViewGroup) rootLayout.getParent();
        if(oldParent != null) oldParent.removeView(rootLayout);
        activity.setContentView(rootLayout);
        handleOutsideClicksToFinish(activity);
      }
    }

    /**
     * A pending request is shown only when no interstitial manager exists or more than 60 seconds
     * have passed since the last ad. A visible request is hidden again, with action code 3
     * reported, when it is not allowed.
     */
    private void processRatingsAndReviewBlock() {
      final long minSecsSinceLastStartToShowReview = 60;
      if(CardGameApplication.interstitialAdManager == null ||
          CardGameApplication.interstitialAdManager.getSecFromLastAdShown() > minSecsSinceLastStartToShowReview) {
        if(DrivenReviewsModel.drivenReviewsModel.isReviewRequestPending()) {
          DrivenReviewsModel.drivenReviewsModel.setReviewRequestVisibility(true);
        }
      }
      if(DrivenReviewsModel.drivenReviewsModel.getReviewRequestVisibility()
          && !DrivenReviewsModel.drivenReviewsModel.isReviewRequestAllowed()) {
        DrivenReviewsModel.drivenReviewsModel.setReviewRequestVisibility(false);
        DrivenReviewsModel.drivenReviewsModel.reportUserAction(getAttachedActivity(), 3);
      }
      reviewGroup.get().setVisibility(DrivenReviewsModel.drivenReviewsModel.getReviewRequestVisibility()
          ? View.VISIBLE : View.GONE);
    }

    private void handleOutsideClicksToFinish(Activity activity) {
      try {
        final View root = rootLayout;
        // On ACTION_UP outside the panel's bounds the dialog closes as cancelled and the event is
        // consumed. Touches inside, and any other actions, pass through.
        activity.getWindow().getDecorView().setOnTouchListener((v, event) -> {
          if (event.getAction() != MotionEvent.ACTION_UP) return false;
          int x = (int) event.getX(), y = (int) event.getY();
          if (x >= root.getLeft() && x <= root.getRight() &&
              y >= root.getTop() && y <= root.getBottom()) return false;
          finishActivityWithResult(Activity.RESULT_CANCELED);
          root.performClick();
          return true;
        });
      } catch (Throwable err) {
        AdWhirlUtil.NonFatalError.collectReport(err);
      }
    }

    /**
     * Removes controls the current game type does not use and nulls their bindings. Games without
     * the difficulty control are also switched to random preset mode.
     */
    private void filterControlsBySolitaireType(ViewGroup options) {
      if (D.spideretteGame) {
        textDealBy.get(options).setText(R.string.suits);
      } else if (!D.klondikeGame && !D.gladiatorGame) {
        textDealBy.removeSelf(options);
        radiosDealBy.removeSelf(options);
        textDealBy = null;
        radiosDealBy = null;
      }

      if (D.klondikeGame || D.pyramidGame) {
        if (D.pyramidGame) {
          textGameType.get(options).setText(R.string.gameMode);
          radioVegas.get(radiosScoringType.get(options)).setText(R.string.simple);
        }
      } else {
        radiosScoringType.removeSelf(options);
        textGameType.removeSelf(options);
        radiosScoringType = null;
        textGameType = null;
      }

      if (D.klondikeGame || D.pyramidGame || D.freecellGame) {
          _difficultyLevels = CardGameApplication.getAppContext().getResources().getStringArray(R.array.gameLevelV3Strings);
          seekBarDifficulty.get(options).setMax(_difficultyLevels.length - 1);
          seekBarDifficulty.get().setOnSeekBarChangeListener(this);
      } else {
        seekBarDifficulty.removeSelf(options);
        textDifficulty.removeSelf(options);
        radioByDifficulty.removeSelf(radiosShuffleType.get(options));

        seekBarDifficulty = null;
        textDifficulty = null;
        radioByDifficulty = null;
        presetMode = R.id.radioRandomPreset;
      }
    }

    /**
     * The scroll is posted until after layout, and the focus request is posted once more so it
     * happens after the scroll. The keyboard is hidden without clearing focus, so the picker can
     * take focus.
     */
    private void scrollOptionsDown() {
      ScrollView scroller = scrollable.get();
      scroller.post(() -> {
        scroller.fullScroll(View.FOCUS_DOWN);
        scroller.post(() -> {
          hideKeyboardForPicker(false);
          picker.get().requestFocus();
        });
      });
    }

    private void updatePresetPicker(FrameLayout root) {
      initBindings(root, picker);

      picker.get().setFilters(new InputFilter[]{new MinMaxInputFilter()});
      MaterialButton btn = root.findViewById(R.id.presetUp);
      btn.setOnClickListener(v -> changePickerInDirection(1));
      btn.setOnTouchListener(new AutoRepeatTouchListener());
      btn = root.findViewById(R.id.presetDown);
      btn.setOnClickListener(v -> changePickerInDirection(-1));
      btn.setOnTouchListener(new AutoRepeatTouchListener());

      setPickerToCurrentPreset();
    }

    /**
     * Wraps at both ends of 1..200000: stepping down from 1 gives 200000, and stepping up from
     * 200000 gives 1. Invalid text is replaced by the current seed before stepping.
     */
    private void changePickerInDirection(int direction) {
      long newValue = getNewPickerValueIfValid() + direction;
      if (newValue < 1) newValue = 200000;
      else if (newValue > 200000) newValue = 1;
      picker.get().setText(String.valueOf(newValue));
      hideKeyboardForPicker();
    }

    /**
     * The return value tells whether the picker was newly opened. The options scroll down either
     * way.
     */
    private boolean showPresetPicker() {
      boolean doScrollOptions = presetPicker.get().getVisibility() != View.VISIBLE;
      if(doScrollOptions) {
        presetPicker.get().setVisibility(View.VISIBLE);
        updateSelectedPreset();
      }
      scrollOptionsDown();
      return doScrollOptions;
    }

    /**
     * Closing is the point where the picker's value becomes the seed. Calls while it is already
     * hidden change nothing.
     */
    private void hidePresetPickerWithApply() {
      if (presetPicker.get().getVisibility() != View.GONE) {
        presetPicker.get().setVisibility(View.GONE);
        hideKeyboardForPicker();
        initialGameState.seed = getNewPickerValueIfValid();
        updateSelectedPreset();
      }
    }

    /**
     * Keyboard failures are ignored; the focus handling still runs.
     */
    private void hideKeyboardForPicker(boolean clearFocus) {
      try {
        Context context = CardGameApplication.getAppContext();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(picker.get().getWindowToken(), 0);
      } catch (Exception ignored) {}
      if (clearFocus) picker.get().clearFocus();
    }

    private void hideKeyboardForPicker() {
      hideKeyboardForPicker(true);
    }

    private void setPickerToCurrentPreset() {
      picker.get().setText(String.valueOf(initialGameState.seed));
    }

    /**
     * Builds the text the edit would produce. If it does not parse as an int, such as empty or
     * non-numeric text, the edit is rejected. A parsable value is accepted either way, but it is
     * coloured as an error unless it lies within 1..200000.
     */
    class MinMaxInputFilter implements InputFilter {
      @Override
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String s = dest.toString(), sub = source.toString();
        picker.get().setTextColor(pickerColorError);
        try {
          int result = Integer.parseInt(s.substring(0, dstart) + sub.substring(start, end) + s.substring(dend));
          if (result >= 1 && result <= 200000) picker.get().setTextColor(pickerColorNormal);
        } catch(Throwable err) {
          return s.substring(dstart, dend); // restore original
        }
        return null; // default behavior
      }
    }

    /**
     * Out-of-range or unparsable text resets the field to the current seed and returns that seed,
     * so callers always receive a value in range or the existing seed.
     */
    private long getNewPickerValueIfValid() {
      try {
        int value = Integer.parseInt(picker.get().getText().toString());
        if (value >= 1 && value <= 200000) return value;
      } catch(Throwable err) {}

      setPickerToCurrentPreset();
      return initialGameState.seed;
    }

    private void loadPrefs() {
      initialGameState.loadParams();

      // Stored levels are 1-based; for example, a stored 3 becomes index 2.
      _difficultyLevel = initialGameState.difficultyLevel - 1;
      if(!D.pyramidGame) initialGameState.pyramidSimple = false;
      switch(initialGameState.presetMode) {
        case CUSTOM:
          presetMode = R.id.radioPresetByNumber;
          break;
        case RANDOM:
          presetMode = R.id.radioRandomPreset;
          break;
        case DIFFICULTY:
          presetMode = R.id.radioByDifficulty;
          break;
        case INCREMENTAL:
          presetMode = R.id.radioIncremental;
          break;
        default:
          AdWhirlUtil.NonFatalError.collectReport("unexpected preset mode: " + initialGameState.presetMode);
          presetMode = R.id.radioRandomPreset;
          break;
      }

      CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
      // Vegas stays on only if the "russiancellscoringOn" preference, true by default, also allows
      // it. The result is remembered for the replay check.
      _isLastGameScoringVegas = initialGameState.isVegas &= prefs.getBoolean("russiancellscoringOn", true);

      initialGameState.seed = (int)initialGameState.seed;
      prefsLoaded = true;
      // The picker exists only after the options block is inflated; otherwise initOptionsPage
      // fills it later.
      if(presetPicker.get() != null) {
        setPickerToCurrentPreset();
        updateSelectedPreset();
      }
    }

    void savePersistentState() {
      if(prefsLoaded) storeParams(false, true);
    }

    /**
     * Nothing is written when forPersistent is true. Otherwise the button id is mapped back to
     * PresetMode and the level is stored 1-based.
     */
    private void storeParams(boolean customSeed, boolean forPersistent) {
      if(forPersistent) return;

      switch(presetMode) {
        case R.id.radioByDifficulty:
          initialGameState.presetMode = PresetMode.DIFFICULTY;
          break;
        case R.id.radioIncremental:
          initialGameState.presetMode = PresetMode.INCREMENTAL;
          break;
        case R.id.radioPresetByNumber:
          initialGameState.presetMode = PresetMode.CUSTOM;
          break;
        case R.id.radioRandomPreset:
          initialGameState.presetMode = PresetMode.RANDOM;
          break;
        default:
          AdWhirlUtil.NonFatalError.collectReport("unexpected preset control: " + presetMode);
          initialGameState.presetMode = PresetMode.RANDOM;
          break;
      }

      initialGameState.difficultyLevel = _difficultyLevel + 1;
      initialGameState.storeParams(customSeed);
    }

    /**
     * When a game is in progress, the warning is not disabled and losing would change the rating
     * by a non-zero delta, the warning panel replaces the deal controls and nothing is stored.
     * confirmDeal calls back with checkShowWarning false to skip this check.
     */
    private void handleNewGameButton(boolean checkShowWarning) {
      if(CardGameApplication.solitaireStat.isGameInProgress() && checkShowWarning &&
          !CardGameApplication.getAppPrefs().getBoolean("noRatingWarning", false)) {
        float delta = CardGameApplication.solitaireStat.getDeltaIfLost();
        if(delta != 0) {
          initBindings(warningGroup.get(), warningText, confirmDeal, undoDeal);
          View dialogWarning = warningGroup.get();

          int anchoringId = R.id.warningText;
          TextView tv = dialogWarning.findViewById(R.id.warningText);
          // Only a meaningfully negative delta (at most -0.001) adds the formatted rating change
          // to the message.
          if(delta <= -0.001f) {
            String warningText =  String.format(CardGameApplication.getAppContext().getString(R.string.warningUnsolved) +
                CardGameApplication.getAppContext().getString(R.string.expectedRatingChange), delta);
            if(CardsParameters.cardsParameters.isWideScreen()) {
              warningText = warningText.replace("<sub> </sub><br/>", " ");
            }
            tv.setText(Utils.fromHtmlCompat(warningText), TextView.BufferType.SPANNABLE);
          } else {
            tv.setText(R.string.warningUnsolved);
          }

          // Buttons sit below the text on wide screens and below the checkbox otherwise.
          if(!CardsParameters.cardsParameters.isWideScreen()) anchoringId = R.id.checkDisableWarning;
          ((RelativeLayout.LayoutParams)undoDeal.get().getLayoutParams()).addRule(RelativeLayout.BELOW, anchoringId);
          ((RelativeLayout.LayoutParams)confirmDeal.get().getLayoutParams()).addRule(RelativeLayout.BELOW, anchoringId);
          dialogWarning.setVisibility(View.VISIBLE);
          reviewGroup.get().setVisibility(View.GONE);
          dealGroup.get().setVisibility(View.GONE);
          dialogWarning.setAlpha(0);
          AnimatableLayout.go(dialogWarning.animate().alpha(1));
          return;
        }
      }

      // Commits any open picker before storing, so a seed typed but not applied is kept.
      if(presetPicker.get() != null) hidePresetPickerWithApply();
      boolean customSeed = isCustomPresetMode() && !initialGameState.isVegas;
      storeParams(customSeed, false);

      prefsLoaded = false;
      // The result code is chosen by whether by-number mode applies without Vegas.
      int code = presetMode == R.id.radioPresetByNumber && !initialGameState.isVegas ? 15085 : 15086;
      finishActivityWithResult(code);
    }

    private boolean isCustomPresetMode() {
      return presetMode == R.id.radioPresetByNumber || presetMode == R.id.radioIncremental;
    }

    /**
     * Replay is refused while the last game used Vegas scoring and the score is positive.
     * Otherwise it finishes with the same code as a by-number deal.
     */
    private void handleRestartButton() {
      if (_isLastGameScoringVegas && scores > 0) {
        Toast toast = Toast.makeText(CardGameApplication.getAppContext(),
            CardGameApplication.getAppContext().getText(R.string.disabledForVegas), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
      } else {
        prefsLoaded = false;
        storeParams(false, true);
        finishActivityWithResult(15085);
      }
    }

    /**
     * Adds click wiring to the first successful lookup only, so rebinding never stacks listeners.
     */
    class MaterialButtonViewById extends ViewById<MaterialButton> {
      MaterialButtonViewById(@IdRes int id) { super(id); }
      @Override
      public MaterialButton get(View root) {
        if(object == null) {
          object = super.get(root);
          object.setOnClickListener(NewGameV3ViewModel.this);
        }
        return object;
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Reuses a still-reachable view model. attachActivity runs before inflateAsync, so the
    // inflation callback finds an attached activity.
    dialog = dialogCache.get();
    if(dialog != null) {
      dialog.attachActivity(this);
    } else {
      dialogCache = new WeakReference<>(dialog = new NewGameV3ViewModel());
      dialog.attachActivity(this);
      dialog.inflateAsync();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    dialog.savePersistentState();
    // Cancels the back-press hint so it does not linger over other screens.
    if(toast != null) toast.cancel();
  }

  @Override
  protected void onDestroy() {
    dialog.detachActivity(this);
    super.onDestroy();
  }

  @SuppressLint("ShowToast")
  @Override
  public void onBackPressed() {
    // With a game in progress back simply closes the panel. Otherwise the first press shows a hint
    // toast, and a second press while it is still shown moves the task to the background.
    if(CardGameApplication.solitaireStat.isGameInProgress()) {
      super.onBackPressed();
      return;
    }

    if(toast == null) {
      toast = Toast.makeText(CardGameApplication.getAppContext(), getText(R.string.pressBackSecondTime),
          Toast.LENGTH_LONG);
    }
    View decorView = toast.getView();
    if (decorView != null && decorView.isShown()) {
      moveTaskToBack(true);
    } else {
      toast.show();
    }
  }
}
