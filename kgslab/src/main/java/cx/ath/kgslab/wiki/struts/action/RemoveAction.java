/*
 * Struts action that deletes selected attachments: it reads the page name and the array of chosen
 * file names from the form, passes both to the page manager from the Spring context, and forwards
 * to success.
 */
package cx.ath.kgslab.wiki.struts.action;

import cx.ath.kgslab.wiki.PageManager;
import cx.ath.kgslab.wiki.struts.form.RemoveForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.struts.ActionSupport;

public class RemoveAction extends ActionSupport {
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        RemoveForm removeForm = (RemoveForm) form;
        WebApplicationContext context = getWebApplicationContext();
        PageManager pm = (PageManager) context.getBean("pageManager");
        String page = removeForm.getPage();
        String[] files = removeForm.getDelete();
        // Exceptions from removeFile propagate out of execute, so success is reached only when
        // removal returns normally.
        pm.removeFile(page, files);
        return mapping.findForward("success");
    }
}
