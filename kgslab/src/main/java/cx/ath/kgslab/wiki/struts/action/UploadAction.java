package cx.ath.kgslab.wiki.struts.action;

import cx.ath.kgslab.wiki.JaJaWikiConfig;
import cx.ath.kgslab.wiki.PageManager;
import cx.ath.kgslab.wiki.struts.form.UploadForm;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.struts.ActionSupport;

/**
 * Stores an uploaded file as an attachment of the page; an empty name keeps the file's own name.
 * The multipart request carries no plain parameters on, so the list is shown by a redirect.
 */
public class UploadAction extends ActionSupport {
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        UploadForm uploadForm = (UploadForm) form;
        WebApplicationContext context = getWebApplicationContext();
        PageManager pm = (PageManager) context.getBean("pageManager");
        // Errors from attachFile, such as a refused overwrite or a too large file, propagate
        // before any redirect is built.
        pm.attachFile(uploadForm.getPage(), uploadForm.getName(), uploadForm.getFile(),
                uploadForm.getOverwrite());
        JaJaWikiConfig config = (JaJaWikiConfig) context.getBean("config");
        ActionForward success = mapping.findForward("success");
        // The page name is encoded in the config's charset; with UTF-8, "ページ" gives
        // "/attach.do?page=%E3%83%9A%E3%83%BC%E3%82%B8". The true flag makes the forward a
        // redirect.
        return new ActionForward(success.getPath() + "?page="
                + URLEncoder.encode(uploadForm.getPage(), config.getUrlEncode()), true);
    }
}
