/*
 * Models an axis-aligned ellipse by its centre (x, y) and separate radii rx and ry. getShape
 * rebuilds the cached Ellipse2D only while the changed flag is set. form derives both radii from
 * the drag position, and getSvgElement writes them as an SVG ellipse element.
 */
package cx.ath.kgslab.svgeditor.items;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;

public class Ellipse extends ClosedItem {
    /** SVG 用のエレメント名 */
    public static final String ELEMENT_NAME = "ellipse";
    /** 半径(x方向) */
    protected int rx = 0;
    /** 半径(y方向) */
    protected int ry = 0;
    /** Shape オブジェクト */
    protected Ellipse2D shape = new Ellipse2D.Double(0, 0, 0, 0);

    public Shape getShape() {
        if (changed) {
            // The frame is the centre minus the radii, with twice the radii as its size: centre
            // (100, 100) with rx 30 and ry 20 gives (70, 80, 60, 40).
            shape.setFrame(x - rx, y - ry, rx * 2, ry * 2);
            changed = false;
        }

        return shape;
    }

    public String getSvgElement() {
        StringBuffer buf = new StringBuffer();
        buf.append("<").append(ELEMENT_NAME);
        buf.append(" cx='").append(x).append("'");
        buf.append(" cy='").append(y).append("'");
        buf.append(" rx='").append(rx).append("'");
        buf.append(" ry='").append(ry).append("'");
        buf.append(" fill='").append(getFillString()).append("'");
        buf.append(" stroke='").append(getColorString()).append("'");
        buf.append(" stroke-width='").append(lineWidth).append("'/>");

        return buf.toString();
    }

    public int getRx() {
        return rx;
    }

    public int getRy() {
        return ry;
    }

    public void setRx(int value) {
        rx = value;
        changed = true;
    }

    public void setRy(int value) {
        ry = value;
        changed = true;
    }

    public void form(int x, int y) {
        int rx   = x - getX();
        int ry   = y - getY();

        // Absolute values make the result independent of drag direction: centre (100, 100) and
        // pointer (70, 120) give rx 30 and ry 20.
        setRx(Math.abs(rx));
        setRy(Math.abs(ry));
    }

    public void initSample(final int width, final int height) {
        int x = width / 2;
        int y = height / 2;
        // Integer division runs first: width 300 and height 200 give m 100 and n 66.
        int m = x / 3 * 2;
        int n = y / 3 * 2;

        setX(x);
        setY(y);
        setRx(m);
        setRy(n);
    }
}
