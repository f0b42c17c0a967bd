/*
 * Estimates a per-frame homography that maps a frame back onto a fixed anchor frame to cancel
 * camera shake. setAnchorFrame must run first: it converts the anchor to gray and stores its
 * refined corner features. Each alignToAnchor call converts the new frame to gray in a reused
 * buffer and tracks those corners into it with pyramidal Lucas–Kanade flow. It then fits a RANSAC
 * homography from the corners that moved little, or else falls back to the last good homography or
 * the identity. The static failedCount, shared by all instances, is raised whenever a frame falls
 * back to the previous homography.
 */
package com.quavoria.main.cineplayer;

import android.graphics.PointF;

import com.quavoria.main.AppUtils;
import com.googlecode.javacv.cpp.opencv_calib3d;
import com.googlecode.javacv.cpp.opencv_core;
import com.googlecode.javacv.cpp.opencv_core.IplImage;
import com.googlecode.javacv.cpp.opencv_imgproc;
import com.googlecode.javacv.cpp.opencv_video;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Collections;

public class Unshake {
	
	private opencv_core.CvPoint2D32f corners;
	private IplImage bwAnchorFrame;
	private IplImage bwFrameB = null;
	public static final int MAX_CONSECUTIVE_FAILURES = 8;


	/* for stabilization/unshake */
	private opencv_core.CvMat prevHomography;//used to reduce jitter
	private static final int maxFeatures = 250;
	private static final int gf2tMaxCorners = maxFeatures;
	private static final int minFeatures = 60; //cant be too small or the optical flow looks like crap

	/**
	 * This field is static, so the constructor or setAnchorFrame of any instance resets the count
	 * that every instance reads.
	 */
	private static int failedCount = 0;
	/**
	 * True once at least one homography has been fitted; until then, fallbacks return a fresh
	 * identity matrix.
	 */
	private boolean homographySet;

    public static int getFailedCount() {
        return failedCount;
    }

    public static void resetFailedCount() {
        failedCount = 0;
    }

    public Unshake(){
        failedCount = 0;
        homographySet = false;
    }

    /*
        returns 1 if features were found in the anchor frame, 0 otherwise
    */
    public int setAnchorFrame(IplImage frameA) {

        // Starting a new anchor clears the failure count. Then up to 250 Shi–Tomasi corners
        // (useHarrisDetector is 0) are found on the gray anchor, at least 10 px apart and above
        // 0.001 of the strongest corner's quality.
        resetFailedCount();

        corners = new opencv_core.CvPoint2D32f( gf2tMaxCorners );

        opencv_core.CvSize img_sz = opencv_core.cvGetSize( frameA );
        bwAnchorFrame = IplImage.create( img_sz, 8, 1 );
        IplImage eig_img = IplImage.create( img_sz, 8, frameA.nChannels() );
        IplImage tmp_img = IplImage.create( img_sz, 8, frameA.nChannels() );
        opencv_core.CvTermCriteria termcrit = opencv_core.cvTermCriteria(opencv_core.CV_TERMCRIT_EPS | opencv_core.CV_TERMCRIT_ITER, 20, 0.03);
        opencv_core.CvSize subPixWinSize = new opencv_core.CvSize(10, 10);

        int corner_count = gf2tMaxCorners;
        double qualityLevel = 0.001;
        double minDistance = 10.0;
        int blockSize = 2;

        // Two-channel input is treated as packed RGB565 and converted with the 565 code; any other
        // input is converted as BGR.
        if(frameA.nChannels() == 2) { //UV
            opencv_imgproc.cvCvtColor( frameA, bwAnchorFrame, opencv_imgproc.CV_BGR5652GRAY );
        } else { //assume RGB
            opencv_imgproc.cvCvtColor( frameA, bwAnchorFrame, opencv_imgproc.CV_BGR2GRAY );
        }

        int useHarrisDetector = 0;
        double k = 0.04;

        opencv_core.CvArr mask = null;
        int[] total = new int[1];
        total[0] = corner_count;

        opencv_imgproc.cvGoodFeaturesToTrack( bwAnchorFrame, eig_img, tmp_img, corners, total, qualityLevel,
                minDistance, mask, blockSize, useHarrisDetector, k );

        // no features found
        if (total[0] == 0) {
            return 0;
        }

        // Shrinks the point buffer to the number of corners found, so later loops and the optical
        // flow cover only real features.
        corners.capacity(total[0]);
        opencv_imgproc.cvFindCornerSubPix(
                bwAnchorFrame,
                corners,
                corner_count, subPixWinSize, new opencv_core.CvSize(-1,-1), termcrit);

        return 1;

    }

    /**
     * Requires setAnchorFrame to have run. The gray buffer is sized from the first frame and
     * reused, so later frames must match that size until release clears it.
     */
    public opencv_core.CvMat alignToAnchor(IplImage frameB) {

        opencv_core.CvSize img_sz = opencv_core.cvGetSize( frameB );
        if (bwFrameB == null) {
            bwFrameB = IplImage.create( img_sz, 8, 1 );
        }

        ((Buffer) bwFrameB.getByteBuffer()).rewind();
        if(frameB.nChannels() == 2) { //UV
            opencv_imgproc.cvCvtColor( frameB, bwFrameB, opencv_imgproc.CV_BGR5652GRAY );
        } else { //assume RGB
            opencv_imgproc.cvCvtColor( frameB, bwFrameB, opencv_imgproc.CV_BGR2GRAY );
        }
        return shiftHomography(bwFrameB.asCvMat());
    }

    /**
     * Frees the reused gray buffer, swallowing any error; the next alignToAnchor allocates a new
     * buffer sized from its own frame.
     */
    public void release() {
        try {
            if (bwFrameB != null) bwFrameB.release();
        } catch (Exception ex) {

        }
        bwFrameB = null;
    }

    /**
     * Pairs a corner's index with its squared displacement. compareTo orders entries by ascending
     * distance, so sorting puts the steadiest corners first.
     */
    private class UnshakePointsData implements Comparable<UnshakePointsData> {
        int index = 0;
        double distance = 0.0;
        @Override
        public int compareTo(UnshakePointsData another) {
            return distance == another.distance ? 0 : distance > another.distance ? 1 : -1;
        }
    }

    /**
     * Mean of up to length distances from start. If fewer entries remain, the sum is still divided
     * by length, which pulls the result down.
     */
    private float unshakeAverage(ArrayList<UnshakePointsData> pointsData, int start, int length){
        float avg = 0;
        for (int i = start; i < pointsData.size(); i++) {
            if (i - start >= length) {
                break;
            }

            avg += pointsData.get(i).distance;
        }
        avg /= length;

        return avg;

    }

    /**
     * Running baseline in squared pixels: the median displacement from the last accepted fit,
     * added to the cut-off for the next frame.
     */
    float smallDistAvg = 0.0f;

    private opencv_core.CvMat shiftHomography(opencv_core.CvMat frameB) {

        // Scratch pyramid buffers sized (width+8) by height/3, as the legacy pyramidal flow call
        // requires.
        opencv_core.CvSize pyr_sz = new opencv_core.CvSize( frameB.cols()+8, frameB.rows()/3 );

        opencv_core.CvArr pyrA = IplImage.create( pyr_sz, opencv_core.IPL_DEPTH_32F, 1 );
        opencv_core.CvArr pyrB = IplImage.create( pyr_sz, opencv_core.IPL_DEPTH_32F, 1 );

        IplImage imgA = bwAnchorFrame;
        IplImage imgB = frameB.asIplImage();

        corners.position(0);
        opencv_core.CvPoint2D32f featuresA = corners;
        opencv_core.CvPoint2D32f featuresB = new opencv_core.CvPoint2D32f(corners.capacity());
        featuresB.position(0);

        // The flow search for each point stops after 40 iterations or when movement drops below
        // 0.20. It uses a 26x26 window over a pyramid with one level above the base.
        int type = opencv_core.CV_TERMCRIT_ITER | opencv_core.CV_TERMCRIT_EPS;
        double eps = 0.20;
        int iter = 40;
        opencv_core.CvTermCriteria crit = opencv_core.cvTermCriteria(type, iter, eps);
        byte[] status = new byte[corners.capacity()];
        float[] trackErrors = new float[corners.capacity()];
        opencv_core.CvSize winSize = new opencv_core.CvSize( 26, 26);

        // track the anchor corners into the current frame
        opencv_video.cvCalcOpticalFlowPyrLK( imgA, imgB, pyrA, pyrB, featuresA, featuresB,
                corners.capacity(), winSize, 1, status, trackErrors, crit, 0);

        opencv_core.CvPoint2D32f cornersB = featuresB;

        ArrayList<UnshakePointsData> distances = new ArrayList<UnshakePointsData>();
        ArrayList<PointF> cornersPoints = new ArrayList<PointF>();
        ArrayList<PointF> cornersBPoints = new ArrayList<PointF>();

        corners.position(0);
        cornersB.position(0);

        // Records each anchor corner, its tracked position and the squared distance between them.
        // The index lets the sorted entries find their points again.
        int cnt = 0;
        for (cnt = 0; (cnt < corners.capacity()); cnt++) {
            UnshakePointsData data = new UnshakePointsData();
            PointF corner = new PointF(corners.position(cnt).x(), corners.position(cnt).y());
            PointF cornerB = new PointF(cornersB.position(cnt).x(), cornersB.position(cnt).y());
            cornersPoints.add(corner);
            cornersBPoints.add(cornerB);

            data.distance = distPoints(corner, cornerB);
            data.index = cnt;
            distances.add(data);
        }

        corners.position(0);
        cornersB.position(0);
        Collections.sort(distances);

        // Counts the sorted corners that moved at most 25 + smallDistAvg squared pixels. For
        // example, with a baseline of 4, a corner shifted 5 px (25) is kept and one shifted 6 px
        // (36) ends the run.
        int indexOfTooBig = 0;
        for (UnshakePointsData udata : distances) {
            final int smallDistThreshold = 25;
            if (udata.distance > smallDistThreshold + smallDistAvg) {
                break;
            }

            indexOfTooBig++;
        }

        opencv_core.CvMat resultingHomography;
        // More than 60 steady corners are needed for a fit. src holds frame-B positions and dst
        // the anchor positions, so the homography maps the current frame onto the anchor.
        if (indexOfTooBig > minFeatures) {
            ArrayList<UnshakePointsData> smallDistances = new ArrayList<UnshakePointsData>(distances.subList(0, indexOfTooBig));
            AppUtils.log("distances.size():" + smallDistances.size());
            opencv_core.CvMat src = opencv_core.CvMat.create(smallDistances.size(), 2, opencv_core.CV_32FC1);
            opencv_core.CvMat dst = opencv_core.CvMat.create(smallDistances.size(), 2, opencv_core.CV_32FC1);

            int numCornersAdded = 0;
            corners.position(0);
            cornersB.position(0);
            for (UnshakePointsData udata : smallDistances) {
                PointF srcPt = cornersBPoints.get(udata.index);
                PointF dstPt = cornersPoints.get(udata.index);

                src.put(numCornersAdded, 0, srcPt.x);
                src.put(numCornersAdded, 1, srcPt.y);

                dst.put(numCornersAdded, 0, dstPt.x);
                dst.put(numCornersAdded, 1, dstPt.y);

                numCornersAdded++;
            }
            AppUtils.log("src.capacity(): " + src.capacity() + " numCornersAdded: " + numCornersAdded);
            src.position(0);
            dst.position(0);

            // Allocated only here; fallback paths return this same matrix object through
            // prevHomography, not a copy.
            resultingHomography = opencv_core.cvCreateMat(3, 3, opencv_core.CV_32FC1);

            //only do the smooth homogrpahy if we have enough features
            if (smallDistances.size() > minFeatures) {

                //keep the median distance as the "small distance" baseline
                smallDistAvg = (float) smallDistances.get(smallDistances.size()/2).distance;

                // RANSAC with a 10 px reprojection threshold rejects the remaining outliers. The
                // result is kept as prevHomography for frames that fail later.
                opencv_calib3d.cvFindHomography(src, dst, resultingHomography, opencv_calib3d.CV_RANSAC, 10, null);
                src.release();
                dst.release();

                prevHomography = resultingHomography;
                homographySet = true;
                resetFailedCount();
                return prevHomography;
            } else {
                //use the previous homography
                if (homographySet) {
                    failedCount++;

                    return prevHomography;
                } else {
                    opencv_core.CvMat identity = opencv_core.CvMat.create( 3, 3, opencv_core.CV_64FC1 );
                    opencv_core.cvSetIdentity( identity, 1.0 );
                    failedCount++;

                    return identity;
                }

            }

        } else {
            // Too few steady corners: reuse the last good homography and count a failure, or
            // return an identity matrix if no fit has happened yet.
            if (homographySet) {
                failedCount++;
                return prevHomography;
            } else {
                opencv_core.CvMat identity = opencv_core.CvMat.create( 3, 3, opencv_core.CV_64FC1 );
                opencv_core.cvSetIdentity( identity, 1.0 );

                return identity;
            }

        }

    }

    //returns the squared distance between two points
    private double distPoints(opencv_core.CvPoint2D32f A, opencv_core.CvPoint2D32f B){
        return (
                Math.pow(A.x() - B.x(), 2)
                        +
                        Math.pow(A.y() - B.y(), 2)
        );
    }

    /**
     * No square root is taken, so every threshold compared with these distances is in squared
     * pixels.
     */
    private double distPoints(PointF A, PointF B){
        return (
                Math.pow(A.x - B.x, 2)
                        +
                        Math.pow(A.y - B.y, 2)
        );
    }
}
