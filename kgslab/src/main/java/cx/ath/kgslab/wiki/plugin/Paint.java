/*
 * Embeds a drawing applet by turning its own width and height arguments into the parameter string
 * the Applet base class expects, then letting that class build the HTML. The applet posts its
 * image to upload.do with the current page name. A missing-jar error is rethrown with a message
 * naming the jar.
 */
package cx.ath.kgslab.wiki.plugin;

import cx.ath.kgslab.wiki.plugin.exception.JarNotFoundException;
import cx.ath.kgslab.wiki.plugin.exception.PluginException;

import java.text.MessageFormat;

/**
 * お絵かきアプレット埋め込みプラグイン
 */

public class Paint extends Applet {

    /**
     * コンストラクタ。
     *
     */
    public Paint() {
        super();
    }

    /**
     * HTML文字列に変換する。
     *
     * @return HTML文字列
     * @throws PluginException 発生したエラー内容
     */
    public String toHTML() throws PluginException {
        // The arguments are read here, before setParams below replaces them with the applet
        // parameter string.
        String[] params = getParams();
        String width = "640";
        String height = "480";
        if (text == null || text.length() <= 0) {
            text = "ここにお絵かきアプレットが表示されるはずでした";
        }
        if (params != null) {
            // Only the first two arguments are used, as width and height, taken as written; any
            // others are ignored.
            for (int i = 0; i < params.length && i < 2; i++) {
                if (i == 0) {
                    width = params[0];
                }
                if (i == 1) {
                    height = params[1];
                }
            }
        }
        // Placeholders: {0} width, {1} height, {2} current page.
        MessageFormat format = new MessageFormat(
                new StringBuffer("BBSPainter.jar,Main,false,{0},{1},")
                    .append("action:").append(contextPath).append("/upload.do,")
                    .append("enctype:multipart/form-data,")
                    .append("param1:page={2},")
                    .append("param2:overwrite=false,")
                    .append("param3:submit=送信,")
                    .append("form1:name=ファイル名=!,")
                    .append("image:file")
                    .toString()
            );
        setParams(format.format(new Object[]{ width, height, page}));
        try {
        	return super.toHTML();
        } catch (JarNotFoundException jnfe) {
        	throw new JarNotFoundException("BBSPainter.jarがコンテキストのルートに存在しません。", jnfe);
        }
    }

    /**
     * プラグインの簡単なヘルプ文字列を取得する。
     *
     * @return プラグインの簡単なヘルプ文字列
     */
    public String getPluginHelp() {
        return "";
    }
}
