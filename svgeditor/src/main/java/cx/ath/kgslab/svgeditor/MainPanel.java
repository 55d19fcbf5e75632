/*
 * Places the tool bar beside the canvas and links the two, passes save listeners on to the tool
 * bar, and loads SVG text into the canvas.
 */
package cx.ath.kgslab.svgeditor;

import cx.ath.kgslab.svgeditor.items.Item;
import cx.ath.kgslab.svgeditor.parser.SVGParser;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * ツールバーとキャンバスを並べたエディタ本体。
 */
public class MainPanel extends JPanel {

	private ToolBar toolBar = new ToolBar();
	private CanvasPanel canvas = new CanvasPanel();

	public MainPanel() {
		super(new BorderLayout());
		toolBar.setCanvas(canvas);
		add(toolBar, BorderLayout.WEST);
		add(canvas, BorderLayout.CENTER);
	}

	public void addSaveListener(SaveListener listener) {
		toolBar.addSaveListener(listener);
	}

	/**
	 * SVG を読み込み、その図形をキャンバスに表示する。
	 */
	public void load(InputSource source)
			throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness makes the SAX handler receive namespace URIs and local names rather
		// than prefixed names.
		factory.setNamespaceAware(true);
		SVGParser handler = new SVGParser();
		factory.newSAXParser().parse(source, handler);
		List items = handler.getResult();
		for (Iterator ite = items.iterator(); ite.hasNext();) {
			((Item) ite.next()).setCanvas(canvas);
		}
		canvas.setStrokes(items);
		// After the list is replaced, update drops any selection that pointed into the old list,
		// and repaint shows the new drawing.
		canvas.update();
		canvas.repaint();
	}
}
