/*
 * Dispatches a posted form to a plugin chosen by name. The plugin bean is fetched from the Spring
 * context and, if it is an action plugin, run through its action method before forwarding to
 * reload; any other plugin type is rejected with a PluginException.
 */
package cx.ath.kgslab.wiki.struts.action;

import cx.ath.kgslab.wiki.plugin.ActionPlugin;
import cx.ath.kgslab.wiki.plugin.Plugin;
import cx.ath.kgslab.wiki.plugin.exception.PluginException;
import cx.ath.kgslab.wiki.struts.form.PluginForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.struts.ActionSupport;

public class PluginAction extends ActionSupport {
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        PluginForm pluginForm = (PluginForm) form;

        WebApplicationContext context = getWebApplicationContext();
        // Bean names carry a plugin_ prefix, so a form naming foo looks up the bean plugin_foo.
        Plugin plugin = (Plugin) context.getBean(new StringBuffer("plugin_").append(pluginForm.getPlugin())
                .toString());
        if (plugin instanceof ActionPlugin) {
            ActionPlugin action = (ActionPlugin) plugin;
            action.action(pluginForm);
            // The reload forward is used only after action returns without throwing.
            return mapping.findForward("reload");
        } else {
            throw new PluginException(new StringBuffer("プラグイン <")
                    .append(pluginForm.getPlugin())
                    .append("> は、アクションプラグインではありません。").toString());
        }
    }
}
