/*
 * Builds a popup panel of menu items laid out as a table, shows it at the bottom of a parent view
 * group, lets the user drag it up and down by its close button, and reports taps to a listener.
 * loadMenuItems builds the fixed item list, which must be set before init inflates the table.
 * initWindow creates the PopupWindow from init's view only when none exists, and show and showAt
 * display it. hide dismisses the window and drops it, so the next show inflates the panel again
 * and picks up any changed items. updateMenu redraws the title item's icon as a battery gauge
 * using what initBattery prepared, and refreshes its time caption.
 */
package com.quameto.android.solitaires;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class CustomMenu
{
    /**
     * Ids stored on items through setId so the listener can tell which entry was picked;
     * loadMenuItems uses 0 through 5.
     */
    public static final int NEWGAME_MENU_ID = 0;
    public static final int UNDO_MENU_ID = 1;
    public static final int TITLE_MENU_ID = 2;
    public static final int OPTIONS_MENU_ID = 3;
    public static final int HELP_MENU_ID = 4;
    public static final int EXIT_MENU_ID = 5;
    public static final int HOME_MENU_ID = 6;
    public static final int SEND_LOG_MENU_ID = 7;

    /**
     * The title item, kept so updateMenu can replace its icon and caption; null until
     * loadMenuItems runs.
     */
    public  CustomMenuItem              _menuIconItem = null;

    private OnMenuItemSelectedListener  mListener = null;
    private ArrayList<CustomMenuItem>   mMenuItems;
    private Context                     mContext = null;
    private LayoutInflater              mLayoutInflater = null;
    private PopupWindow                 mPopupWindow = null;
    /**
     * Set by show and by a first successful showAt, cleared by hide; while it is set, setMenuItems
     * refuses to replace the list.
     */
    private boolean                     mIsShowing = false;
    private boolean                     mHideOnSelect = true;
    private int                         mRows = 0;
    private int                         mItemsPerLineInPortraitOrientation = 3;
    private int                         mItemsPerLineInLandscapeOrientation = 6;
    /**
     * The inflated panel, assigned by init; showAt re-reads its measured height.
     */
    View mView;
    /**
     * Natural pixel height of the panel, measured by init with unspecified specs and used by
     * showAt to place it.
     */
    public  int                         height;
    /**
     * Laid-out height of the parent, captured in initWindow and used by showAt as the bottom
     * reference.
     */
    private int                         mainHeight;

    private ViewGroup _mainView;

    /**
     * Battery gauge state from initBattery: source bitmap, paint, a rect covering the whole
     * bitmap, the scale factor used to nudge the text, and the charging overlay.
     */
    Bitmap _batteryBitmap;
    Paint _batteryPaint;
    Rect _batteryRect;
    float _k;
    Bitmap overlay;

    private ImageView closeBut;

    public interface OnMenuItemSelectedListener
    {
        void MenuItemSelectedEvent(CustomMenuItem selection);
    }

    public CustomMenu(Context context, OnMenuItemSelectedListener listener, LayoutInflater lo)
    {
        super();
        mListener = listener;
        mMenuItems = new ArrayList<CustomMenuItem>();
        mContext = context;
        mLayoutInflater = lo;
    }

    public boolean isShowing()
    {
        return mIsShowing;
    }

    public void setHideOnSelect(boolean doHideOnSelect)
    {
        mHideOnSelect = doHideOnSelect;
    }

    public void setItemsPerLineInPortraitOrientation(int count)
    {
        mItemsPerLineInPortraitOrientation = count;
    }

    public void setItemsPerLineInLandscapeOrientation(int count)
    {
        mItemsPerLineInLandscapeOrientation = count;
    }

    /**
     * The list is kept by reference, so later edits by the caller show up the next time init
     * builds the table.
     */
    public synchronized void setMenuItems(ArrayList<CustomMenuItem> items) throws Exception
    {
        if (mIsShowing)
        {
            throw new Exception("Menu list may not be modified while menu is displayed.");
        }

        mMenuItems = items;
    }

    /**
     * Returns null for a null parent, an empty list or a failed inflate. The parent counts as
     * landscape only when its measured width is strictly greater than its height, so a square
     * parent uses the portrait count.
     */
    public synchronized View init(ViewGroup v)
    {
        if (v == null)
            return null;
        int itemsPerLine = 1;
        boolean landscape = false;
        _mainView = v;

        int itemCount = mMenuItems.size();
        if (itemCount < 1)
            return null; // Empty menu.

        int w = v.getMeasuredWidth();
        if (w > v.getMeasuredHeight()) // Landscape mode.
            landscape = true;

        try
        {
            mView = mLayoutInflater.inflate(R.layout.custom_menu, null);

            closeBut = (ImageView) mView.findViewById(R.id.closeBut);
            closeBut.setAdjustViewBounds(true);
            closeBut.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // buttonHeight is copied here for the drag handler below.
            closeBut.setMaxHeight(CardGameActivity.menuButtonHeight);
            buttonHeight = CardGameActivity.menuButtonHeight;

            // Dragging the close button moves the menu, releasing it hides the menu.
            closeBut.setOnTouchListener(new View.OnTouchListener()
            {
                int first_y = 0;
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch(event.getAction())
                    {
                        case MotionEvent.ACTION_MOVE:
                            // The raw Y is rounded to the nearest pixel, and half the button
                            // height is subtracted so the panel's top sits half a button above the
                            // finger.
                            int y = (int)(event.getRawY() + 0.5);
                            showAt(_mainView, y - buttonHeight / 2);
                            break;
                        case MotionEvent.ACTION_UP:
                            // Clears the shared hideMenuTimeout before dismissing the menu.
                            CardGameActivity.hideMenuTimeout = 0;
                            hide();
                    }
                    return true;
                }
            });
        }
        catch (Exception e)
        {
            return null;
        }

        itemsPerLine = mItemsPerLineInPortraitOrientation;

        if (landscape == true)
            itemsPerLine = mItemsPerLineInLandscapeOrientation;

        // Row count is itemCount divided by itemsPerLine, rounded up. Six items with three per
        // line give 2 rows; six items with six per line give 6/6 = 1 row; seven items with three
        // per line give 2 + 1 = 3 rows.
        if (itemCount < itemsPerLine)
            mRows = 1;
        else
        {
            mRows = itemCount / itemsPerLine; // The whole part.
            if (itemCount % itemsPerLine != 0) // Add one if there is a remainder.
                mRows += 1;
        }

        TableLayout table = (TableLayout)mView.findViewById(R.id.custom_menu_table);
        // Emptied first so a rebuild does not append a second copy of the rows.
        table.removeAllViews();

        boolean firstItem = true;
        for (int i = 0; i < mRows; i++)
        {
            TableRow row = new TableRow(mContext);
            WindowManager.LayoutParams rowLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(rowLayoutParams);
            for (int j = 0; j < itemsPerLine; j++)
            {
                // Stops at the last item, so the final row can be short; with seven items and
                // three per line the third row holds only index 6.
                if (i * itemsPerLine + j > itemCount - 1)
                    break;
                final CustomMenuItem cmi = mMenuItems.get(i * itemsPerLine + j);
                View itemLayout = mLayoutInflater.inflate(R.layout.custom_menu_item, null);
                Button tv = (Button) itemLayout.findViewById(R.id.custom_menu_item_caption);
                tv.setText(cmi.getCaption());
                ImageView iv = (ImageView) itemLayout.findViewById(R.id.custom_menu_item_icon);
                try
                {
                    Bitmap b = null;
                    // A bitmap set through setImageBitmap takes precedence over the resource id.
                    BitmapDrawable bd = cmi.getImageBitmap();
                    if (bd != null)
                        b = cmi.getImageBitmap().getBitmap();

                    if(b != null)
                        iv.setImageBitmap(b);
                    else
                        iv.setImageResource(cmi.getImageResourceId());
                }
                catch(OutOfMemoryError e)
                {
                    e.printStackTrace();
                }
                // The same handler goes on the cell and on its caption button, so a tap anywhere
                // in the cell selects the item. The listener runs before the menu hides.
                itemLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mListener.MenuItemSelectedEvent(cmi);
                        if (mHideOnSelect)
                            hide();
                    }
                });
                tv.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mListener.MenuItemSelectedEvent(cmi);
                        if (mHideOnSelect)
                            hide();
                    }
                });
                tv.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        // Any focus change, gained or lost, sets the shared hideMenuTimeout to 4.
                        CardGameActivity.hideMenuTimeout = 4;
                    }
                }
                );

                // Only the first caption button asks for focus, so focus starts at the first item.
                if(firstItem)
                    tv.requestFocus();
                firstItem = false;
                row.addView(itemLayout);
            }
            table.addView(row);
        }
        mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        height = mView.getMeasuredHeight();
        return mView;
    }

    /**
     * Creates the window only if none exists, and returns silently when that fails. If showing
     * throws, the trace is printed and mIsShowing stays unchanged.
     */
    public void show(ViewGroup v)
    {
        _mainView = v;

        if (mPopupWindow == null && initWindow() < 0)
            return;

        try
        {
            mPopupWindow.setAnimationStyle(R.style.Animation_InputMethod);
            mPopupWindow.showAtLocation(_mainView, Gravity.BOTTOM, 0, 0);
            mIsShowing = true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * y is the wanted top of the panel. The panel is placed up from the parent's bottom by
     * mainHeight - height - y. Returns true only when y had to be clamped so the panel rests on
     * the bottom edge.
     */
    public boolean showAt(ViewGroup v, int y)
    {
        boolean end = false;
        _mainView = v;
        // Captured before initWindow, which creates the window and would hide whether it existed.
        boolean shown = mPopupWindow != null;

        // the window sets mainHeight and height
        if (initWindow() < 0)
            return false;

        // Example with mainHeight 800 and height 200: y = 500 leaves a 300-pixel gap, so y becomes
        // 600, the offset is 0 and end is true. y = 700 gives an offset of -100, which puts the
        // panel 100 pixels below the edge.
        if(mainHeight - y > height)
        {
            y = mainHeight - height;
            end = true;
        }

        // A y past the parent's height is clamped to mainHeight, giving an offset of -height,
        // which puts the whole panel below the bottom edge.
        if(mainHeight - y < 0)
            y = mainHeight;

        if (!shown)
        {
            try
            {
                mPopupWindow.showAtLocation(_mainView, Gravity.BOTTOM, 0, mainHeight - height - y);
                mPopupWindow.setAnimationStyle(R.style.Animation_InputMethod);
                mIsShowing = true;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }
        else
        {
            // An existing window is repositioned with update rather than recreated.
            mPopupWindow.showAtLocation(_mainView, Gravity.BOTTOM, 0, mainHeight - height - y);
            mPopupWindow.update(0, mainHeight - height - y, mPopupWindow.getWidth(), mPopupWindow.getHeight(), true);
        }
        height = mView.getMeasuredHeight();
        return end;
    }

    /**
     * Moves the panel up one pixel per call until showAt reports it has reached the bottom clamp,
     * or the window is gone. With mainHeight 800 and height 200, starting at y = 800 it stops at y
     * = 599, after 202 calls.
     */
    public void bring(int y)
    {
        while (true)
        {
            if (showAt(_mainView, y) == true || mPopupWindow == null)
                return;
            y--;
        }
    }

    /**
     * Returns -1 when there is no parent or init fails, and 1 when a window already exists or was
     * just made. The local mView is the same view that init stored in the field.
     */
    public int initWindow()
    {
        if (_mainView == null)
            return -1;
        if (mPopupWindow != null)
            return 1;

        View mView = init(_mainView);
        mainHeight = _mainView.getHeight();

        if (mView == null)
            return -1;

        mPopupWindow = new PopupWindow(mView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // With clipping off, showAt can place the panel partly or fully below the parent's bottom
        // edge.
        mPopupWindow.setClippingEnabled(false);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setWidth(_mainView.getWidth());

        return 1;
    }

    private int buttonHeight;

    /**
     * Dropping the window makes the next initWindow call inflate the panel again, so updated
     * captions and icons appear.
     */
    public synchronized void hide()
    {
        if (mPopupWindow != null)
        {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        mIsShowing = false;
    }

    /**
     * Six items in a fixed order. With the defaults that is two rows of three in portrait and one
     * row of six in landscape. The title item's caption is the current time.
     */
    public void loadMenuItems()
    {
        ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();

        // Add more items:
        final CustomMenuItem cmi0 = new CustomMenuItem();
        try
        {
            cmi0.setCaption(mContext.getString(R.string.new_g));
            cmi0.setImageResourceId(R.drawable.ic_menu_refresh);
        }
        catch (OutOfMemoryError e1)
        {
            System.gc();
            e1.printStackTrace();
        }

        cmi0.setId(NEWGAME_MENU_ID);
        menuItems.add(cmi0);

        final CustomMenuItem cmi1 = new CustomMenuItem();
        try
        {
            cmi1.setCaption(mContext.getString(R.string.undo));
            cmi1.setImageResourceId(R.drawable.ic_menu_revert);
        }
        catch (OutOfMemoryError e1)
        {
            System.gc();
            e1.printStackTrace();
        }

        cmi1.setId(UNDO_MENU_ID);
        menuItems.add(cmi1);

        _menuIconItem = new CustomMenuItem();
        try
        {
            _menuIconItem.setCaption(getCurrentTime());
            _menuIconItem.setImageResourceId(R.drawable.icon);
        }
        catch (OutOfMemoryError e1)
        {
            System.gc();
            e1.printStackTrace();
        }

        _menuIconItem.setId(TITLE_MENU_ID);
        menuItems.add(_menuIconItem);

        final CustomMenuItem cmi3 = new CustomMenuItem();
        try
        {
            cmi3.setCaption(mContext.getString(R.string.options));

            cmi3.setImageResourceId(R.drawable.ic_menu_preferences);
        }
        catch (OutOfMemoryError e1)
        {
            System.gc();
            e1.printStackTrace();
        }
        cmi3.setId(OPTIONS_MENU_ID);
        menuItems.add(cmi3);

        final CustomMenuItem cmi7 = new CustomMenuItem();
        try
        {
            cmi7.setCaption(mContext.getString(R.string.solution));
            cmi7.setImageResourceId(R.drawable.ic_menu_notifications);
        }
        catch (OutOfMemoryError e1)
        {
            System.gc();
            e1.printStackTrace();
        }
        cmi7.setId(HELP_MENU_ID);
        menuItems.add(cmi7);

        final CustomMenuItem cmi4 = new CustomMenuItem();
        try
        {
            cmi4.setCaption(mContext.getString(R.string.close));
            cmi4.setImageResourceId(R.drawable.ic_menu_close_clear_cancel);
        }
        catch (OutOfMemoryError e1)
        {
            System.gc();
            e1.printStackTrace();
        }
        cmi4.setId(EXIT_MENU_ID);
        menuItems.add(cmi4);

        // While the menu is showing, the list is left as it was.
        if (!isShowing())
        {
            try
            {
                setMenuItems(menuItems);
            }
            catch (Exception e)
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setTitle("Egads!");
                alert.setMessage(e.getMessage());
                alert.show();
            }
        }
    }

    public String getCurrentTime()
    {
        Calendar cal = Calendar.getInstance();
        Date time = cal.getTime();
        // Formatted with the device's time format, which follows its 12- or 24-hour setting.
        return DateFormat.getTimeFormat(mContext).format(time);
    }

    public void updateMenu(float _batteryValue, boolean _batteryCharging, Random random)
    {
        // Does nothing unless initBattery loaded the gauge bitmap.
        if(_batteryBitmap != null)
        {
            // The hue is 1.2 times the level: 0 gives hue 0 (red), 50 gives 60 (yellow), 100 gives
            // 120 (green).
            float[] hsv = {1.2f * _batteryValue, 1.0f, 0.9f};

            _batteryPaint.setColorFilter(new PorterDuffColorFilter(Color.HSVToColor(255, hsv), PorterDuff.Mode.MULTIPLY));

            // A fresh bitmap of the same size and config is made on each call.
            Bitmap resultIcon = MyBitmap.createBitmap(_batteryBitmap.getWidth(), _batteryBitmap.getHeight(), _batteryBitmap.getConfig());
            if(resultIcon != null)
            {
                Canvas resultCanvas = new Canvas(resultIcon);
                resultCanvas.drawBitmap(_batteryBitmap, null, _batteryRect, _batteryPaint);

                // The tint is cleared so the overlay or text is drawn untinted.
                _batteryPaint.setColorFilter(null);

                if(_batteryCharging)
                {
                    if(overlay != null)
                        resultCanvas.drawBitmap(overlay, _batteryRect.centerX() - overlay.getWidth() / 2, _batteryRect.centerY() - overlay.getHeight() / 2, _batteryPaint);
                }
                else
                {
                    // The text is half the bitmap height and centred. Its baseline is lowered by
                    // half the text size, minus 2 times _k. "%3d%%" pads to three digits, so 7
                    // gives "  7%".
                    int textSize = _batteryBitmap.getHeight() / 2;
                    _batteryPaint.setTextSize(textSize);
                    _batteryPaint.setTextAlign(Paint.Align.CENTER);

                    String S = String.format("%3d%%", (int)_batteryValue);
                    resultCanvas.drawText(S, _batteryRect.centerX(), _batteryRect.centerY() + textSize / 2 - 2 * _k, _batteryPaint);
                }
            }

            // Only the stored item changes; the panel on screen shows the new icon and caption
            // after init builds it again.
            if(_menuIconItem != null)
                _menuIconItem.setImageBitmap(new BitmapDrawable(resultIcon));

            if(_menuIconItem != null)
                _menuIconItem.setCaption(getCurrentTime());
        }
    }

    /**
     * _k is always stored, but below 1.0 no bitmap is loaded, so updateMenu then does nothing.
     */
    public void initBattery(float k, Resources r)
    {
        _k = k;
        if(k < 1.0f)
            return;

        _batteryBitmap = MyBitmap.decodeResource(r, R.drawable.battery);

        if(_batteryBitmap != null)
        {
            _batteryPaint = new Paint();
            _batteryPaint.setAntiAlias(true);
            _batteryRect = new Rect(0, 0, _batteryBitmap.getWidth(), _batteryBitmap.getHeight());

            overlay = MyBitmap.decodeResource(r, R.drawable.flash);
        }
    }
}
