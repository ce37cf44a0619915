/*
 * Draws a 3×3 grid of point views and turns a finger drag across it into an ordered list of cell
 * indices, drawing the connecting path. Touch events go from onTouchEvent to the down, move and up
 * handlers. On a move, the cell under the finger is hit-tested, addBridgePoints first adds any
 * skipped cells on a straight or diagonal line, and addPoint records each cell in pattern,
 * pathPoints and the Path while notifying the listener. dispatchDraw paints the path, the
 * rubber-band line from the last point to the finger, and a dot on each point. Point views carry
 * an int draw state (256 idle, 512 selected, 1024 error) that showError and resetState switch.
 * onMeasure must run before drawing so that cellSize and the stroke width are set.
 */
package com.unionpay.client.mpos.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.unionpay.client.mpos.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势锁定布局(触摸监听)
 */
public class GestureLayout extends ViewGroup {

    /**
     * Tuning values: RESET_DELAY is in milliseconds for postDelayed, PERMIT_PER gives the line
     * width per 500 of cellSize, PER_DOT gives the dot radius in percent of cellSize, and the two
     * alphas feed Color.argb.
     */
    private interface Constants {
        /**
         * Rows and columns per side; every index in this class is row * GRID_SIZE + column.
         */
        int GRID_SIZE = 3;
        int RESET_DELAY = 300;

        int PERMIT_PER = 14;

        int AlPHA_LINE = 60;
        int AlPHA_DOT = 100;

        int PER_DOT = 12;
    }

    /**
     * Row and column form of a cell index. Its view is looked up by id index + 1, matching the ids
     * initPoints assigns, so the view is null when the parent is null or has no such child.
     */
    private static final class GridPoint {
        int row, column;
        int size;
        View view;

        public GridPoint(int row, int column, View parent) {
            this.size = Constants.GRID_SIZE;
            this.row = row;
            this.column = column;
            if (parent != null) {
                view = parent.findViewById(getIndex() + 1);
            }
        }

        /**
         * Splits an index into row and column; for example, 7 gives row 2, column 1.
         */
        public static GridPoint fromIndex(int index, View parent) {
            return new GridPoint(index / Constants.GRID_SIZE, //
                    index % Constants.GRID_SIZE, parent);
        }

        public final int getIndex() {
            return row * size + column;
        }
    }

    /**
     * onPointSelected fires once per added cell, bridged ones included, in pattern order.
     * onPatternStart fires on each ACTION_DOWN. onPatternComplete fires on up or cancel when at
     * least one cell was chosen.
     */
    public interface PatternListener {

        void onPointSelected(Integer index);

        void onPatternStart();

        /**
         * Receives the layout's own pattern list, not a copy, so the list is cleared by the next
         * touch-down or clearPattern; copy it to keep it.
         */
        void onPatternComplete(List<Integer> pattern);
    }

    /**
     * Selected cell indices in selection order, without duplicates, because every path that adds a
     * point checks contains first.
     */
    private final List<Integer> pattern = new ArrayList<Integer>();
    /**
     * Pixel centres of the cells in pattern, in the same order; a dot is drawn on each.
     */
    private final List<Point> pathPoints = new ArrayList<Point>();

    /**
     * The nine point views created by initPoints; array slot i holds grid index i.
     */
    private RefreshHost[] pointViews;

    /**
     * Polyline through the selected centres. Null means no point has been added yet, so the next
     * addPoint starts it with moveTo.
     */
    private Path path;

    private Paint linePaint;
    private Paint dotPaint;

    /**
     * Latest finger position, the end of the rubber-band line.
     */
    private int currentX;
    private int currentY;

    /**
     * Centre of the last added cell, the start of the rubber-band line.
     */
    private int anchorX;
    private int anchorY;

    /**
     * Cell side, gap between cells and total grid width in pixels, all computed in onMeasure and
     * zero until then.
     */
    private int cellSize = 0;
    private int cellMargin = 0;
    private int gridSize;

    /**
     * Package-private and possibly null; each callback site checks it.
     */
    PatternListener listener;

    public GestureLayout(Context context) {
        this(context, null);
    }

    public GestureLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        pattern.clear();

        // 画笔
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setFilterBitmap(true);
        linePaint.setDither(true);

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setFilterBitmap(true);
        dotPaint.setDither(true);
        dotPaint.setStyle(Paint.Style.FILL);

        // Colors are set here, but the stroke width waits for onMeasure because cellSize is 0
        // until the first measure.
        setTheme(256);
        // Children are added in index order, which onLayout, showError and handleActionUp rely on
        // when they call getChildAt with a grid index.
        initPoints();
    }

    /**
     * While disabled, onTouchEvent ignores touches and does not consume them; selectPoint still
     * works.
     */
    public final void disable() {
        setEnabled(false);
    }

    /**
     * Appends one cell: extends the Path, stores the centre and index, moves the anchor there and
     * notifies the listener. Callers do the duplicate check.
     */
    private void addPoint(int x, int y, int index) {
        if (path == null) {
            path = new Path();
            path.moveTo(x, y);
        }
        else {
            path.lineTo(x, y);
        }
        pathPoints.add(new Point(x, y));
        pattern.add(index);
        anchorX = x;
        anchorY = y;
        if (listener != null) {
            listener.onPointSelected(index);
        }

    }

    /**
     * Marks a point view as selected (state 512) and adds its centre. The index comes from the
     * footer value, which initPoints set to the child's grid index.
     */
    private void selectView(RefreshHost selectedView) {
        if (selectedView != null) {
            selectedView.setHeaderHeight(512);
            addPoint(selectedView.getContentView().getLeft()
                    + selectedView.getContentView().getWidth() / 2, //
                    selectedView.getContentView().getTop()
                            + selectedView.getContentView().getHeight() / 2, //
                    selectedView.getFooterHeight());
        }
    }

    /**
     * 添加路径点.<br>
     * 
     * @param index
     *            目标点的索引
     * @param pattern
     *            当前路径模式中的所包含的点对应的索引构成的路径
     */
    private boolean addBridgePoints(int index, List<Integer> pattern) {
        // Stays true when there is nothing to bridge; otherwise it takes selectPoints' result, so
        // the caller adds the target only after the skipped cells.
        boolean result = true;

        // With no previous cell there is nothing to bridge.
        if ((pattern != null) && (pattern.size() != 0)) {
            List<GridPoint> bridgeGrids = null;
            boolean bridged = false;

            Integer lastSelected = pattern.get(pattern.size() - 1);
            if (lastSelected >= 0) {
                GridPoint startPoint = GridPoint.fromIndex(lastSelected,
                        GestureLayout.this);
                GridPoint endPoint = GridPoint.fromIndex(index,
                        GestureLayout.this);
                if ((endPoint != null) && (startPoint != null)) {
                    // 传入的index对应的手势点是否缺失
                    bridgeGrids = new ArrayList<GridPoint>();
                    // Signed steps from the last cell to the target. A skipped cell exists only
                    // when the move is a straight row, column or diagonal line longer than one
                    // step.
                    final int rowDistance = endPoint.row - startPoint.row;
                    final int colDistance = endPoint.column - startPoint.column;

                    // Diagonal case: for example, 0 (0,0) to 8 (2,2) gives distances 2 and 2, so
                    // cell (1,1) = 4 is added. Adjacent diagonals have distance 1 and add nothing.
                    if (Math.abs(rowDistance) == Math.abs(colDistance)) {
                        if (Math.abs(rowDistance) > 1) {

                            // Equal non-zero distances give a positive product when both move the
                            // same way (top-left to bottom-right) and a negative one otherwise;
                            // for example, 2 to 6 gives 2 × -2 = -4, bottom-left, which adds 4.
                            final boolean isMainDiagonal = (rowDistance
                                    * colDistance >= 0);

                            if (isMainDiagonal) {
                                if (rowDistance > 0) {
                                    // go to bottom right
                                    for (int i = 1, j = 1; i < Math
                                            .abs(rowDistance); i++, j++) {
                                        bridgeGrids.add(new GridPoint(
                                                startPoint.row + i,
                                                startPoint.column + j,
                                                GestureLayout.this));
                                    }
                                }
                                else {
                                    // go to top left
                                    for (int i = 1, j = 1; i < Math
                                            .abs(rowDistance); i++, j++) {
                                        bridgeGrids.add(new GridPoint(
                                                startPoint.row - i,
                                                startPoint.column - j,
                                                GestureLayout.this));
                                    }
                                }
                            }
                            else {
                                if (rowDistance > 0) {
                                    // go to bottom left
                                    for (int i = 1, j = 1; i < Math
                                            .abs(rowDistance); i++, j++) {
                                        bridgeGrids.add(new GridPoint(
                                                startPoint.row + i,
                                                startPoint.column - j,
                                                GestureLayout.this));
                                    }
                                }
                                else {
                                    // go to top right
                                    for (int i = 1, j = 1; i < Math
                                            .abs(rowDistance); i++, j++) {
                                        bridgeGrids.add(new GridPoint(
                                                startPoint.row - i,
                                                startPoint.column + j,
                                                GestureLayout.this));

                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Same row: for example, 0 to 2 adds 1. Moves that are neither straight
                        // nor diagonal, such as 0 to 5 (one row, two columns), fail both checks
                        // and bridge nothing.
                        if ((Math.abs(rowDistance) == 0)
                                && (Math.abs(colDistance) > 1)) {
                            if (colDistance > 0) {
                                // go to right
                                for (int j = 1; j < Math.abs(colDistance); j++) {
                                    bridgeGrids.add(new GridPoint(
                                            startPoint.row, startPoint.column
                                                    + j,
                                            GestureLayout.this));
                                }
                            }
                            else {
                                // go to left
                                for (int j = 1; j < Math.abs(colDistance); j++) {
                                    bridgeGrids.add(new GridPoint(
                                            startPoint.row, startPoint.column
                                                    - j,
                                            GestureLayout.this));
                                }
                            }
                        }
                        // Same column: for example, 1 to 7 adds 4.
                        if ((Math.abs(colDistance) == 0)
                                && (Math.abs(rowDistance) > 1)) {
                            if (rowDistance > 0) {
                                // go to bottom
                                for (int i = 1; i < Math.abs(rowDistance); i++) {
                                    bridgeGrids.add(new GridPoint(
                                            startPoint.row + i,
                                            startPoint.column,
                                            GestureLayout.this));
                                }
                            }
                            else {
                                // go to top
                                for (int i = 1; i < Math.abs(rowDistance); i++) {
                                    bridgeGrids.add(new GridPoint(
                                            startPoint.row - i,
                                            startPoint.column,
                                            GestureLayout.this));
                                }
                            }
                        }
                    }
                }
                bridged = (bridgeGrids != null) && (bridgeGrids.size() != 0);
            }
            if (bridged) {
                // 执行添加点.
                result = selectPoints(bridgeGrids);
            }
        }
        return result;
    }

    /**
     * Adds the given cells in list order and marks each view selected, but records only indices
     * not already in pattern. Returns false only for a null or empty list.
     */
    private boolean selectPoints(List<GridPoint> gridPoints) {
        boolean result = true;
        if ((gridPoints == null) || (gridPoints.size() == 0)) {
            result = false;
        }
        else {
            for (GridPoint point : gridPoints) {
                if (point.view instanceof RefreshHost) {
                    RefreshHost pointView = (RefreshHost) point.view;
                    pointView.setHeaderHeight(512);
                }
                // 添加中心坐标
                int centerX = point.view.getLeft() + point.view.getWidth() / 2;
                int centerY = point.view.getTop() + point.view.getHeight() / 2;
                int index = point.getIndex();
                // 模式中未包含此路径点则添加进pattern
                if (!pattern.contains(index)) {
                    addPoint(centerX, centerY, index);
                }
            }
        }
        return result;
    }

    /**
     * Theme 256 uses the same colour pair as a selected point view, and 1024 the same pair as an
     * error point view; any other value leaves the paints unchanged.
     */
    private void setTheme(int theme) {
        switch (theme) {
        case 256:
            linePaint.setColor(Color.argb(Constants.AlPHA_LINE, 63, 174, 241));
            dotPaint.setColor(Color.argb(Constants.AlPHA_DOT, 63, 174, 241));
            break;
        case 1024:
            dotPaint.setColor(Color.argb(Constants.AlPHA_DOT, 0xb7, 0x47, 0x43));
            linePaint.setColor(Color.argb(Constants.AlPHA_LINE, 0xb7, 0x47,
                    0x43));
            break;
        default:
            break;
        }
    }

    /**
     * Replaces all children with nine fresh point views. Each gets id i + 1 (what GridPoint and
     * the touch code look up), idle state 256, and its grid index i as the footer value.
     */
    private void initPoints() {
        removeAllViews();
        pointViews = new RefreshHost[9];

        for (int i = 0; i < pointViews.length; i++) {
            pointViews[i] = new GesturePointView(getContext());
            pointViews[i].getContentView().setId(i + 1);
            pointViews[i].setHeaderHeight(256);
            pointViews[i].setFooterHeight(i);
            addView(pointViews[i].getContentView());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the path, rubber band and dots paint over the point views.
        super.dispatchDraw(canvas);

        if (path != null) {
            canvas.drawPath(path, linePaint);
        }

        // 连接线绘制
        if (pattern != null && pattern.size() > 0) {
            // Rubber band from the last centre to the finger; after ACTION_UP both ends coincide.
            canvas.drawLine(anchorX, anchorY, currentX, currentY, linePaint);
        }

        if (pathPoints != null && pathPoints.size() > 0) {
            for (Point eachPoint : pathPoints) {
                // Dot radius is 12% of a cell; for example, 148 * 12 / 100 = 17 px.
                canvas.drawCircle(eachPoint.x, eachPoint.y, cellSize
                        * Constants.PER_DOT / 100, dotPaint);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        // Positions are recomputed only when the bounds change.
        if (changed) {
            // Centres the grid horizontally; there is no vertical offset, so the grid sits at the
            // top.
            final int offset = (right - left - gridSize) / 2;

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                final int col = i % Constants.GRID_SIZE, row = i
                        / Constants.GRID_SIZE;

                // Each cell steps by cellSize + cellMargin; with side 600 (cell 148, margin 78),
                // column 1 spans 226–374 and column 2 spans 452–600.
                final int upperX = col * cellSize + col * cellMargin + offset;
                final int upperY = row * cellSize + row * cellMargin;
                final int bottomX = upperX + cellSize;
                final int bottomY = upperY + cellSize;
                child.layout(upperX, upperY, bottomX, bottomY);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Uses the smaller of the two spec sizes as the side of a square view.
        int sidePx = MeasureSpec.getSize(widthMeasureSpec);
        sidePx = MeasureSpec.getSize(heightMeasureSpec) < sidePx ? MeasureSpec.getSize(heightMeasureSpec) : sidePx;
        
        setMeasuredDimension(sidePx, sidePx);
        // The margin is 13% of the side and the three cells share the rest; for example, side 600
        // gives margin 78, cell (600 - 156) / 3 = 148 and grid 600. Integer division can leave
        // gridSize below the side: side 601 still gives 600.
        cellMargin = sidePx * 26 / 200;
        cellSize = (sidePx - cellMargin * 2) / Constants.GRID_SIZE;
        gridSize = cellMargin * 2 + cellSize * Constants.GRID_SIZE;
        // Integer maths, for example 148 * 14 / 500 = 4 px.
        linePaint.setStrokeWidth(cellSize * Constants.PERMIT_PER / 500);

        // Forces every point view to exactly cellSize by cellSize.
        measureChildren(MeasureSpec.makeMeasureSpec(cellSize,
                MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cellSize,
                MeasureSpec.EXACTLY));
    }

    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // When disabled, no event is consumed, so it passes back to the caller.
        if (isEnabled()) {
            // Returning true for ACTION_DOWN is what keeps the following move and up events coming
            // to this view.
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                result = true;
                handleActionDown(event);
                break;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture completes the pattern just like lifting the finger.
            case MotionEvent.ACTION_CANCEL:
                result = true;
                handleActionUp();
                break;
            case MotionEvent.ACTION_MOVE:
                result = true;
                handleActionMove(event);
                break;
            default:
                break;
            }
        }
        return result;
    }

    /**
     * 按压/滑动事件.<br>
     * 
     * @param event
     *            触摸事件
     */
    private void handleActionMove(MotionEvent event) {
        currentX = (int) event.getX();
        currentY = (int) event.getY();
        // 根据触摸的坐标点 映射成索引值
        int index = -1;
        int touchX = currentX;
        int touchY = currentY;

        // Touches outside the 0..gridSize square map to -1, which looks up id 0, an id none of the
        // point views uses, so nothing is selected.
        if ((touchX < 0) || (touchX > gridSize) || (touchY < 0)
                || (touchY > gridSize)) {
            index = -1;
        }
        else {
            // Scales each coordinate to 0..3 and truncates; with gridSize 600, touch (300, 500)
            // gives column 1, row 2, index 7.
            index = (int) ((float) touchX / gridSize * Constants.GRID_SIZE)
                    + (int) ((float) touchY / gridSize * Constants.GRID_SIZE)
                    * Constants.GRID_SIZE;
        }

        View v = findViewById(index + 1);

        if ((v != null) && (v instanceof RefreshHost)) {
            // 根据 坐标点 和 view 判断是否进行增加点
            boolean isLayoutAddable = false;
            int rawX = touchX;
            int rawY = touchY;
            RefreshHost selectedHost = (RefreshHost) v;
            if (selectedHost != null) {
                // 获取中心点坐标
                View content = v;
                int centerX = content.getLeft() + content.getWidth() / 2;
                int centerY = content.getTop() + content.getHeight() / 2;

                // 求取当前坐标与中心坐标的距离
                int offsetX = centerX - rawX;
                int offsetY = centerY - rawY;
                // The hit circle is inscribed in the cell, with radius half the shorter side. For
                // a 148 px cell the radius is 74, so a touch 60 px right and 50 px below the
                // centre (3600 + 2500 = 6100 ≥ 5476) is rejected.
                int radius = content.getWidth() > content.getHeight() ? content
                        .getHeight() : content.getWidth();
                radius /= 2;

                // 求取是否在view 中 （点和view 中心距离乘积 和 半径的乘积 进行比较）
                isLayoutAddable = offsetX * offsetX + offsetY * offsetY < radius
                        * radius;
            }
            // Order matters: addBridgePoints adds the skipped cells before selectView appends the
            // target, so the pattern follows the line drawn.
            if (isLayoutAddable
                    && !pattern.contains(index)
                    && addBridgePoints(index, pattern)) {
                selectView(selectedHost);
            }
        }
        // Redraws on every move so the rubber band follows the finger.
        invalidate();
    }

    private void handleActionUp() {
        // Hands over the live list first, so a listener that calls showError here has already
        // marked the views before the error check below.
        if (!pattern.isEmpty() && listener != null) {
            listener.onPatternComplete(pattern);
        }

        // Collapses the rubber band onto the last point.
        currentX = anchorX;
        currentY = anchorY;

        if (listener != null) {
            boolean isPatternError = false;
            // Reads the state of the first selected child; 1024 is the state showError sets.
            if ((pattern != null) && (pattern.size() != 0)) {
                View child = getChildAt(pattern.get(0));
                isPatternError = (child instanceof RefreshHost)
                        && ((RefreshHost) child).getHeaderHeight() == 1024;
            }
            Logger.d("handleActionUP()", "isPatternError() " + isPatternError);
            if (isPatternError) {
                this.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // 延时任务不做任何处理
                    }
                }, Constants.RESET_DELAY);
            }
        }
        invalidate();
    }

    private void handleActionDown(MotionEvent event) {
        pattern.clear();
        // resetState does not touch pattern, which is why pattern is cleared first.
        resetState();
        currentX = (int) event.getX();
        currentY = (int) event.getY();
        // The anchor starts at the touch point, but nothing is drawn from it until a cell is
        // added, because dispatchDraw needs a non-empty pattern.
        anchorX = currentX;
        anchorY = currentY;
        if (listener != null) {
            listener.onPatternStart();
        }
    }

    /**
     * Returns views and paints to the idle look: the path is dropped so the next point starts a
     * new one, children go to 256, the theme to 256, and the stroke width is recomputed from the
     * current cellSize.
     */
    private void resetState() {
        path = null;
        pathPoints.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RefreshHost) {
                ((RefreshHost) child).setHeaderHeight(256);
            }
        }
        setTheme(256);
        linePaint.setStrokeWidth(cellSize * Constants.PERMIT_PER / 500);
    }

    /**
     * Selects a cell from code, even while disabled, with the same duplicate check and bridging as
     * a drag. An index outside 0..8 finds no point view and only invalidates.
     */
    public final void selectPoint(int pointIndex) {
        View selectedView = findViewById(pointIndex + 1);
        if (selectedView != null && selectedView instanceof RefreshHost) {
            if (!pattern.contains(pointIndex)) {
                if (addBridgePoints(pointIndex, pattern)) {
                    // Puts the finger position on the new centre so the rubber band has zero
                    // length.
                    currentX = selectedView.getLeft()
                            + selectedView.getWidth() / 2;
                    currentY = selectedView.getTop()
                            + selectedView.getHeight() / 2;
                    selectView((RefreshHost) selectedView);
                }
            }
        }
        invalidate();
    }

    public final void setListener(PatternListener listener) {
        this.listener = listener;
    }

    /**
     * Public reset, the same as a touch-down without the onPatternStart callback.
     */
    public final void clearPattern() {
        pattern.clear();
        resetState();
        invalidate();
    }

    /**
     * Switches the line and dot paints and every selected point view to the 1024 error look, which
     * lasts until the next touch-down or clearPattern.
     */
    public final void showError() {
        setTheme(1024);
        for (int i = 0; i < pattern.size(); i++) {
            // getChildAt with a grid index works because initPoints added the children in index
            // order.
            View child = getChildAt(pattern.get(i));
            if (child instanceof RefreshHost) {
                ((RefreshHost) child).setHeaderHeight(1024);
            }
        }
        invalidate();
    }
}
