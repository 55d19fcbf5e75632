/*
 * Struts action that fetches the page manager from the Spring web context under the bean name
 * pageManager and asks it to back up pages.
 */
package cx.ath.kgslab.wiki.struts.action;

import cx.ath.kgslab.wiki.PageManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.struts.ActionSupport;

/**
 * Triggers a backup of all pages.
 */
public class BackupAction extends ActionSupport {
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception{
        WebApplicationContext context = getWebApplicationContext();
        PageManager pm = (PageManager)context.getBean("pageManager");
        pm.backupPages();
        
        
        // This forward is reached only if backupPages returns normally; any exception it throws
        // propagates out of execute.
        return mapping.findForward("success");
    }
}
