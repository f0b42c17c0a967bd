/*
 * Wraps one RenderScript kernel that maps a width-by-height RGBA_8888 image to an image of two
 * bytes per pixel. The constructor loads the script and creates both allocations once, for fixed
 * dimensions. Each execute call copies the input in, runs the kernel's root over every pixel, and
 * copies the result into a reused array.
 */
package com.quavoria.renderscript;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Type;

import com.quavoria.main.R;

public class RsRgbaRgb565
{
    private ScriptC_rgbargb mScript;
    private RenderScript mRS;
    private int mWidth;
    private int mHeight;
    
    private Allocation mRgbaAllocation;
    private Allocation mRgb565Allocation;    

    public RsRgbaRgb565(RenderScript rs, Resources res, int width, int height)
    {
    	mHeight = height;
    	mWidth = width;
    	mRS = rs;
        mScript = new ScriptC_rgbargb(mRS, res, R.raw.rgbargb);

    	Type.Builder tb;
        tb = new Type.Builder(mRS, Element.RGBA_8888(mRS));
        tb.setX(mWidth);
        tb.setY(mHeight);
        mRgbaAllocation = Allocation.createTyped(rs, tb.create()); 
        
        tb = new Type.Builder(mRS, Element.U8_2(mRS)).setX(mWidth).setY(mHeight);
        mRgb565Allocation = Allocation.createTyped(mRS, tb.create());        
    }

    public int getWidth()
    {
        return mWidth;
    }

    public int getHeight()
    {
        return mHeight;
    }
    
    private byte[] buff = null;
    
    /**
     * rgba must hold width*height*4 bytes. The returned array is reused, so the next call
     * overwrites a result the caller still holds.
     */
    public byte[] execute(byte[] rgba)
    {
    	mRgbaAllocation.copyFrom(rgba);
        
        mScript.forEach_root(mRgbaAllocation, mRgb565Allocation);
        
        // The dimensions never change after construction, so this allocates once, e.g. 4x2 gives
        // 16 bytes.
        if (buff == null || (mHeight * mWidth * 2) != buff.length)
            buff = new byte[mHeight * mWidth * 2];
        mRgb565Allocation.copyTo(buff);
        return buff;
    }
}
