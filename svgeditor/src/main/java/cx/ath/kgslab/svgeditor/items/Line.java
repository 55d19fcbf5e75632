/*
 * Models a straight segment whose start is the inherited (x, y) and whose end is stored as an
 * offset (x2, y2) from that start. getShape and getSvgElement both add the start back to get the
 * absolute end. form sets the offset from a drag position, so move translates the line without
 * changing its length or direction.
 */
package cx.ath.kgslab.svgeditor.items;

import java.awt.Shape;
import java.awt.geom.Line2D;

public class Line extends StrokeItem {
    /** SVG 用のエレメント名 */
    public static final String ELEMENT_NAME = "line";
    /** 終点(始点からの相対座標) */
    protected int x2    = 0;
    protected int y2    = 0;
    /** Shape オブジェクト */
    protected Line2D shape = new Line2D.Double(0, 0, 0, 0);

    public Shape getShape() {
        if (changed) {
            shape.setLine(x, y, x2 + x, y2 + y);
            changed = false;
        }

        return shape;
    }

    public String getSvgElement() {
        StringBuffer buf = new StringBuffer();
        buf.append("<").append(ELEMENT_NAME);
        buf.append(" x1='").append(x).append("'");
        buf.append(" y1='").append(y).append("'");
        buf.append(" x2='").append(x2 + x).append("'");
        buf.append(" y2='").append(y2 + y).append("'");
        buf.append(" stroke='").append(getColorString()).append("'");
        buf.append(" stroke-width='").append(lineWidth).append("'/>");

        return buf.toString();
    }

    public int getX2() {
        return x2;
    }

    public int getY2() {
        return y2;
    }

    public void setX2(int value) {
        x2 = value;
        changed = true;
    }

    public void setY2(int value) {
        y2 = value;
        changed = true;
    }

    public void form(int x, int y) {
        // Start (100, 100) and pointer (130, 60) store the offset (30, -40).
        setX2(x - this.x);
        setY2(y - this.y);
    }

    public void initSample(final int width, final int height) {
        int x = width / 2;
        int y = height / 2;
        // Width 300 and height 200 give centre (150, 100) and n 66, so the line runs from (84, 34)
        // to (216, 166), a diagonal through the centre.
        int n = y / 3 * 2;

        setX(x - n);
        setY(y - n);
        setX2(n * 2);
        setY2(n * 2);
    }
}
