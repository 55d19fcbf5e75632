/*
 * Inserts a table of contents that the converter's body builds from the headings of the page being
 * rendered, and supplies help text describing this plugin.
 */
package cx.ath.kgslab.wiki.plugin;

/**
 * 目次プラグイン
 *
 */
public class Contents
    extends PluginBase {

    /**
     * コンストラクタ。
     *
     */
    public Contents() {
        super();
    }

    /**
     * HTML文字列に変換する。
     * 
     * @return 目次のHTML文字列
     */
    public String toHTML() {
        // The converter is used without a null check, so it must be set before toHTML is called.
        return converter.getBody().createTOC();
    }
    
    /**
     * プラグインの簡単なヘルプ文字列を取得する。
     *
     * @return プラグインの簡単なヘルプ文字列
     */
    public String getPluginHelp() {
        return (new StringBuffer())
            .append("***{0}:目次\n")
            .append(" &amp;{0};\n")
            .append("&#38;{0};を記述すると、見出しに基づいて目次を作成します。\n")
            .append("-目次プラグインは、ブロック要素として扱われるべきです。\n")
            .append("-目次プラグインは、他の要素の子要素になることはできません。\n")
            .append("-目次プラグインは、他の要素を子要素にすることはできません。")
            .toString();
    }
}
