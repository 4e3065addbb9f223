/*
 * Models one pile of cards on the table and positions its card views and its placeholder view on
 * screen. setDeckDirections turns direction factors into pixel shifts, and lineUpCards walks the
 * cards from bottom to top, adding those shifts to place each one. addCard, removeCard and
 * moveCard keep each card's _deckRef pointing at its pile. On deck type 3 they also re-squeeze the
 * face-up spacing so the pile fits above the screen bottom. Left-handed layouts mirror the origin
 * and horizontal shifts, and are captured by allowLeftHanded and applied by setLeftHanded.
 */
package com.quameto.android.solitaires;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;

public class SolitaireDeckRef {
    private final transient CardGameActivity _activity;
    public final int _deckType;

    /**
     * Position of this pile within the game; moveCard records it in SolitaireAtomicMove entries.
     */
    int _index;
    public SolitaireImageView _attributeImage;
    public ArrayList<SolitaireCardRef> _cards;

    public int _destinationDropIndex;

    /**
     * The left and right copies hold the two handedness layouts; _originX is whichever
     * setLeftHanded last chose.
     */
    int _leftOriginX,_originX,_rightOriginX;

    int _originY;
    /**
     * Vertical displacement added to _originY in every layout and hit-test calculation, changed
     * only through setYOffset.
     */
    private int yOffset;

    private float _leftShiftX, _leftShiftFacedX, _rightShiftX, _rightShiftFacedX, _shiftX, _shiftY, _shiftFacedX;

    private int currentAttribute = -1;

    /**
     * When set, the card after one shifted by the matching unfaced or faced step is snapped to a
     * 4-pixel grid on that axis.
     */
    private boolean gridAlignX,gridAlignY;
    private boolean gridAlignFacedX,gridAlignFacedY;

    //0 - regular, 1 - active, 2 - destination
    private int _state;
    public boolean disableFreecellIntermediateTarget = false;
    private boolean _isLeftHandSupported;

    public boolean _deckEnabled;
    public boolean _dragEnabled;

    public boolean _autoHomeEnabled;
    public boolean _acceptsCards;

    //saved by saveDeckState, restored by restoreDeckState
    public boolean _savedDragEnabled;
    public boolean _savedAcceptsCards;

    public SolitaireDeckRef(int Offset, int OffsetY, int type, CardGameActivity activity){
        this.yOffset = 0;

        this._state = 0;

        this._isLeftHandSupported = false;

        this._deckEnabled = true;
        this._dragEnabled = true;
        _acceptsCards = true;

        this._autoHomeEnabled = false;

        this._activity = activity;

        _originX = _rightOriginX = Offset;
        _originY=OffsetY;
        _deckType=type;
    }

    void setLeftHanded(boolean isLeftHanded) {
        // Without a prior allowLeftHanded call, the right-hand values are kept even if a
        // left-handed layout is requested.
        if(isLeftHanded && _isLeftHandSupported) {
            _originX = _leftOriginX;

            _shiftX = _leftShiftX;
            _shiftFacedX = _leftShiftFacedX;
        }
        else{
            _originX = _rightOriginX;

            _shiftX = _rightShiftX;
            _shiftFacedX = _rightShiftFacedX;
        }

        if(_attributeImage != null){
            _attributeImage._params.x = _originX;
            _attributeImage._params.y = _originY;
            _attributeImage.requestLayout();
        }
    }

    public void allowLeftHanded(){
        // Snapshots the current geometry, so it must run after the origin and setDeckDirections
        // are final.
        _rightOriginX = _originX;
        _rightShiftX = _shiftX;
        _rightShiftFacedX = _shiftFacedX;

        // Mirrors the pile across the screen, for example screen 480, origin 10, card width 60
        // gives a left origin of 410.
        _leftOriginX = _activity.screenWidth - _originX - _activity.cardWidth;
        _leftShiftX = -_shiftX;
        _leftShiftFacedX = -_shiftFacedX;

        _isLeftHandSupported = true;
    }

    void setYOffset(int offset){
        // moveToY runs before yOffset is updated, because its early-return check compares against
        // the old offset; lineUpCards then uses the new one.
        moveToY(_originY + offset);
        this.yOffset = offset;
        lineUpCards();
    }

    void getRect(Rect rcBuffer) {
        int iCard;
        int cardCount = _cards.size();
        if(cardCount > 0){
            SolitaireCardRef topCard = _cards.get(cardCount-1);
            // With cards present, right and bottom come from the top card's screen rectangle,
            // while left and top are overwritten below with the pile origin, so the rectangle
            // spans origin to top card.
            topCard._imageView.getScreenRect(rcBuffer);
            iCard = 1;
        }
        else
        {
            iCard = 0;
        }
        rcBuffer.left = _originX;
        rcBuffer.top = yOffset + _originY;

        if(iCard ==0){
            // An empty pile reports exactly one card-sized area at its origin.
            rcBuffer.right = rcBuffer.left + _activity.cardWidth;
            rcBuffer.bottom = rcBuffer.top + _activity.cardHeight;
        }
    }

    public void setDeckDirections(float unfacedX, float unfacedY, float facedX, float facedY){
        int width = _activity.cardWidth;
        int height = _activity.cardHeight;

        gridAlignFacedX=gridAlignFacedY=gridAlignX=gridAlignY=false;

        // A factor strictly between 0 and 2 turns on grid snapping for that axis; 0 or 2 itself
        // does not.
        if(IsBetween(unfacedX,0f,2f))gridAlignX = true;
        if(IsBetween(unfacedY,0f,2f))gridAlignY = true;
        if(IsBetween(facedX,0f,2f))gridAlignFacedX = true;
        if(IsBetween(facedY,0f,2f))gridAlignFacedY = true;

        // Factors scale with card size, for example 0.5 with width 60 gives 0.6 pixels, while 1
        // with height 84 gives 1.12, which rounds to 1.
        _shiftX = unfacedX*width/50;
        _shiftY = unfacedY*height/75;

        // Shifts above one pixel are rounded to whole pixels; smaller fractional shifts are kept
        // so tightly stacked cards can still drift.
        if(_shiftX > 1f) _shiftX = (int)(_shiftX + 0.5f);
        if(_shiftY > 1f) _shiftY = (int)(_shiftY + 0.5f);

        // Faced factors above 1 switch from proportional scaling to the fixed per-width tables
        // below.
        if (facedX<=1f)_shiftFacedX = facedX*width/50;
        else _shiftFacedX = calcShiftFacedX();

        if (facedY<=1f) _shiftFacedY = facedY*height/75;
        else _shiftFacedY = (int) (calcShiftFacedY() + .5f);

        // Keeps the unsqueezed spacing so correctShiftFacedY can always start again from it.
        _defaultShiftFacedY = _shiftFacedY;

        // Also refreshes the right-hand copies, but not the left ones, so a later allowLeftHanded
        // is needed to mirror new shifts.
        _rightShiftX = _shiftX;
        _rightShiftFacedX = _shiftFacedX;
    }

    private int calcShiftFacedX(){
        int result;
        // Fixed horizontal faced shift per known card width, with 23 for any other width.
        switch (_activity.cardWidth){
            case 40: case 37: result = 11;	break;
            case 60:
            case 56: result = 14;   break;
            case 120:
            case 112:   result = 30;    break;
            case 150:   result = 38;    break;
            case 180:   result = 45;    break;
            case 195:   result = 49;    break;
            case 250:   result = 64;    break;
            case 300:   result = 75;    break;
            default: result = 23;
        }

        return result;
    }

    private float calcShiftFacedY(){
        // Portrait screens get 2.5 times the base vertical spacing.
        float orientation = _activity.screenHeight>_activity.screenWidth? 2.5f :1f;
        float base;
        switch (_activity.cardWidth){
            case 40: case 37: base = 10;	break;
            case 60:
            case 56: base = 14;   break;
            case 120:
            case 112: base = 29;    break;
            case 150: base = 37;    break;
            case 180: base = 44;    break;
            case 195: base = 48;    break;
            case 250: base = 64;    break;
            case 300: base = 74;    break;
            default: base = 21;
        }

        return base*orientation;
    }

    private boolean IsBetween(float value, float left, float right){
        return value>left && value<right;
    }

    float _shiftFacedY;
    float _defaultShiftFacedY;
    private void correctShiftFacedY(){
        // Squeezing applies only when enabled in BuildConfig and the default faced spacing came
        // from the table, above 1 pixel.
        if(BuildConfig.IsSqueezingPiles && !(_defaultShiftFacedY <= 1f)){
            _shiftFacedY = _defaultShiftFacedY;

            if(_activity._isSqueezingPiles == 0) return;

            int cardsCount = _cards == null? 0 : _cards.size();
            if(cardsCount<=1 || !getTopCard()._isFacedUp) return;

            // Starts at -1 so the count is the number of gaps between face-up cards, not the
            // number of face-up cards.
            int facedCards = -1;
            for (SolitaireCardRef cardRef : _cards)
                if (cardRef._isFacedUp)
                    facedCards++;

            if(facedCards < 1) return;

            // Height taken by the remaining gaps, each one _shiftY tall.
            int pileFullfillingHeight = (int)(_shiftY*(cardsCount - facedCards - 1));

            // Example: screen 800, origin 100, offset 0, card 84 in mode 1 leaves 758. Ten cards
            // with four face up give 3 faced gaps and 6 gaps of _shiftY 10, leaving 698, or 232
            // per gap.
            int pileAvailableHeight = _activity.screenHeight - _originY - yOffset;
            if(_activity._isSqueezingPiles == 1)
                pileAvailableHeight -= _activity.cardHeight/2;
            else
                pileAvailableHeight -= _activity.cardHeight;
            pileAvailableHeight -= pileFullfillingHeight;
            int neededShiftFacedY = pileAvailableHeight / facedCards;

            // Only ever narrows the spacing; a roomier result keeps the default.
            if(neededShiftFacedY < _shiftFacedY) _shiftFacedY = neededShiftFacedY;
        }
    }

    void addDeckSelectionFilter() {
        addImageFilter(2130706687);
    }

    private void addImageFilter(int color) {
        // Targets the top card's view, or the placeholder when the pile is empty; nothing happens
        // if neither exists.
        SolitaireImageView target = getTopDeckView();

        if (target == null) return;

        target.setFocusable(true);
        target.requestFocus();
        target.highlightImageView(color);
    }

    public void blink(int color){
        SolitaireImageView target = getTopDeckView();
        if (target != null) target.overlayHighlight.blink(color);
    }

    void restoreDeckFilter() {
        // Forcing the current state clears the focus that addImageFilter gave the view and
        // reapplies the state highlight.
        setDeckState(_state, true);
    }

    int getDeckState(){ return _state;}

    public void setDeckState(int state) {
        setDeckState(state, false);
    }

    public void setDeckState(int state, boolean forceSet) {
        // Repeating the same state without forceSet does nothing.
        if (_state != state || forceSet){
            _state = state;

            SolitaireCardRef topCard = getTopCard();
            SolitaireImageView view = topCard == null? _attributeImage : topCard._imageView;

            if(view == null) return;

            if(forceSet){
                view.setFocusable(false);
                view.clearFocus();
            }

            // State 1 and state 2 use different highlights, and state 2 uses a different one again
            // for an empty pile; any other state removes the highlight.
            if(state == 1)
                view.highlightImageView(2147469056);
            else if(state == 2)
                view.highlightImageView(topCard == null ? 2130771712 : 1325465344);
            else
                view.highlightImageView(0);
        }
    }

    public void addCard(SolitaireCardRef card){
        _cards.add(card);
        card._deckRef = this;

        // Invisible cards join the list but skip spacing correction and z-order changes.
        if(!card._visible) return;
        if(_deckType == 3) correctShiftFacedY();

        card._imageView.bringToFront();
    }

    public void invalidateDeck(){
        View view = getTopDeckView();
        if(view!=null) view.invalidate();
    }

    private SolitaireImageView getTopDeckView(){
        SolitaireCardRef topCard = getTopCard();
        return topCard == null ? _attributeImage: topCard._imageView;
    }

    /**
     * Does not invalidate or re-layout; callers such as moveCard follow up with lineUpCards.
     */
    private void removeCard(int pos){
        SolitaireCardRef cardRef = _cards.remove(pos);

        cardRef._deckRef = null;
        if(_deckType == 3) correctShiftFacedY();
    }

    public SolitaireCardRef getTopCard(){
        int pos = _cards.size();
        return (pos > 0?_cards.get(pos-1):null);
    }

    public void clear(){
        // Cards keep their _deckRef here, unlike removeCard.
        _cards.clear();
        invalidateDeck();
    }

    public int getIndex(){
        return _index;
    }

    public void setIndex(int index){
        _index = index;
    }

    public SolitaireCardRef moveCard(int pos, SolitaireDeckRef deck, boolean noAnimation){
        // The card must be in this pile; pos is read before removal, so the recorded source index
        // is the pre-move position.
        SolitaireCardRef card = _cards.get(pos);

        if(noAnimation){
            boolean faceUp = card._isFacedUp;
            // The destination index is taken before addCard, so it equals the slot the card will
            // occupy.
            _activity.getMoveInProgress().add(new SolitaireAtomicMove(_index, pos, faceUp,
                    deck.getIndex(), deck._cards.size(), faceUp));
        }
        removeCard(pos);
        deck.addCard(card);

        // Re-layout is skipped only when a type 1 pile moves a card onto itself; the source pile
        // is not re-laid out here.
        if(this != deck || _deckType != 1) deck.lineUpCards();

        return card;
    }

    public SolitaireCardRef moveCard(int pos, SolitaireDeckRef deck){return moveCard(pos, deck, true);}

    public SolitaireCardRef moveCard(SolitaireCardRef card, SolitaireDeckRef deck, boolean noAnimation){
        // indexOf gives -1 for a card not in this pile, which makes the _cards.get call fail.
        int pos = _cards.indexOf(card);
        return moveCard(pos, deck, noAnimation);
    }

    public SolitaireCardRef moveCard(SolitaireCardRef card, SolitaireDeckRef deck){
        int pos = _cards.indexOf(card);
        return moveCard(pos, deck, true);
    }

    void takeCards(SolitaireCardRef bottomCard) {
        int cardsSize = _cards.size();
        // A picked-up pile returns to its default faced spacing while cards are lifted.
        if (_deckType == 3)
            _shiftFacedY = _defaultShiftFacedY;

        // Raising from the chosen card upward leaves the top card frontmost, matching the stacking
        // order.
        for(int pos = _cards.indexOf(bottomCard);pos!=cardsSize;pos++){
            SolitaireCardRef cardRef = _cards.get(pos);
            cardRef._imageView.bringToFront();
        }
    }

    public boolean isCardAcceptable(SolitaireCardRef cardRef) {
        return _activity.isCardAcceptable(this, cardRef);
    }

    public void lineUpCards(){ lineUpCards(true); }

    public void lineUpCards(boolean updateDiscardShift) {
        if (_deckType == 3 && updateDiscardShift)
            correctShiftFacedY();

        int count = _cards.size();

        float originX = _originX;
        float originY = _originY + yOffset;

        // A card being dragged resets the running origin to the drag point, so every card above it
        // follows the finger.
        SolitaireCardRef draggingCard = _activity._draggingCard;
        float dragPointX = _activity._dragPointX;
        float dragPointY = _activity._dragPointY;
        float dragShiftsX = _activity._dragShiftsX;
        float dragShiftsY = _activity._dragShiftsY;

        int dealBy = _activity.gameStates.getDealBy();

        boolean unfacedGridX = false, unfacedGridY = false;
        float unfacedAdvanceX = _shiftX;
        float unfacedAdvanceY = _shiftY;

        float facedAdvanceX = _shiftFacedX;
        float facedAdvanceY = _shiftFacedY;

        for (int pos = 0;pos<count;pos++){
            SolitaireCardRef cardRef = _cards.get(pos);
            if(cardRef == draggingCard){
                originX = dragPointX - dragShiftsX;
                originY = dragPointY - dragShiftsY;
            }
            // Snapping truncates to a multiple of 4, for example 37.6 becomes 36.
            int drawX = unfacedGridX? ((int)(originX/4f)*4):(int)originX;
            int drawY = unfacedGridY? ((int)(originY/4f)*4):(int)originY;

            cardRef.moveTo(drawX, drawY);

            if(pos != count - 1){
                boolean cardFaceUp = cardRef._isFacedUp;

                // in deck type 1 only the last dealt cards use the faced shift
                boolean shiftCardFaced = _deckType!= 1 ||
                        pos>=(count - dealBy) ;

                if (cardFaceUp && shiftCardFaced){
                    originX += facedAdvanceX;
                    originY += facedAdvanceY;

                    unfacedGridX = gridAlignFacedX;
                    unfacedGridY = gridAlignFacedY;
                } else{
                    originX += unfacedAdvanceX;
                    originY += unfacedAdvanceY;

                    unfacedGridX = gridAlignX;
                    unfacedGridY = gridAlignY;
                }
            }
            else{
                // No card follows the top one, so its flags are irrelevant; they are cleared only
                // for tidiness.
                unfacedGridX = unfacedGridY = false;
            }
        }
    }

    public void initDeckView(ViewGroup parent){
        // No placeholder is created until setDeckAttribute has given the pile an attribute.
        if(currentAttribute == -1) return;

        // Type 0 piles show a fixed empty-base card in their placeholder; others show none.
        SolitaireCardRef cardRef = _deckType == 0?D.EMPTY_BASE_REF:null;

        SolitaireImageView imageView = new SolitaireImageView(cardRef, this, _activity);
        // Labels the view as type.index, for example 2.5.
        imageView.setContentDescription(_deckType + "." + _index);

        parent.addView(imageView);
        _attributeImage = imageView;


    }

    public void setDeckAttribute(int deckAttribute){
        // Repeating the same attribute does not rebuild the bitmap.
        if(deckAttribute != currentAttribute){
            currentAttribute = deckAttribute;
            updateDeckBitmap();
        }
    }

    public void requestDeckLayout(){
        if(_attributeImage != null){
            _attributeImage._params.x = _originX;
            _attributeImage._params.y = _originY;
            _attributeImage.requestLayout();
        }
        lineUpCards();
    }

    public void updateDeckBitmap(){
        if(_attributeImage != null){
            _attributeImage.setUnfacedBitmap(RoundedBitmap.roundedBitmap.getRoundedGBBitmap(currentAttribute));
            _attributeImage.invalidate();
        }
    }

    private void moveToY(int y){
        if(_originY + yOffset == y) return;

        if(_attributeImage != null){

            AbsoluteLayout.LayoutParams _params = _attributeImage._params;

            // The view is moved immediately, then translated back by the difference and animated
            // to zero, so it glides from its old spot.
            int diff = _params.y - y;
            _params.y = y;

            if(_activity._canAnimate) {
                _attributeImage.setTranslationY(diff);
                _attributeImage.animate().translationY(0).setDuration(D.MOVE_DURATION).start();
            }
            _attributeImage.requestLayout();
        }
    }

    public void injectVisualAttributesTo(SolitaireDeckRef to) {
        // Copies geometry and offsets only; grid-snap flags, handedness support and highlight
        // state stay as they were on the target.
        to._originY = _originY;
        to._leftOriginX = _leftOriginX;
        to._rightOriginX = _rightOriginX;
        to._originX = _originX;

        to._shiftFacedX = _shiftFacedX;
        to._shiftFacedY = _shiftFacedY;
        to._defaultShiftFacedY = _defaultShiftFacedY;

        to._leftShiftX = _leftShiftX;
        to._leftShiftFacedX = _leftShiftFacedX;
        to._rightShiftX = _rightShiftX;
        to._rightShiftFacedX = _rightShiftFacedX;

        to._shiftX = _shiftX;
        to._shiftY = _shiftY;
        to.yOffset = yOffset;
    }

    public void highlightImageView(int targetColor) {
        if(_attributeImage != null) _attributeImage.highlightImageView(targetColor);
    }

    public void resetViewAppearance(){
        if(_attributeImage!=null) _attributeImage.resetViewAppearance();
    }

    public void getVisualHintPointTo(Point destinationResult) {
        // Points at the horizontal middle and three quarters down the first card slot, for example
        // origin (10, 100), card 60 by 84 gives (40, 163).
        destinationResult.set(_originX + _activity.cardWidth/2, _originY + yOffset+ _activity.cardHeight*3/4);
    }

    @Override
    public String toString(){
        String []deckTypeSymbols = {"FAKE","BASE","WASTE","HOME","DEALT","CELL"};
        String []deckStateSymbols = {"","-ACTIVE","-DEST"};
        StringBuilder result = new StringBuilder(128);

        result.append("[");
        result.append(_deckEnabled? "\u2713": "x");
        result.append(_acceptsCards?"Y":"N");
        result.append(_dragEnabled?"D":".");
        result.append(_autoHomeEnabled? "A:":".:");
        result.append(_index);
        result.append(":");
        // Type is offset by one because -1 is a valid type shown as FAKE.
        result.append(deckTypeSymbols[_deckType + 1]);
        result.append(deckStateSymbols[_state]);
        result.append(":");
        result.append("<");

        for(SolitaireCardRef card : _cards){
            result.append(card.toString());
        }
        result.append(">]\t\t");
        result.append("\u2211");result.append(String.valueOf(_cards.size()));
        return result.toString();
    }

    public boolean isLeftHandleEnabled() {
        return _isLeftHandSupported;
    }

    public void saveDeckState(){
        // A single saved slot; a second save overwrites the first without nesting.
        _savedDragEnabled = this._dragEnabled;
        _savedAcceptsCards = _acceptsCards;
    }

    public void restoreDeckState(){
        this._dragEnabled = this._savedDragEnabled;
        _acceptsCards = _savedAcceptsCards;
    }
}
