/*
 * Base of all drawable items. It holds the anchor point (x, y), the stroke colour, the owning
 * canvas and a changed flag that marks the cached shape as out of date. Setters that affect
 * geometry or colour set changed, and each subclass's getShape rebuilds its cached Shape and
 * clears the flag, so any new geometric setter must also set changed. The colour helpers turn a
 * Color into the #rrggbb form used in SVG output.
 */
package cx.ath.kgslab.svgeditor.items;

import cx.ath.kgslab.svgeditor.CanvasPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;

public abstract class Item {
    /** x 座標 */
    protected int x     = 0;
    /** y 座標 */
    protected int y     = 0;
    /** 色 */
    protected Color color = Color.BLACK;
    /** キャンバス */
    protected CanvasPanel canvas  = null;
    /** シェイプキャッシュに変更フラグ */
    protected boolean changed = true;

    /**
     * コンストラクタ
     */
    public Item() {
    }

    public Color getColor() {
        return color;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setColor(final Color color) {
        this.color = color;
        changed = true;
    }

    public void setX(int value) {
        x = value;
        changed = true;
    }

    public void setY(int value) {
        y = value;
        changed = true;
    }

    protected String getColorString() {
        if (color != null) {
            return colorToString(color);
        } else {
            return "black";
        }
    }

    /**
     * color を CSS 形式のカラーコードにして返す。
     */
    protected String colorToString(final Color color) {
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();

        // Alpha is dropped and each channel becomes two lowercase hex digits: Color(255, 8, 0)
        // gives "#ff0800".
        return new StringBuffer("#").append(toHexString(r)).
            append(toHexString(g)).append(toHexString(b)).toString();
    }

    protected String toHexString(int v) {
        // Values below 16 get a leading zero, so 8 becomes "08" rather than "8", which keeps every
        // code six digits long.
        return new StringBuffer(v < 16 ? "0" : "").append(Integer.toHexString(v)).toString();
    }

    /**
     * Item のアウトラインを返す。
     */
    public abstract Shape getShape();

    /**
     * Item を g を使って描画する。
     */
    public abstract void paint(Graphics2D g);

    /**
     * Item を g を使って選択状態で描画する。
     */
    public abstract void selectingPaint(Graphics2D g);

    /**
     * Item を SVG のエレメントにして返す。
     */
    public abstract String getSvgElement();

    public abstract void form(int x, int y);

    /**
     * Only the anchor moves. Line, Rect and Stroke keep their other points relative to it, so the
     * whole item is translated unchanged.
     */
    public void move(int x, int y) {
        setX(x);
        setY(y);
    }

    public CanvasPanel getCanvas() {
        return canvas;
    }

    public void setCanvas(final CanvasPanel panel) {
        canvas    = panel;
    }

    public abstract void initSample(int width, int height);
}
