package cx.ath.kgslab.wiki.struts.action;

import cx.ath.kgslab.wiki.PageManager;
import cx.ath.kgslab.wiki.struts.form.BackupForm;

import org.springframework.web.context.WebApplicationContext;

/**
 * Triggers a backup of all pages. The form is cast but not otherwise used.
 */
public class BackupAction extends org.springframework.web.struts.ActionSupport {
    public org.apache.struts.action.ActionForward execute(
            org.apache.struts.action.ActionMapping mapping,
            org.apache.struts.action.ActionForm form,
            javax.servlet.http.HttpServletRequest request,
            javax.servlet.http.HttpServletResponse response)
    throws Exception{
        BackupForm backupForm = (BackupForm)form;
        WebApplicationContext context = getWebApplicationContext();
        PageManager pm = (PageManager)context.getBean("pageManager");
        // Any failure propagates as an exception; "success" is returned only when the backup call
        // completes.
        pm.backupPages();
        
        
        return mapping.findForward("success");
    }
}
