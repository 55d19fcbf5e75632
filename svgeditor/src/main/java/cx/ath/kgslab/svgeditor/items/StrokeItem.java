/*
 * Adds a line width to items and draws the outline from getShape. paint uses the item colour, and
 * selectingPaint uses a gray dashed line.
 */
package cx.ath.kgslab.svgeditor.items;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Date;

/**
 * 線のある図形のクラス
 */
public abstract class StrokeItem extends Item {
    /** ペン先の太さ */
    protected int lineWidth = 1;

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(int value) {
        lineWidth = value;
    }

    /**
     * Item を g を使って描画する。
     */
    public void paint(Graphics2D g) {
        g.setColor(color);
        g.setStroke(new BasicStroke(lineWidth));
        g.draw(getShape());
    }

    /**
     * Item を g を使って選択状態で描画する。
     */
    public void selectingPaint(Graphics2D g) {
        g.setColor(Color.gray);
        // Dashes are 6 on and 9 off. The phase flips between 0 and 1 every 500 ms, so repeated
        // repaints shift the dashes and the selection outline appears to move.
        g.setStroke(new BasicStroke(
                    lineWidth, 
                    BasicStroke.CAP_SQUARE, 
                    BasicStroke.JOIN_MITER, 
                    1f,
                    new float[] {6, 9}, 
                    (new Date().getTime() / 500) % 2));
        g.draw(getShape());
    }
}
