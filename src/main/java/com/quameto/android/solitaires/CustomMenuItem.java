/*
 * Holds one menu entry: caption, id, drawable resource id and an optional bitmap drawable.
 * CustomMenu.init shows the bitmap when one is set and otherwise the resource id; -1 is the
 * default for the id and the resource.
 */
package com.quameto.android.solitaires;

import android.graphics.drawable.BitmapDrawable;

public class CustomMenuItem
{
    private String          mCaption = null;
    private int             mImageResourceId = -1;
    private int             mId = -1;
    private BitmapDrawable  mImageBitmap = null;


    public void setCaption(String caption)
    {
        mCaption = caption;
    }

    public String getCaption()
    {
        return mCaption;
    }

    public void setImageResourceId(int imageResourceId)
    {
        mImageResourceId = imageResourceId;
    }

    public void setImageBitmap(BitmapDrawable bitmapDrawable)
    {
        mImageBitmap = bitmapDrawable;
    }

    public int getImageResourceId()
    {
        return mImageResourceId;
    }

    public BitmapDrawable getImageBitmap()
    {
        return mImageBitmap;
    }

    public void setId(int id)
    {
        mId = id;
    }

    public int getId()
    {
        return mId;
    }
}
