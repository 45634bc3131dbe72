/*
 * Converts a chapter's HTML into plain text lines for the reader.
 */
package com.alrilio.voicebook.tianyi;

/**
 * 把章节的在线阅读内容（HTML片段）转成阅读界面分页用的纯文本
 */
public class ChapterParser {

    /**
     * 段落（&lt;/p&gt;）和换行（&lt;br&gt;）变为换行，去掉其它标签，还原常用的字符实体，去掉空行。
     *
     * @param content 章节内容，可以为null
     * @return 纯文本，不会为null
     */
    public static String parserContent(String content) {
        if (content == null) {
            return "";
        }
        // Example: "<p>a</p><br/><p>b</p>" becomes "a\n\nb\n" after tag removal, then "a\nb\n"
        // once blank lines collapse.
        String text = content.replaceAll("(?i)<br\\s*/?>|</p\\s*>", "\n");
        text = text.replaceAll("<[^>]*>", "");
        // &amp; is replaced last, so "&amp;lt;" ends as "&lt;" rather than "<".
        text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&amp;", "&");
        text = text.replaceAll("\\s*\n\\s*", "\n");
        return text.startsWith("\n") ? text.substring(1) : text;
    }
}
