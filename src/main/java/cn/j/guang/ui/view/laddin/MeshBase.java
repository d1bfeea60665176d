/*
 * Holds a grid of (cols+1)*(rows+1) vertices as x,y pairs in the layout Canvas.drawBitmapMesh
 * expects, plus an anchor point for subclasses. The anchor is -1,-1 until setAnchor is called.
 */
package cn.j.guang.ui.view.laddin;

public abstract class MeshBase {
    protected int cols, rows;
    protected final float[] vertices;
    protected int anchorX, anchorY;

    public MeshBase(int cols, int rows) {
        anchorX = anchorY = -1;
        this.cols = cols;
        this.rows = rows;
        vertices = new float[(this.cols + 1) * (this.rows + 1) * 2];
    }

    public float[] getVertices() {
        return vertices;
    }

    public int getCols() {
        return cols;
    }

    public int getRows() {
        return rows;
    }

    public void setAnchor(int x, int y) {
        anchorX = x;
        anchorY = y;
    }
}
