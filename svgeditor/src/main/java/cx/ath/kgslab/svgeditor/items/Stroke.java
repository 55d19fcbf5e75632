/*
 * Models a freehand polyline: (x, y) is the first vertex, and every later vertex is a Point stored
 * relative to it. Each drag event calls form, which appends the pointer position through addPath,
 * so the order of calls is the order of the line. getShape rebuilds a GeneralPath from the
 * vertices, and getSvgElement writes the same points as an unfilled SVG polyline.
 */
package cx.ath.kgslab.svgeditor.items;

import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Stroke extends StrokeItem {
    /** SVG 用のエレメント名 */
    public static final String ELEMENT_NAME = "polyline";
    /** xy 座標の座標列 */
    private GeneralPath shape = null;
    /** 線の頂点の座標 */
    private List path = new ArrayList();

    /**
     * ペンのアウトラインを返す。
     */
    public Shape getShape() {
        // The path is built on first use as well as after changes; with no added points it holds
        // no segments.
        if (shape == null || changed) {
            shape = new GeneralPath();
            int sx = x;
            int sy = y;

            Iterator ite = path.iterator();
            while (ite.hasNext()) {
                Point p = (Point)ite.next();
                int ex = p.x + x;
                int ey = p.y + y;

                // Passing true joins each segment to the previous one, giving one continuous path
                // rather than separate pieces.
                shape.append(new Line2D.Double(sx, sy, ex, ey), true);

                sx = ex;
                sy = ey;
            }
        }

        return shape;
    }

    public String getSvgElement() {
        StringBuffer buf = new StringBuffer();
        buf.append("<").append(ELEMENT_NAME);
        buf.append(" points='");
        buf.append(x).append(',').append(y).append(' ');

        Iterator ite = path.iterator();
        while (ite.hasNext()) {
            Point p = (Point)ite.next();
            buf.append(p.x + x).append(',').append(p.y + y).append(' ');
        }

        buf.append("'"); 
        buf.append(" fill='none'");
        buf.append(" stroke='").append(getColorString()).append("'");
        buf.append(" stroke-width='").append(lineWidth).append("'/>");

        return buf.toString();
    }

    /**
     * パス配列にＸＹ座標を追加する。
     */
    public void addPath(int x, int y) {
        // The offset uses the current anchor, so setX and setY must be called before any points
        // are added. Anchor (10, 10) and pointer (15, 12) store (5, 2).
        Point point = new Point(x - this.x, y - this.y);
        path.add(point);
        changed = true;
    }

    /**
     * カーソルをクリックしたまま移動したときの処理。
     */
    public void form(int x, int y) {
        addPath(x, y);
    }

    public void initSample(int width, int height) {
        int x = width / 2;
        int y = height / 2;
        int m = x / 3 * 2;
        int n = y / 3 * 2;

        setX(x - m);
        setY(y);

        // Width 300 and height 200 give x 150, m 100, n 66 and a step t of 16. The 12 points run
        // from x 50 to x 226 along a sine wave around y 100, starting at the anchor (50, 100).
        int t = m / 6;
        for (int i = 0; i < 12; i++) {
            addPath(x - m + t * i,
                    y - (int)(Math.sin(i / 2.0) * n));
        }
    }
}
