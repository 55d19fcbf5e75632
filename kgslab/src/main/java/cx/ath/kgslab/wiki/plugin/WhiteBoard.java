/*
 * Builds the markup for an SVG editing applet inside a wiki page by turning up to four positional
 * plugin arguments into the applet description string. toHTML fills in defaults and overwrites the
 * inherited params with the formatted description. It then delegates to the parent, relabelling a
 * missing-jar error with the jar name, while getPluginHelp documents the same argument order.
 */
package cx.ath.kgslab.wiki.plugin;

import cx.ath.kgslab.wiki.plugin.exception.JarNotFoundException;
import cx.ath.kgslab.wiki.plugin.exception.PluginException;

import java.text.MessageFormat;

public class WhiteBoard extends Applet {
    /**
     * Jar name placed first in the applet description and quoted in the missing-jar message.
     */
    final static String JAR_FILE = "SVGEditor.jar";

    public String toHTML() throws PluginException {
        String[] params = getParams();
        String width ="640";
        String height="480";
        String name = "default";
        String compress="false";
        // A null or empty text is replaced with a fixed fallback message.
        if ( ( text == null )  || ( text.length() <= 0 ) ) {
            text= "ここにお絵かきアプレットが表示されるはずでした";
        }
        if (params != null){
            // Arguments are positional and anything past the fourth is ignored, so params
            // {"map","true"} gives name map and compress true while width and height stay 640 and
            // 480.
            for (int i=0; ( i<params.length ) && ( i<4 ) ; i++){    
                if (i==0){
                    name = params[0];
                }
                if (i==1){
                    compress = params[1];
                }
                if (i==2){
                    width = params[2];
                }
                if (i==3){
                    height = params[3];
                }
            }
        }
        MessageFormat format = new MessageFormat("{0},cx.ath.kgslab.svgeditor.MainApplet,false,{1},{2},page:{3},name:{4},compress:{5},param1:overwrite=true,param2:submit=送信");
        setParams(
                format.format( new Object[] 
                                          { JAR_FILE,width,height,page,name,compress } 
                                          ) );
        try {
            return super.toHTML();
        } catch (JarNotFoundException e ) {
            throw new JarNotFoundException(JAR_FILE+"がコンテキストのルートに存在しません。",e);
        }
    }
    
	public String getPluginHelp(){
		return "***{0}:ホワイトボード(SVG図編集アプレット表示) \n"
        + " &amp;{0}([ファイル名(拡張子除く)][,[圧縮フラグ][,[幅][,[高さ]]]]);\n"
        + "Wikiに図編集機能を付加するプラグインです。\n"
        + "図編集機能はJava Appletとして実装されており、\n"
        + "プラグインはアプレットをWikiに貼り付ける機能を持っています。\n"
        + ":ファイル名|作成する図をWikiに添付する際のファイル名を指定します。:|"
        + "ファイル名を指定しなければ、\"default\"がファイル名に使用されます。\n"
        + ":|拡張子は含まないでください。通常、保存するファイルの拡張子は\".svg\"になります。\n"
        + ":圧縮フラグ|圧縮フラグにtrueを指定すると、SVGファイルをGZIP圧縮して保存します。\n"
        + ":|保存するファイルの拡張子が\".svgz\"になります。\n"
        + ":幅、高さ|図のサイズではなく、アプレットのサイズになります。\n"
        + "-ホワイトボードプラグインは、インライン要素として扱われるべきです。\n"
        + "-ホワイトボードプラグインは、他の要素の子要素になることができます。\n"
        + "-ホワイトボードプラグインは、他の要素を子要素にすることはできません。";
	}
}
