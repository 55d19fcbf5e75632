/*
 * Struts action that loads the attachment list for one page into the form and forwards to success,
 * looking up the page manager from the Spring web context on each request.
 */
package cx.ath.kgslab.wiki.struts.action;

import cx.ath.kgslab.wiki.PageManager;
import cx.ath.kgslab.wiki.struts.form.AttachForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.struts.ActionSupport;

public class AttachAction extends ActionSupport {
    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception{
        AttachForm attachForm = (AttachForm)form;
        
        WebApplicationContext context = getWebApplicationContext();
        PageManager pm = (PageManager)context.getBean("pageManager");
        String page = attachForm.getPage();
        
        // The page name comes from the submitted form, and whatever the manager returns for it is
        // stored back on that same form for the success view.
        attachForm.setAttachFiles( pm.getAttachFiles(page) );
        return mapping.findForward("success");
    }
}
