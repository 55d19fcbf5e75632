/*
 * Models an axis-aligned rectangle anchored at the drag start (x, y) with a signed width and
 * height, so dragging up or left gives negative sizes. getShape and getSvgElement both normalise
 * these to a top-left corner and positive sizes. The Rectangle2D is cached until the changed flag
 * is set again.
 */
package cx.ath.kgslab.svgeditor.items;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public class Rect extends ClosedItem {
    /** SVG 用のエレメント名 */
    public static final String ELEMENT_NAME = "rect";
    /** 幅 */
    protected int width = 0;
    /** 高さ */
    protected int height = 0;
    /** 画像を描画するための Shape */
    protected Rectangle2D shape = new Rectangle2D.Double(0, 0, 0, 0);

    public Shape getShape() {
        if (changed) {
            // A negative size moves the corner to the other side of the anchor: x 100 with width
            // -30 gives a rectangle starting at 70 that is 30 wide.
            int x = width < 0 ? this.x + width : this.x;
            int y = height < 0 ? this.y + height : this.y;

            shape.setRect(x, y, Math.abs(width), Math.abs(height));
            changed = false;
        }

        return shape;
    }

    public String getSvgElement() {
        // This repeats the normalisation from getShape so that the SVG rect never receives a
        // negative width or height.
        int x = width < 0 ? this.x + width : this.x;
        int y = height < 0 ? this.y + height : this.y;

        StringBuffer buf = new StringBuffer();
        buf.append("<").append(ELEMENT_NAME);
        buf.append(" x='").append(x).append("'");
        buf.append(" y='").append(y).append("'");
        buf.append(" width='").append(Math.abs(width)).append("'");
        buf.append(" height='").append(Math.abs(height)).append("'");
        buf.append(" fill='").append(getFillString()).append("'");
        buf.append(" stroke='").append(getColorString()).append("'");
        buf.append(" stroke-width='").append(lineWidth).append("'/>");

        return buf.toString();
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int value) {
        height = value;
        changed = true;
    }

    public void setWidth(int value) {
        width = value;
        changed = true;
    }

    /**
     * カーソルをクリックしたまま移動したときの処理。
     */
    public void form(int x, int y) {
        // Sizes keep their sign here; normalisation happens only when the shape or the SVG is
        // produced, so a drag can cross back over the anchor.
        int w = x - getX();
        int h = y - getY();

        setWidth(w);
        setHeight(h);
    }

    public void initSample(final int width, final int height) {
        int x = width / 2;
        int y = height / 2;
        // A height of 200 gives n 66, so the sample is a 132 by 132 square centred on (width / 2,
        // 100).
        int n = y / 3 * 2;

        setX(x - n);
        setY(y - n);
        setWidth(n * 2);
        setHeight(n * 2);
    }
}
