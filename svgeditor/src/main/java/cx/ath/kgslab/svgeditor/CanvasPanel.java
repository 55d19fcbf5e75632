/*
 * Keeps an ordered list of items and turns mouse input into either creating an item of the chosen
 * class or picking and moving an existing one. A press picks the target and stores it in current,
 * along with the pointer offset in dx and dy. Each later drag reshapes or moves that same item and
 * repaints. Items are painted in list order, and the press search walks the list backwards, so the
 * topmost item is the one picked.
 */
package cx.ath.kgslab.svgeditor;

import cx.ath.kgslab.svgeditor.items.Item;
import cx.ath.kgslab.svgeditor.items.Text;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * 描画領域。選択中のツールで図形を作成し、選択ツールでは図形を移動する。
 */
public class CanvasPanel extends JPanel {

	private BufferedImage testArea = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
	private List strokes = new ArrayList();
	/**
	 * Line width, or font size for text, handed to new items through SamplePanel.apply; it is not
	 * the component size.
	 */
	private int size = 1;
	private Color color = Color.BLACK;
	private Color fillColor = null;
	private Class clazz = null;
	private boolean selecting = false;
	/** 作成中または選択中の図形 */
	private Item current = null;
	/**
	 * Offset from the pointer to the picked item's position, kept so the item does not jump to the
	 * pointer when the drag starts.
	 */
	private int dx = 0;
	private int dy = 0;

	public CanvasPanel() {
		setBackground(Color.WHITE);
		setPreferredSize(new Dimension(640, 480));
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				press(e.getX(), e.getY());
			}
			public void mouseDragged(MouseEvent e) {
				drag(e.getX(), e.getY());
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	private void press(int x, int y) {
		current = null;
		if (selecting) {
			for (int idx = strokes.size() - 1; idx >= 0; idx--) {
				Item item = (Item) strokes.get(idx);
				Shape shape = item.getShape();
				// The 4x4 box around the point also catches thin outlines that have no inside,
				// when the press lands within about 2 pixels of them.
				if (shape.contains(x, y) || shape.intersects(x - 2, y - 2, 4, 4)) {
					current = item;
					dx = item.getX() - x;
					dy = item.getY() - y;
					break;
				}
			}
		} else if (clazz != null) {
			try {
				Item item = (Item) clazz.newInstance();
				item.setX(x);
				item.setY(y);
				item.setCanvas(this);
				SamplePanel.apply(item, size, color, fillColor);
				if (item instanceof Text) {
					String text = JOptionPane.showInputDialog(this, "テキスト");
					// A cancelled or empty prompt returns before the item is added and before
					// repaint, so no text item is created.
					if (text == null || text.length() <= 0) {
						return;
					}
					((Text) item).setText(text);
				}
				strokes.add(item);
				current = item;
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		repaint();
	}

	private void drag(int x, int y) {
		if (current == null) {
			return;
		}
		if (selecting) {
			current.move(x + dx, y + dy);
		} else {
			// In create mode current is the item made by the press, and form reshapes it from the
			// pointer position.
			current.form(x, y);
		}
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (int idx = 0; idx < strokes.size(); idx++) {
			((Item) strokes.get(idx)).paint(g2);
		}
		// Selection marks are drawn last so they stay above every item.
		if (selecting && current != null) {
			current.selectingPaint(g2);
		}
	}

	/**
	 * 図形の一覧が差し替えられた後、一覧にない選択を外す。
	 */
	public void update() {
		if (current != null && !strokes.contains(current)) {
			current = null;
		}
	}

	public BufferedImage getTestArea() {
		return testArea;
	}

	public List getStrokes() {
		return strokes;
	}

	public void setStrokes(List strokes) {
		this.strokes = strokes;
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

	public void setSelecting(boolean selecting) {
		this.selecting = selecting;
		// Clearing current stops the item just created from showing selection marks once select
		// mode is switched on.
		current = null;
	}
}
