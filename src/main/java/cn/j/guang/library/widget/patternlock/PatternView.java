/*
 * Turns single-finger touches into an ordered list of grid cells. onTouchEvent maps each touch
 * point to a cell through hitCell, addCell fills in a dot jumped over in a straight line, and
 * appendCell records the cell in both the list and the selected grid before telling the listener.
 * The list and the grid change together, so a cell is never taken twice within one pattern. onDraw
 * reads the same state to draw the path, the finger's trailing line and the dots, coloured by the
 * display mode.
 */
package cn.j.guang.library.widget.patternlock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * A 3 x 3 grid of dots on which the user draws a pattern with one finger. The listener hears
 * when drawing starts, each dot added, the finished pattern and a clear.
 */
public class PatternView extends View {

    public static final int SIZE = 3;

    /** A dot of the grid. */
    public static class Cell {
        private final int row;
        private final int column;

        public Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public boolean equals(Object o) {
            // Two cells are equal when row and column match, so cells built separately compare
            // equal in lists.
            return o instanceof Cell && ((Cell) o).row == row && ((Cell) o).column == column;
        }

        @Override
        public int hashCode() {
            // The cell's index from 0 to 8, read row by row: (1,2) gives 5, and every cell of the
            // grid gets a different value.
            return row * SIZE + column;
        }

        @Override
        public String toString() {
            return "(" + row + "," + column + ")";
        }
    }

    /** How the drawn pattern is shown: as being drawn/right, or as wrong. */
    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * The cells in the order drawn; selected mirrors them as a lookup grid indexed [row][column].
     */
    private final List<Cell> pattern = new ArrayList<>();
    private final boolean[][] selected = new boolean[SIZE][SIZE];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean stealthMode;
    /**
     * True between a touch down and its up or cancel; only then do moves add cells and does the
     * path follow the finger.
     */
    private boolean drawing;
    /**
     * The last touch point, kept for onDraw's trailing line.
     */
    private float fingerX;
    private float fingerY;

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        // The path stroke is 4 dp, converted to pixels through the display density.
        pathPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    /** In stealth mode the drawn path stays hidden, except when shown as wrong. */
    public void setInStealthMode(boolean stealth) {
        stealthMode = stealth;
        invalidate();
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public void clearPattern() {
        // Resets the list, grid, mode and drawing state together but does not notify the listener;
        // onTouchEvent sends onPatternCleared itself.
        pattern.clear();
        for (boolean[] row : selected) {
            java.util.Arrays.fill(row, false);
        }
        displayMode = DisplayMode.Correct;
        drawing = false;
        invalidate();
    }

    /** SHA-1 (hex) of the pattern's cell indexes, for storing a pattern without the pattern. */
    public static String patternToSha1String(List<Cell> cells) {
        // Each cell becomes one byte holding its index row * 3 + column, so the pattern
        // (0,0),(1,1),(2,2) becomes the bytes 0, 4, 8.
        byte[] bytes = new byte[cells.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (cells.get(i).getRow() * SIZE + cells.get(i).getColumn());
        }
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                // Each digest byte is written as two lowercase hex digits, which gives a
                // 40-character string for the 20-byte SHA-1 result.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Reached only if the runtime offers no SHA-1 digest; that failure is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The view takes the full offered width. Its height is the width when unconstrained,
        // otherwise the smaller of the width and the offer, and an exact height is used as given.
        // Example: a width of 900 with at most 600 high gives 900 x 600.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? width : Math.min(width, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(width, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : height);
    }

    private float cellWidth() {
        return getWidth() / (float) SIZE;
    }

    private float cellHeight() {
        return getHeight() / (float) SIZE;
    }

    private float centerX(int column) {
        return (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return (row + 0.5f) * cellHeight();
    }

    /** The cell whose dot area (the inner 70% of its square) holds the point, or null. */
    private Cell hitCell(float x, float y) {
        // Integer division finds the cell's square: on a 300 px wide view, a touch at x = 250
        // lands in column 2.
        int column = (int) (x / cellWidth());
        int row = (int) (y / cellHeight());
        if (row < 0 || row >= SIZE || column < 0 || column >= SIZE) {
            return null;
        }
        // The hit circle's radius is 35% of the cell's shorter side, so touches near a cell's
        // corners or edges miss and leave room to pass between dots.
        float radius = Math.min(cellWidth(), cellHeight()) * 0.35f;
        float dx = x - centerX(column);
        float dy = y - centerY(row);
        return dx * dx + dy * dy <= radius * radius ? new Cell(row, column) : null;
    }

    private void addCell(Cell cell) {
        if (!pattern.isEmpty()) {
            // A straight move over a dot between two others takes that dot too.
            Cell last = pattern.get(pattern.size() - 1);
            int dRow = cell.row - last.row;
            int dColumn = cell.column - last.column;
            // Only jumps with no step of exactly one in either direction have a cell halfway.
            // (0,0) to (0,2) takes (0,1) and (0,0) to (2,2) takes (1,1), but (0,0) to (2,1) takes
            // nothing.
            if (Math.abs(dRow) != 1 && Math.abs(dColumn) != 1) {
                int midRow = last.row + dRow / 2;
                int midColumn = last.column + dColumn / 2;
                // A middle dot that is already in the pattern is not taken again.
                if (!selected[midRow][midColumn]) {
                    appendCell(new Cell(midRow, midColumn));
                }
            }
        }
        // The middle dot, if any, is appended before the target so the list keeps the drawn order.
        appendCell(cell);
    }

    private void appendCell(Cell cell) {
        selected[cell.row][cell.column] = true;
        pattern.add(cell);
        if (listener != null) {
            // The listener gets a copy, so it may keep or change the list without touching the
            // view's own.
            listener.onPatternCellAdded(new ArrayList<>(pattern));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view ignores touches and lets them pass on.
        if (!isEnabled()) {
            return false;
        }
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch starts from nothing. The old pattern is cleared, the listener
                // hears cleared then start, and the first touch point may already take a cell.
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                drawing = true;
                if (listener != null) {
                    listener.onPatternStart();
                }
                addIfHit();
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    // Points batched since the last move event are replayed in order, so a fast
                    // swipe that crossed a dot between two events still takes it.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        fingerX = event.getHistoricalX(i);
                        fingerY = event.getHistoricalY(i);
                        addIfHit();
                    }
                    fingerX = event.getX();
                    fingerY = event.getY();
                    addIfHit();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    drawing = false;
                    // A touch that hit no cell reports nothing. A finished pattern stays on screen
                    // until the next touch or clearPattern.
                    if (!pattern.isEmpty() && listener != null) {
                        listener.onPatternDetected(new ArrayList<>(pattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (drawing) {
                    // A cancelled touch discards the half-drawn pattern.
                    clearPattern();
                    if (listener != null) {
                        listener.onPatternCleared();
                    }
                }
                break;
            default:
                // Other actions, such as a second finger, are not consumed and cause no redraw.
                return false;
        }
        invalidate();
        return true;
    }

    private void addIfHit() {
        Cell cell = hitCell(fingerX, fingerY);
        // Cells already taken are skipped, so passing over a dot twice keeps it once.
        if (cell != null && !selected[cell.row][cell.column]) {
            addCell(cell);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is shown unless stealth mode is on, and the Wrong mode overrides stealth. Red
        // is used for Wrong, and blue for both Correct and Animate.
        boolean showPath = !stealthMode || displayMode == DisplayMode.Wrong;
        int color = displayMode == DisplayMode.Wrong ? 0xFFE53935 : 0xFF1E88E5;
        pathPaint.setColor(color);
        if (showPath && !pattern.isEmpty()) {
            Cell first = pattern.get(0);
            android.graphics.Path path = new android.graphics.Path();
            path.moveTo(centerX(first.column), centerY(first.row));
            for (int i = 1; i < pattern.size(); i++) {
                path.lineTo(centerX(pattern.get(i).column), centerY(pattern.get(i).row));
            }
            // While the finger is down, the path trails on to its current point.
            if (drawing) {
                path.lineTo(fingerX, fingerY);
            }
            canvas.drawPath(path, pathPaint);
        }
        // Dots have a radius of 10% of the shorter cell side, and selected ones 15%. When the path
        // is hidden, selected dots look like the rest.
        float dot = Math.min(cellWidth(), cellHeight()) * 0.1f;
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                boolean on = showPath && selected[row][column];
                dotPaint.setColor(on ? color : 0xFF9E9E9E);
                canvas.drawCircle(centerX(column), centerY(row), on ? dot * 1.5f : dot, dotPaint);
            }
        }
    }
}
