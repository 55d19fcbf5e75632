/*
 * Struts form with no fields; the backup request carries no input.
 */
package cx.ath.kgslab.wiki.struts.form;

import org.apache.struts.action.ActionForm;

public class BackupForm extends ActionForm {
}
