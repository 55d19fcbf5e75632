/*
 * Drives a whole MainPanel through its Swing buttons and canvas mouse events. The loaded SVG is
 * the only input, and the text caught by a save listener is the only output. Each test starts from
 * a fresh panel loaded with the same drawing.
 */
package cx.ath.kgslab.svgeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.StringReader;

import javax.swing.AbstractButton;

import cx.ath.kgslab.svgeditor.items.Text;

import org.junit.Before;
import org.junit.Test;
import org.xml.sax.InputSource;

public class MainPanelTest {

    /**
     * This is also the expected save output, so the loader and writer must agree on attribute
     * order, quoting, colour form, text escaping and one element per line.
     */
    static final String SVG = "<?xml version='1.0' encoding='UTF-8' ?>\n"
            + "<svg xmlns='http://www.w3.org/2000/svg' xml:space='default' width='0' height='0'>\n"
            + "<rect x='10' y='20' width='30' height='40' fill='#ff0000' stroke='none' stroke-width='2'/>\n"
            + "<line x1='5' y1='6' x2='50' y2='60' stroke='#0000ff' stroke-width='3'/>\n"
            + "<circle cx='100' cy='100' r='20' fill='none' stroke='#00ff00' stroke-width='1'/>\n"
            + "<ellipse cx='200' cy='150' rx='30' ry='10' fill='#ffff00' stroke='#000000' stroke-width='1'/>\n"
            + "<polyline points='1,2 3,4 5,6 ' fill='none' stroke='#800080' stroke-width='4'/>\n"
            + "<text x='300' y='310' font-family='sans-serif' font-size='12pt' stroke='#000080' >a&lt;b&amp;c</text>\n"
            + "</svg>";

    MainPanel panel;
    String saved;

    @Before
    public void setUp() throws Exception {
        panel = new MainPanel();
        panel.addSaveListener(new SaveListener() {
            public void save(String svg) {
                saved = svg;
            }
        });
        panel.load(new InputSource(new StringReader(SVG)));
    }

    @Test
    public void loadedDrawingIsSavedBackUnchanged() {
        press("Save");
        assertEquals(SVG, saved);
        press("Clear");
        press("Save");
        // After Clear, only the root element with its attributes and the closing tag remain.
        assertTrue(saved.endsWith("height='0'>\n</svg>"));
    }

    @Test
    public void selectAndMoveChangesThePositionInTheSavedSvg() {
        // Relies on the button labelled ← switching the canvas to selection. The press at (100,85)
        // is 15 pixels above the circle's centre, inside its radius of 20.
        press("←");
        Component canvas = find(panel, CanvasPanel.class);
        canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, 100, 85, 1, false));
        // Dragging by (30,10) moves the circle by the same amount, from centre (100,100) to
        // (130,110), because the press offset is kept.
        canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, 0, 130, 95, 1, false));
        press("Save");
        // The SVG is the failure message. Index 0 holds the XML declaration, so any match is above
        // 0.
        assertTrue(saved, saved.indexOf("<circle cx='130' cy='110' r='20'") > 0);
    }

    @Test
    public void textIsPaintedInTheJavaFontOfItsGenericFamily() {
        Text text = new Text();
        text.setFontFamily("monospace");
        Graphics2D g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics();
        text.paint(g);
        // Checks that painting leaves the Graphics set to the logical Java family that stands for
        // the generic SVG family.
        assertEquals("Monospaced", g.getFont().getFamily());
    }

    private void press(String label) {
        Component button = find(panel, AbstractButton.class, label);
        ((AbstractButton) button).doClick(0);
    }

    private Component find(Container parent, Class type) {
        return find(parent, type, null);
    }

    /**
     * Depth-first search that returns the first match in component order, or null. A non-null
     * label is compared with the button text, so it needs a button type.
     */
    private Component find(Container parent, Class type, String label) {
        Component[] children = parent.getComponents();
        for (int i = 0; i < children.length; i++) {
            Component c = children[i];
            if (type.isInstance(c) && (label == null || label.equals(((AbstractButton) c).getText()))) {
                return c;
            }
            if (c instanceof Container) {
                Component found = find((Container) c, type, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
