/*
 * Struts form passed to ActionPlugin.action with the target page, plugin name, an id and free-form
 * options. Every field stays null until Struts fills it from the request.
 */
package cx.ath.kgslab.wiki.struts.form;

import org.apache.struts.action.ActionForm;

public class PluginForm extends ActionForm {
	private String page = null;
	private String plugin = null;
	private String id = null;
	private Object[] options = null;

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getPlugin() {
		return plugin;
	}

	public void setPlugin(String plugin) {
		this.plugin = plugin;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Object[] getOptions() {
		return options;
	}

	public void setOptions(Object[] options) {
		this.options = options;
	}
}
