/*
 * Models a single line of text whose (x, y) is the start of the baseline. The font family, style
 * and size are kept alongside a Font built from them. Each font setter rebuilds the Font and sets
 * changed, and paint rebuilds it again after mapping generic family names to Java logical font
 * names, so getShape measures with the font last used for painting. getShape measures the text on
 * the canvas test area, so it needs the canvas set through setCanvas. getSvgElement writes the
 * escaped text as an SVG text element.
 */
package cx.ath.kgslab.svgeditor.items;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class Text extends Item {
    /** SVG 用のエレメント名 */
    public static final String ELEMENT_NAME = "text";
    private static final BufferedImage image =
        new BufferedImage(640, 480, BufferedImage.TYPE_BYTE_BINARY);
    /** テキスト内容 */
    private String text         = "";
    /** フォントファミリー */
    private String fontFamily   = "sans-serif";
    /** フォントスタイル */
    private int fontStyle   = Font.PLAIN;
    /** フォントサイズ */
    private int fontSize    = 10;
    /** フォント */
    private Font font       = new Font(fontFamily, fontStyle, fontSize);
    /** text を描画するための Shape */
    private Rectangle2D shape = new Rectangle2D.Double(0, 0, 0, 0);

    /**
     * テキストの外接矩形をキャンバスのテスト領域で計測して返す。
     */
    public Shape getShape() {
        if (changed) {
            // The canvas must already be set here; the test area is fetched only when the cached
            // box is out of date.
            Graphics2D g = (Graphics2D)canvas.getTestArea().getGraphics();
            FontRenderContext context = g.getFontRenderContext();
            // TextLayout throws on an empty string, so setText with non-empty text must come
            // before the first getShape call.
            TextLayout layout = new TextLayout(text, font, context);
            layout.draw(g, x, y);
            // Layout bounds are relative to the baseline origin, with negative y for the part
            // above it, so adding (x, y) gives the absolute box. At y 100, a bounds y of -9 puts
            // the top of the box at 91.
            Rectangle2D bounds = layout.getBounds();
            shape.setRect(bounds.getX() + x, bounds.getY() + y,
                    bounds.getWidth(), bounds.getHeight());
            changed = false;
        }

        return shape;
    }

    public String getSvgElement() {
        StringBuffer buf = new StringBuffer();
        buf.append("<").append(ELEMENT_NAME);
        buf.append(" x='").append(x).append("'");
        buf.append(" y='").append(y).append("'");
        buf.append(" font-family='").append(fontFamily).append("'");
        // The size is written in points, matching the point size given to the Java Font.
        buf.append(" font-size='").append(fontSize).append("pt'");
        buf.append(" stroke='").append(getColorString()).append("' >");
        buf.append(escapeXml(text)).append("</").append(ELEMENT_NAME).append('>');

        return buf.toString();
    }

    /**
     * XML の特殊文字をエスケープする。
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // & is replaced first, so the entities added afterwards are not escaped a second time:
        // "a<b&c" gives "a&lt;b&amp;c".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * テキストシェイプをキャンバスに描画する。
     */
    public void paint(Graphics2D g) {
        g.setColor(color);

        // ちょっとクリンナップ
        String fontFamily = this.fontFamily;
        // Generic CSS family names map to Java logical fonts; any other name is passed through
        // unchanged.
        if ("serif".equals(fontFamily)) {
            fontFamily = "Serif";
        } else if ("sans-serif".equals(fontFamily)) {
            fontFamily = "SansSerif";
        } else if ("monospace".equals(fontFamily)) {
            fontFamily = "Monospaced";
        }

        // 描画実行 (計測にも同じフォントを使う)
        font = new Font(fontFamily, fontStyle, fontSize);
        g.setFont(font);
        g.drawString(text, x, y);
    }

    /**
     * テキストシェイプを選択状態で描画。
     */
    public void selectingPaint(Graphics2D g) {
        g.setColor(Color.gray);
        // This uses a fixed 1-pixel dash of 5 on and 5 off with phase 0, so unlike StrokeItem the
        // selection box does not shift between repaints.
        g.setStroke(new BasicStroke(
                    1.0f, 
                    BasicStroke.CAP_SQUARE, 
                    BasicStroke.JOIN_MITER, 
                    1f,
                    new float[] {5, 5}, 
                    0f));
        g.draw(getShape());
    }

    /** テキスト */
    public String getText() {
        return text;
    }

    /** テキスト */
    public void setText(String value) {
        text        = value;
        changed     = true;
    }


    /** フォントファミリー */
    public String getFontFamily() {
        return fontFamily;
    }


    /** フォントサイズ */
    public int getFontSize() {
        return fontSize;
    }


    /** フォントスタイル */
    public int getFontStyle() {
        return fontStyle;
    }


    /** フォントファミリー */
    public void setFontFamily(String value) {
        fontFamily  = value;
        // The Font is rebuilt from all three properties so that it always matches the getters; the
        // size and style setters do the same.
        font        = new Font(fontFamily, fontStyle, fontSize);
        changed     = true;
    }


    /** フォントサイズ */
    public void setFontSize(int value) {
        fontSize    = value;
        font        = new Font(fontFamily, fontStyle, fontSize);
        changed     = true;
    }


    /** フォントスタイル */
    public void setFontStyle(int value) {
        fontStyle   = value;
        font        = new Font(fontFamily, fontStyle, fontSize);
        changed     = true;
    }


    /**
     * Dragging has no effect on text; its size comes only from the font settings.
     */
    public void form(int x, int y) {
    }

    public void initSample(final int width, final int height) {
        int x = width / 2;
        int y = height / 2;
        // Width 300 and height 200 give n 66, so "A" starts at (84, 166), below and to the left of
        // the centre.
        int n = y / 3 * 2;

        setX(x - n);
        setY(y + n);
        setText("A");
    }
}
