/*
 * Models a circle by its centre (x, y) and an integer radius r. getShape rebuilds the cached
 * Ellipse2D only while the inherited changed flag is set. form turns the pointer position during a
 * drag into a radius, and getSvgElement writes the same centre and radius as an SVG circle
 * element.
 */
package cx.ath.kgslab.svgeditor.items;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;

public class Circle extends ClosedItem {
    /** SVG 用のエレメント名 */
    public static final String ELEMENT_NAME = "circle";
    /** 半径 */
    protected int r = 0;
    /** Shape オブジェクト */
    protected Ellipse2D shape = new Ellipse2D.Double(0, 0, 0, 0);

    public Shape getShape() {
        if (changed) {
            // The frame is the square around the centre: centre (50, 40) with r 10 gives the frame
            // (40, 30, 20, 20).
            shape.setFrame(x - r, y - r, r * 2, r * 2);
            changed = false;
        }

        return shape;
    }

    public String getSvgElement() {
        StringBuffer buf = new StringBuffer();
        buf.append("<").append(ELEMENT_NAME);
        buf.append(" cx='").append(x).append("'");
        buf.append(" cy='").append(y).append("'");
        buf.append(" r='").append(r).append("'");
        buf.append(" fill='").append(getFillString()).append("'");
        buf.append(" stroke='").append(getColorString()).append("'");
        buf.append(" stroke-width='").append(lineWidth).append("'/>");

        return buf.toString();
    }

    public int getR() {
        return r;
    }

    public void setR(int value) {
        r = value;
        changed = true;
    }

    public void form(int x, int y) {
        int r    = 0;	    // 半径
        int rx   = Math.abs(x - getX());
        int ry   = Math.abs(y - getY());

        // Example: centre (10, 10) and pointer (13, 14) give rx 3 and ry 4, so the last branch
        // yields a radius of 5.
        if (x == getX()) {
            // クリックした位置と中心点のｘ座標が同じ場合は ｙ 方向の距離を半径とする。
            r = ry;
        } else if (y == getY()) {
            // クリックした位置と中心点のｙ座標が同じ場合は ｘ 方向の距離を半径とする。
            r = rx;
        } else {
            // それ以外の場合は三平方の定理で半径を求める
            r = (int)Math.round(Math.sqrt((rx * rx) + (ry * ry)));
        }

        setR(r);
    }

    public void initSample(final int width, final int height) {
        int x = width / 2;
        int y = height / 2;
        // Integer division runs before doubling. A height of 200 gives y 100 and n 33 * 2 = 66, so
        // the sample circle spans about two thirds of the height.
        int n = y / 3 * 2;

        setX(x);
        setY(y);
        setR(n);
    }
}
