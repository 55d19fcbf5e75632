/*
 * Shows one item of the chosen tool class, sized to the panel and styled with the current size,
 * colour and fill. The setters only store values. initItem rebuilds the item from the class, and
 * update copies the stored style onto it; neither one repaints. The static apply is also what
 * gives new canvas items their style.
 */
package cx.ath.kgslab.svgeditor;

import cx.ath.kgslab.svgeditor.items.ClosedItem;
import cx.ath.kgslab.svgeditor.items.Item;
import cx.ath.kgslab.svgeditor.items.StrokeItem;
import cx.ath.kgslab.svgeditor.items.Text;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JPanel;

/**
 * ツールバーに表示する、選択中のツールの見本。
 */
public class SamplePanel extends JPanel {

	private int size = 1;
	private Color color = Color.BLACK;
	private Color fillColor = null;
	private Class clazz = null;
	private Item item = null;

	public SamplePanel() {
		setBackground(Color.WHITE);
	}

	/**
	 * 選択中のクラスで見本の図形を作り直す。
	 */
	public void initItem() throws InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {
		item = null;
		if (clazz != null) {
			item = (Item) clazz.getConstructor(new Class[0]).newInstance(new Object[0]);
			// Uses the current panel size, so the sample is 0 by 0 if this runs before the panel
			// is laid out.
			item.initSample(getWidth(), getHeight());
		}
	}

	/**
	 * 線の太さ・色・塗り潰し色を見本の図形に反映する。
	 */
	public void update() {
		if (item != null) {
			apply(item, size, color, fillColor);
		}
	}

	/**
	 * 線の太さ (Text では文字サイズ)・色・塗り潰し色を図形に設定する。
	 */
	static void apply(Item item, int size, Color color, Color fillColor) {
		item.setColor(color);
		// An item can pass more than one of these checks, and a null fill colour is passed on
		// unchanged.
		if (item instanceof ClosedItem) {
			((ClosedItem) item).setFill(fillColor);
		}
		if (item instanceof StrokeItem) {
			((StrokeItem) item).setLineWidth(size);
		}
		if (item instanceof Text) {
			((Text) item).setFontSize(size);
		}
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (item != null) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			item.paint(g2);
		}
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setFillColor(Color color) {
		this.fillColor = color;
	}

	public void setClazz(Class clazz) {
		this.clazz = clazz;
	}
}
