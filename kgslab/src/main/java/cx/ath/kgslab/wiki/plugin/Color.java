/*
 * Wraps the inherited text in a span coloured by the single params value, and throws a
 * PluginException that quotes the value when it is not a plain color keyword or a short hex code.
 */
package cx.ath.kgslab.wiki.plugin;

import cx.ath.kgslab.wiki.plugin.exception.PluginException;

import org.apache.commons.validator.GenericValidator;

/**
 * 文字色プラグイン。
 * 行中で、ユーザが指定した色の文字で表示する。
 *
 */
public class Color extends PluginBase {

    /**
     * {@inheritDoc}
     */
    public String toHTML() throws PluginException {
        // The whole value must match, either letters only ("crimson") or '#' plus one to six hex
        // digits ("#f00"). So "red;x" or "#12345g" is rejected before it reaches the style
        // attribute.
        if (GenericValidator.matchRegexp(params,
                "^([a-zA-Z]+|#[a-fA-F0-9]{1,6})$")) {
            return new StringBuffer("<span style=\"color:").append(params)
                    .append(";\">").append(text).append("</span>").toString();
        } else {
            throw new PluginException(new StringBuffer(
                    "パラメータが不正です。(").append(params).append(")")
                    .toString());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPluginHelp() {
        // The help text documents six- and three-digit hex codes, while the check above also
        // accepts other lengths from one to six.
        return "***{0}:文字色\n &amp;{0}(色)'{インライン要素}';\n"
                + "行中に&#38;{0}を書くとインライン要素の&{0}(crimson)'{文字色}';を指定することができます。\n"
                + "-色の指定は、次のいずれかの形式で行ないます。\n--[[色キーワード>ColorKeywords]]\n--#16進数6桁\n--#16進数3桁\n"
                + "-文字色プラグインは、他のインライン要素の子要素になることはできません。\n"
                + "-文字色プラグインは、他のインライン要素を子要素にすることができます。";
    }
}
