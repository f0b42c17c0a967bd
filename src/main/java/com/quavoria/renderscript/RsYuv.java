/*
 * Converts a YUV frame into a Bitmap with two bytes per pixel. Data passes through three
 * allocations sized in the constructor: the byte buffer read by the YUV-to-RGBA intrinsic, the
 * RGBA result, and the script kernel's two-byte output. That output is copied into a reused array
 * and then into the bitmap.
 */
package com.quavoria.renderscript;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicYuvToRGB;
import android.support.v8.renderscript.Type;

import com.quavoria.main.R;

import java.nio.ByteBuffer;

public class RsYuv
{
    private ScriptC_rgbargb mScript;
    private ScriptIntrinsicYuvToRGB mYuv;
    private RenderScript mRS;
    private int mWidth;
    private int mHeight;
    
    private Allocation mYuvAllocation;
    private Allocation mRgbaAllocation;
    private Allocation mRgb565Allocation;    

    public RsYuv(RenderScript rs, Resources res, int width, int height)
    {
    	mHeight = height;
    	mWidth = width;
    	mRS = rs;
        mScript = new ScriptC_rgbargb(mRS, res, R.raw.rgbargb);

        mYuv = ScriptIntrinsicYuvToRGB.create(rs, Element.RGBA_8888(mRS));
        Type.Builder tb;
        tb = new Type.Builder(mRS, Element.RGBA_8888(mRS));
        tb.setX(mWidth);
        tb.setY(mHeight);
        mRgbaAllocation = Allocation.createTyped(rs, tb.create()); 

        // Holds one full-size plane plus two quarter-size planes. For 640x480 that is 307200 +
        // 2*76800 = 460800 bytes. Odd dimensions round the quarter planes down.
        mYuvAllocation = Allocation.createSized(rs, Element.U8(mRS), 
                mHeight * mWidth + 2 * ((mHeight / 2) * (mWidth / 2)));

        tb = new Type.Builder(mRS, Element.U8_2(mRS)).setX(mWidth).setY(mHeight);
        mRgb565Allocation = Allocation.createTyped(mRS, tb.create());        

        // The input is bound once here, so each execute only refreshes the allocation's contents
        // before running the intrinsic.
        mYuv.setInput(mYuvAllocation);
    }

    private byte[] buff = null;

	public void execute(byte[] yuv, Bitmap b)
    {
    	mYuvAllocation.copyFrom(yuv);

        mYuv.forEach(mRgbaAllocation);
        mScript.forEach_root(mRgbaAllocation, mRgb565Allocation);

        if (buff == null || (mHeight * mWidth * 2) != buff.length)
            buff = new byte[mHeight * mWidth * 2];
        mRgb565Allocation.copyTo(buff);
        
		// The bitmap must take width*height pixels at two bytes each, because copyPixelsFromBuffer
		// copies the raw bytes as they are.
		ByteBuffer buffer = ByteBuffer.wrap(buff);
        b.copyPixelsFromBuffer(buffer);
    }
}
