/*
 * Adds an optional fill colour to stroked shapes. paint fills the outline before drawing the
 * stroke over it, and the SVG helpers turn a null fill or stroke colour into "none" or "black".
 */
package cx.ath.kgslab.svgeditor.items;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * 閉じた領域をもつ図形のクラス。
 */
public abstract class ClosedItem extends StrokeItem {
    protected Color fill  = null;

    public Color getFill() {
        return fill;
    }

    public void setFill(final Color color) {
        fill  = color;
    }

    protected String getFillString() {
        if (fill != null) {
            return colorToString(fill);
        } else {
            return "none";
        }
    }

    protected String getColorString() {
        if (color != null) {
            return colorToString(color);
        } else if (fill != null) {
            // A fill without a stroke colour writes stroke 'none', so only the fill shows; with
            // neither set, the shape falls back to a black stroke.
            return "none";
        } else {
            return "black";
        }
    }

    /**
     * orverride.
     */
    public void paint(Graphics2D g) {
        if (fill != null) {
            g.setPaint(fill);
            g.fill(getShape());
        }

        super.paint(g);
    }
}
