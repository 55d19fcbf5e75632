package cx.ath.kgslab.svgeditor;

/**
 * Receives the SVG text of the drawing when the tool bar saves.
 */
public interface SaveListener {
	/**
	 * An exception stops later listeners, and the tool bar reports it in a dialog.
	 */
	public void save(String svg) throws Exception;
}
