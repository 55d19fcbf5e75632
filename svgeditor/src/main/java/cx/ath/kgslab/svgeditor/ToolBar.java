/*
 * Builds a vertical tool panel that drives a CanvasPanel and a small SamplePanel preview. Tool
 * toggle buttons choose an item class or selection mode, two 16-colour swatch grids set the stroke
 * and fill colours, and spinners on a CardLayout set the line width or font size. Each control's
 * listener pushes the new value to both the canvas and the preview, then calls update and repaint
 * on the preview. setCanvas must be called before any control is used, because the listeners
 * dereference canvas. Save turns the canvas items into SVG text and hands it to the registered
 * SaveListeners.
 */
package cx.ath.kgslab.svgeditor;

import cx.ath.kgslab.svgeditor.items.Circle;
import cx.ath.kgslab.svgeditor.items.Ellipse;
import cx.ath.kgslab.svgeditor.items.Item;
import cx.ath.kgslab.svgeditor.items.Line;
import cx.ath.kgslab.svgeditor.items.Rect;
import cx.ath.kgslab.svgeditor.items.Stroke;
import cx.ath.kgslab.svgeditor.items.Text;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * ツールバー
 *
 */
public class ToolBar
	extends Box {
				
				
		/**
		 * Four rows of two give eight cells for the seven tool buttons, so one cell stays empty;
		 * the grid fills row by row in the order init adds the buttons.
		 */
		private JPanel toolPallet = new JPanel(new GridLayout(4, 2));
		private JToggleButton select = new JToggleButton("←");
		private JToggleButton rect   = new JToggleButton("□");
		private JToggleButton stroke = new JToggleButton("～");
		private JToggleButton line   = new JToggleButton("／");
		private JToggleButton text   = new JToggleButton("Ａ");
		private JToggleButton circle= new JToggleButton("○");
		private JToggleButton ellipse= new JToggleButton("\u039f");
		private ButtonGroup toolGroup = new ButtonGroup();

		private JPanel colorPallet = new JPanel(new BorderLayout());
		/**
		 * The 4 by 4 grid matches the 16 entries of colors, one swatch per cell.
		 */
		private JPanel colorSwatches = new JPanel(new GridLayout(4, 4));
		private ButtonGroup colorGroup = new ButtonGroup();

		private JPanel fillPallet = new JPanel(new BorderLayout());
		private JPanel fillSwatches = new JPanel(new GridLayout(4, 4));
		private ButtonGroup fillGroup = new ButtonGroup();

		/**
		 * init adds noneColor to colorGroup and noneFill to fillGroup, so checking one unchecks
		 * that palette's swatches.
		 */
		private JCheckBox noneColor = new JCheckBox("線無し");
		private JCheckBox noneFill  = new JCheckBox("塗潰し無し");
		/**
		 * These hold the last swatch built by createPallet, which is the BLACK entry at the end of
		 * colors; the none handlers use them to fall back to black.
		 */
		private JCheckBox colorBlack = null;
		private JCheckBox fillBlack  = null;

		private CardLayout spinnerLayout = new CardLayout();
		private JPanel     spinnerPanel  = new JPanel(spinnerLayout);
		/**
		 * Each spinner panel is one card of spinnerPanel and holds a single spinner in the centre
		 * of its own BorderLayout.
		 */
		private JPanel     lineSpinnerPanel  = new JPanel(new BorderLayout());
		/**
		 * Line width runs from 1 to 8 pixels in steps of 1, starting at 1. Font size runs from 8
		 * to 32 points in steps of 2, starting at 12.
		 */
		private SpinnerNumberModel lineModel = new SpinnerNumberModel(1, 1, 8, 1);
		private JSpinner lineSpinner     = new JSpinner(lineModel);
		private JPanel     fontSpinnerPanel  = new JPanel(new BorderLayout());
		private SpinnerNumberModel fontModel = new SpinnerNumberModel(12, 8, 32, 2);
		private JSpinner fontSpinner     = new JSpinner(fontModel);

		/**
		 * The order matters because createPallet returns the button for the last entry, BLACK.
		 */
		private Color[] colors = new Color[] {
			Color.WHITE,
			new Color(0, 0, 255),
			new Color(0, 255, 255),
			new Color(0, 255, 0),
			new Color(255, 255, 0),
			new Color(255, 0, 0),
			new Color(255, 0, 255),
			Color.LIGHT_GRAY,
			Color.DARK_GRAY,
			new Color(0, 0, 128),
			new Color(0, 128, 128),
			new Color(0, 128, 0),
			new Color(128, 128, 0),
			new Color(128, 0, 0),
			new Color(128, 0, 128),
			Color.BLACK,
		};

		/**
		 * Previews the current tool, colours and size; every change calls update before repaint on
		 * it.
		 */
		private SamplePanel dummy = new SamplePanel();
		private JPanel dummyPanel = new JPanel(new BorderLayout());

		private JButton save = new JButton("Save");
		private JButton clear = new JButton("Clear");

		private CanvasPanel canvas = null;
		private List saveListeners = new ArrayList();

	/**
	 * Stacks all controls top to bottom.
	 */
	public ToolBar() {
		super(BoxLayout.Y_AXIS);
		init();
	}


	private void init() {

		lineSpinnerPanel.setBorder(new TitledBorder("線の太さ(px)"));
		fontSpinnerPanel.setBorder(new TitledBorder("文字サイズ(pt)"));

		lineSpinnerPanel.add(lineSpinner, BorderLayout.CENTER);
		// Both spinners write the same canvas.setSize, so whichever changed last sets the size
		// until a tool button reloads it.
		lineSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int value = lineModel.getNumber().intValue();
				canvas.setSize(value);
				dummy.setSize(value);
				dummy.update();
				dummy.repaint();
			}
		});
		fontSpinnerPanel.add(fontSpinner, BorderLayout.CENTER);
		fontSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int value = fontModel.getNumber().intValue();
				canvas.setSize(value);
				dummy.setSize(value);
				dummy.update();
				dummy.repaint();
			}
		});
		spinnerPanel.add(lineSpinnerPanel, "line");
		spinnerPanel.add(fontSpinnerPanel, "font");
		// The line card is shown first, which suits every tool except Text.
		spinnerLayout.show(spinnerPanel, "line");

		dummyPanel.setBorder(new EtchedBorder());
		Dimension size = new Dimension(30, 30);
		// Fixed 30 by 30 preferred and minimum sizes keep the preview from collapsing in the
		// vertical Box.
		dummyPanel.setPreferredSize(size);
		dummyPanel.setMinimumSize(size);
		dummyPanel.add(dummy, BorderLayout.CENTER);
		this.add(dummyPanel);

		// ここから 絵画ツール設定

		Insets zero = new Insets(0, 0, 0, 0);
		select.setMargin(zero);
		this.rect.setMargin(zero);
		this.stroke.setMargin(zero);
		this.line.setMargin(zero);
		this.circle.setMargin(zero);
		this.ellipse.setMargin(zero);
		this.text.setMargin(zero);

		toolGroup.add(select);
		toolGroup.add(this.stroke);
		toolGroup.add(this.text);
		toolGroup.add(this.line);
		toolGroup.add(this.rect);
		toolGroup.add(this.circle);
		toolGroup.add(this.ellipse);

		toolPallet.add(select);
		toolPallet.add(this.stroke);
		toolPallet.add(this.text);
		toolPallet.add(this.line);
		toolPallet.add(this.rect);
		toolPallet.add(this.circle);
		toolPallet.add(this.ellipse);

		this.add(toolPallet);

		// ここまで 絵画ツール設定
		// ここから 線色パレット

		ActionListener colorAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				canvas.setColor(((JToggleButton)e.getSource()).getBackground());
				dummy.setColor(((JToggleButton)e.getSource()).getBackground());
				dummy.update();
				dummy.repaint();
			}
		};

		colorPallet.setBorder(new TitledBorder("線色"));
		colorBlack = createPallet(colorAction, colorSwatches, colorGroup);
		// setSelected only checks the black swatch and fires no action event, so no colour is
		// pushed to the canvas here.
		colorBlack.setSelected(true);
		colorPallet.add(colorSwatches, BorderLayout.CENTER);

		noneColor.setBorder(new EmptyBorder(zero));
		// Null means no stroke. If fill is also none, the black fill swatch is checked and
		// clicked, so its listener applies a black fill and the two none options are not left in
		// effect together.
		noneColor.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				canvas.setColor(null);
				dummy.setColor(null);
				dummy.update();
				dummy.repaint();
				if (noneFill.isSelected()) {
					fillBlack.setSelected(true);
					fillBlack.doClick();
				}
			}
		});
		colorPallet.add(noneColor, BorderLayout.NORTH);

		colorGroup.add(noneColor);

		// ここまで 線色パレット
		// ここから 塗り色パレット

		ActionListener fillAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				canvas.setFillColor(((JToggleButton)e.getSource()).getBackground());
				dummy.setFillColor(((JToggleButton)e.getSource()).getBackground());
				dummy.update();
				dummy.repaint();
			}
		};

		fillPallet.setBorder(new TitledBorder("塗潰し色"));
		// Unlike the stroke palette, no fill swatch is checked here; noneFill is checked below
		// instead.
		fillBlack = createPallet(fillAction, fillSwatches, fillGroup);
        fillPallet.add(fillSwatches, BorderLayout.CENTER);

		noneFill.setBorder(new EmptyBorder(zero));
		fillPallet.add(noneFill, BorderLayout.NORTH);
		// This mirrors the noneColor handler: when stroke is already none, clicking the black
		// stroke swatch restores a black stroke.
		noneFill.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				canvas.setFillColor(null);
				dummy.setFillColor(null);
				dummy.update();
				dummy.repaint();
				if (noneColor.isSelected()) {
					colorBlack.setSelected(true);
					colorBlack.doClick();
				}
			}
		});

		fillGroup.add(noneFill);
        noneFill.setSelected(true);

		// ここまで 塗り色パレット
		// ここから Add Components

		this.add(colorPallet);
		this.add(fillPallet);
		this.add(spinnerPanel);
		this.add(clear);
		this.add(save);

		// ここまで Add Components
		// ここから ActionListener設定

		select.addActionListener(new ActionListener() {
			// Clearing the class and turning selecting on puts the canvas in pick mode, and the
			// preview is re-initialised with no class. Any of the caught checked exceptions is
			// only printed.
			public void actionPerformed(ActionEvent e) {
				try {
					canvas.setClazz(null);
					canvas.setSelecting(true);
					dummy.setClazz(null);
					dummy.initItem();
					dummy.update();
					dummy.repaint();
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
				} catch (SecurityException e1) {
					e1.printStackTrace();
				} catch (InstantiationException e1) {
					e1.printStackTrace();
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
				} catch (InvocationTargetException e1) {
					e1.printStackTrace();
				} catch (NoSuchMethodException e1) {
					e1.printStackTrace();
				}
			}
		});
		rect.addActionListener(new ItemsActionListener(Rect.class));
		stroke.addActionListener(new ItemsActionListener(Stroke.class));
		line.addActionListener(new ItemsActionListener(Line.class));
		circle.addActionListener(new ItemsActionListener(Circle.class));
		ellipse.addActionListener(new ItemsActionListener(Ellipse.class));
		text.addActionListener(new ItemsActionListener(Text.class));

		save.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				saveSvg();
			}
		});
		clear.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Replacing the list with a new empty one drops every item; update then repaint
				// redraw the blank canvas.
				canvas.setStrokes(new ArrayList());
				canvas.update();
				canvas.repaint();
			}
		});

	}

	/**
	 * Builds one checkbox per colour, painted with an opaque background of that colour, adds it to
	 * the grid and the group, and attaches the shared listener. Returns the button for the last
	 * colour, which is BLACK for the array above.
	 */
	private JCheckBox createPallet(ActionListener colorAction, JPanel pallet, ButtonGroup group) {
		Insets zero = new Insets(0, 0, 0, 0);
		JCheckBox button = null;
		for(int idx = 0; idx < colors.length; idx++){
			button = new JCheckBox();
			button.setBorder(new EmptyBorder(zero));
			button.setOpaque(true);
			button.setBackground(colors[idx]);
			button.setMargin(zero);
			pallet.add(button);
			group.add(button);
			button.addActionListener(colorAction);
		}
		return button;
	}

	/**
	 * One instance per drawing-tool button, bound to the item class that tool creates.
	 */
	private class ItemsActionListener
		implements ActionListener {
			Class clazz = null;
		public ItemsActionListener(Class clazz) {
			this.clazz = clazz;
		}
		public void actionPerformed(ActionEvent e) {
			try {
				// Text switches to the font card and loads the font value into the shared size;
				// every other class uses the line card and width. Example: with font at 16 and
				// line at 3, picking Text sets size 16 and then picking Rect sets 3.
				if(clazz.equals(Text.class)) {
					spinnerLayout.show(spinnerPanel, "font");
					int value = fontModel.getNumber().intValue();
					canvas.setSize(value);
					dummy.setSize(value);
				} else {
					spinnerLayout.show(spinnerPanel, "line");
					int value = lineModel.getNumber().intValue();
					canvas.setSize(value);
					dummy.setSize(value);
				}
				// Setting the class and turning selecting off puts the canvas into drawing mode
				// for that class.
				canvas.setClazz(clazz);
				canvas.setSelecting(false);
				dummy.setClazz(clazz);
				dummy.initItem();
				dummy.update();
				dummy.repaint();
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (SecurityException e1) {
				e1.printStackTrace();
			} catch (InstantiationException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			} catch (InvocationTargetException e1) {
				e1.printStackTrace();
			} catch (NoSuchMethodException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Writes an XML declaration, an svg root in the SVG namespace sized to the canvas's current
	 * width and height, one line per item in list order, then the closing tag. For example, two
	 * items give five lines. Any exception from the listeners is printed and shown in an error
	 * dialog.
	 */
	private void saveSvg() {
		List list = canvas.getStrokes();
		StringBuffer buf = new StringBuffer("<?xml version='1.0' encoding='UTF-8' ?>\n");
		buf
			.append("<svg")
			.append(" xmlns='").append("http://www.w3.org/2000/svg").append("'")
			.append(" xml:space='").append("default").append("'")
			.append(" width='").append(canvas.getWidth()).append("'")
			.append(" height='").append(canvas.getHeight()).append("'>")
			.append('\n');
		for (Iterator ite = list.iterator(); ite.hasNext();) {
			Item element = (Item) ite.next();
			buf.append(element.getSvgElement()).append('\n');
		}
		buf.append("</svg>");
		try {
			save(buf.toString());
		} catch (Exception e1) {
			e1.printStackTrace();
			JOptionPane.showMessageDialog(this, "保存できませんでした。\n" + e1, "SVGEditor",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	public CanvasPanel getCanvas() {
		return canvas;
	}


	public void setCanvas(CanvasPanel canvas) {
		this.canvas = canvas;
	}


	public void save(String svg) throws Exception {
		// Listeners are called in the order they were added; an exception from one skips the rest
		// and propagates to saveSvg.
		for(Iterator i = saveListeners.iterator(); i.hasNext();){
			SaveListener listener = (SaveListener)i.next();
			listener.save(svg);
		}
	}
	public void addSaveListener(SaveListener listener){
		// Null is ignored; adding the same listener twice makes it run twice per save.
		if(null != listener){
			saveListeners.add(listener);
		}
	}
}
