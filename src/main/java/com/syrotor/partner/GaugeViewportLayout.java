/*
 * Splits the usable screen height evenly among gauge rows after subtracting controls and chrome; a
 * non-positive row count throws. For cardHeight, 1000 − 100 − 60 = 840 over three rows gives 280,
 * minus two 8 px cell margins gives 264, never below 0.
 */
package com.syrotor.partner;

final class GaugeViewportLayout {
    static int cardHeight(int usableHeight, int rows, int controls,
            int verticalChrome, int cellChrome) {
        if (rows <= 0) throw new IllegalArgumentException("rows");
        int available = usableHeight - controls - verticalChrome;
        return Math.max(0, available / rows - cellChrome * 2);
    }

    /** Im Vollbild zählt nur die Passform, sonst gilt zusätzlich die Mindesthöhe. */
    static int boardCellHeight(int usableHeight, int rows, int controls,
            int verticalChrome, int readableMinimum, boolean fullscreen) {
        if (rows <= 0) throw new IllegalArgumentException("rows");
        // Fitting is at least 1 pixel even when chrome exceeds the available height.
        int fit = Math.max(1, (usableHeight - controls - verticalChrome) / rows);
        return fullscreen ? fit : Math.max(readableMinimum, fit);
    }
}
