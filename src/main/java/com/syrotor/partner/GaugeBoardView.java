/*
 * Places its children at the grid cells from GaugeBoardLayout, the i-th child in the i-th cell, so
 * cells needs an entry for every child. It takes the offered width, splits it into equal columns
 * and gives each child an exact size, inset by the margin on every side.
 */
package com.syrotor.partner;

import android.content.Context;
import android.view.ViewGroup;

import java.util.List;

final class GaugeBoardView extends ViewGroup {
    private final List<GaugeBoardLayout.Cell> cells; private final int columns, cellHeight, margin;

    GaugeBoardView(Context context, List<GaugeBoardLayout.Cell> cells, int columns, int cellHeight, int margin) {
        super(context); this.cells = cells; this.columns = columns; this.cellHeight = cellHeight; this.margin = margin;
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Multiplying before dividing keeps rounding from adding up: a width of 1000 in three
            // columns puts column 1 at 333..666.
            var cell = cells.get(i); int left = cell.column() * width / columns, right = (cell.column() + cell.width()) * width / columns;
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(Math.max(1, right - left - margin * 2), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(1, cell.height() * cellHeight - margin * 2), MeasureSpec.EXACTLY));
        }
        // The height is rows times cellHeight, whatever the height spec says.
        setMeasuredDimension(width, GaugeBoardLayout.rows(cells) * cellHeight);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        for (int i = 0; i < getChildCount(); i++) {
            // Uses the same column edges as onMeasure, taken from the laid-out width and offset by
            // the margin.
            var cell = cells.get(i); var child = getChildAt(i); int x = cell.column() * width / columns + margin, y = cell.row() * cellHeight + margin;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }

    @Override protected LayoutParams generateDefaultLayoutParams() { return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); }
}
