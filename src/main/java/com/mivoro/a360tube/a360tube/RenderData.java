/*
 * Parameters for one render. It holds a yaw, roll, pitch, radius, offsets and blend zone for each
 * of up to MAX_LENS lenses, plus global rotation deltas, fields of view and output size. It also
 * holds the slice a task draws: its start row, height, task number and target bitmap. The copy
 * constructor gives each task its own copy, while the bit mask in iLensBitmap, read through
 * lensActive, chooses which lenses take part.
 */
package com.mivoro.a360tube.a360tube;

import android.graphics.Bitmap;

class RenderData {
    public boolean bSuccess;
    public double fYaw[] = new double[MAX_LENS];
    public double fRoll[] = new double[MAX_LENS];
    public double fPitch[] = new double[MAX_LENS];
    public double fRadius[] = new double[MAX_LENS];
    public double fOffsetX[] = new double[MAX_LENS];
    public double fOffsetY[] = new double[MAX_LENS];
    public double fBlendZone[] = new double[MAX_LENS];
    public double fDeltaYaw = 0;
    public double fDeltaRoll = 0;
    public double fDeltaPitch = 0;
    public double fInRatio = 1D;
    public double fVFOV = 90;
    public double fHFOV = 180;
    public int iWidth = 0;
    public int iHeight = 0;
    public int iCurrentY = 0;
    public int iPartHeight = 0;
    public int iTaskNumber = 0;
    public Bitmap targetBM;
    /**
     * Bit i set means lens i takes part in the render. The default of -1 has every bit set, so
     * every lens is active.
     */
    public int iLensBitmap = -1;

    /**
     * Sizes every per-lens array, so any lens index must stay below 2.
     */
    public static final int MAX_LENS = 2;
    public int iNumLens = 1;

    /**
     * Every lens starts at zero geometry with a blend zone of 5.
     */
    RenderData() {
        for (int i = 0; i < MAX_LENS; ++i) {
            fYaw[i] = 0;
            fRoll[i] = 0;
            fPitch[i] = 0;
            fRadius[i] = 0;
            fOffsetX[i] = 0;
            fOffsetY[i] = 0;
            fBlendZone[i] = 5;
        }
        bSuccess = true;
    }

    /**
     * Arrays are copied value by value, so a copy's calibration is independent; targetBM is copied
     * as a reference, so all copies share one target bitmap.
     */
    RenderData(RenderData oData) {
        for (int i = 0; i < MAX_LENS; ++i) {
            fYaw[i] = oData.fYaw[i];
            fRoll[i] = oData.fRoll[i];
            fPitch[i] = oData.fPitch[i];
            fRadius[i] = oData.fRadius[i];
            fOffsetX[i] = oData.fOffsetX[i];
            fOffsetY[i] = oData.fOffsetY[i];
            fBlendZone[i] = oData.fBlendZone[i];
        }
        fVFOV = oData.fVFOV;
        fHFOV = oData.fHFOV;
        fDeltaYaw = oData.fDeltaYaw;
        fDeltaRoll = oData.fDeltaRoll;
        fDeltaPitch = oData.fDeltaPitch;
        iWidth = oData.iWidth;
        iHeight = oData.iHeight;
        fInRatio = oData.fInRatio;
        iCurrentY = oData.iCurrentY;
        iPartHeight = oData.iPartHeight;
        iTaskNumber = oData.iTaskNumber;
        bSuccess = oData.bSuccess;
        iNumLens = oData.iNumLens;
        targetBM = oData.targetBM;
        iLensBitmap = oData.iLensBitmap;
    }

    /**
     * Counts active lenses below iNumLens; with iNumLens 2 and a mask of 2 (binary 10), only lens
     * 1 is active and the result is 1.
     */
    public int nrOfLensActive() {
        int nrLens = 0;
        for (int i = 0; i < iNumLens; ++i) {
            if (lensActive(i)) nrLens++;
        }
        return nrLens;
    }

    /**
     * A lens at or above iNumLens is never active, whatever the mask holds.
     */
    public boolean lensActive(int lens) {
        if (lens < iNumLens) {
            if (((iLensBitmap >> lens) & 0x01) == 1)
                return true;
        }
        return false;
    }
}
