/*
 * Pulls page fragments as HTML by running one or more comma-separated XPath expressions through an
 * XPathSelector. For each expression, only the first match is used if it is an Element. Its
 * subtree is then stripped of the tags in removedTags and of style, id and event attributes, and
 * relative img src values are made absolute against the page URL. The pieces are joined in order.
 * The jsoup elements are changed in place, and any failure or missing match contributes an empty
 * string.
 */
package com.ixlaren.secretary.webspread.extract;

import android.text.TextUtils;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.regex.Pattern;

import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

import com.ixlaren.secretary.webspread.xpath.selector.XPathSelector;

public final class XPathExtractor {
    /**
     * Order matters: removeUnwantedTags treats index 0 ("a") specially, keeping the text of links
     * and dropping their markup.
     */
    private final static String[] removedTags = {"a", "script", "iframe", "input","select", "footer"};

    public static String extract(final String pageUrl, final XPathSelector xPathSelector, final String xPath) {
        // A null selector or an empty xPath yields "" before any splitting.
        if (isInvalidInput(xPathSelector, xPath)) {
            return "";
        }

        // For example, "div[1],div[3]" gives two pieces joined with nothing in between. A leading
        // comma yields an empty piece, which extractElement turns into "", and trailing empty
        // pieces are dropped by split.
        String[] xPaths = xPath.split(",");
        if (xPaths != null && xPaths.length == 1) {
            // With one piece, the original xPath is passed unchanged.
            return extractElement(pageUrl, xPathSelector, xPath);

        } else {
            final StringBuffer text = new StringBuffer();
            for (String xp : xPaths) {
                text.append(extractElement(pageUrl, xPathSelector, xp));
            }
            String html = text.toString();
            // The buffer is emptied after toString, and html keeps its own copy of the content.
            if (text.length() > 0) {
                text.delete(0, text.length());
            }
            return html;
        }
    }

    private static String extractElement(final String pageUrl, final XPathSelector xPathSelector, final String xPath) {
        if (isInvalidInput(xPathSelector, xPath)) {
            return "";
        }

        // The "//" prefix lets the path start matching anywhere in the document, so callers give
        // paths without a leading slash.
        String xp = "//" + xPath;
        // jsoup's HTML5 parser nests table rows in an implied tbody, so a path that skips it would
        // not match. For example, "//div/table[2]/tr[1]" becomes "//div/table[2]/tbody[1]/tr[1]";
        // $0 keeps the matched "table[2]/". Nothing is inserted if "tbody" appears anywhere in the
        // path, or if the table step has no bracketed index.
        if (xp.contains("table") && !xp.contains("tbody")
                && Pattern.compile("table\\[([0-9]*?)\\]/").matcher(xp).find()) {
            xp = xp.replaceAll("table\\[([0-9]*?)\\]/", "$0tbody[1]/");
        }

        // A trailing step separator is dropped, e.g. "//div[1]/" becomes "//div[1]".
        if (!TextUtils.isEmpty(xp) && xp.endsWith("/")) {
            xp = xp.substring(0, xp.length() - 1);
        }

        try {
            final List<Object> rootNodes = xPathSelector.select(xp);
            // Only the first result is used; an empty result, or a first result that is not an
            // Element (such as a text or attribute value), gives "".
            if (rootNodes.size() > 0 && rootNodes.get(0) instanceof Element) {
                Element rootNode = (Element) rootNodes.get(0);
                // Tags are removed before images are fixed, so an img inside a removed tag, or
                // inside a link that is flattened to text, never reaches fixImageUrls.
                removeUnwantedTags(removedTags, rootNode);
                removeUnsafeAttributes(rootNode);
                fixImageUrls(pageUrl, rootNode);
                return rootNode.outerHtml();
            }
        } catch (Exception e) {
            // Any exception from selection or cleanup is only printed, and the fragment becomes
            // "".
            e.printStackTrace();

        }

        return "";
    }

    /**
     * remove styling, id and event handler attributes, recursively
     */
    private static void removeUnsafeAttributes(Element element) {
        if (element == null)
            return;

        if (element != null) {
            element.removeAttr("style");
            element.removeAttr("class");
            element.removeAttr("id");
            element.removeAttr("onclick");
            element.removeAttr("onchange");
            element.removeAttr("onsubmit");
            element.removeAttr("onreset");
            element.removeAttr("onselect");
            element.removeAttr("onblur");
            element.removeAttr("onfocus");
            element.removeAttr("onkeydown");
            element.removeAttr("onkeypress");
            element.removeAttr("onkeyup");
            element.removeAttr("ondblclick");
            element.removeAttr("onmousedown");
            element.removeAttr("onmousemove");
            element.removeAttr("onmouseout");
            element.removeAttr("onmouseover");
            element.removeAttr("onmouseup");
            element.removeAttr("action");
            element.removeAttr("method");
            // 其余事件属性，如onload、onerror
            for (Attribute attribute : element.attributes().asList()) {
                if (attribute.getKey().toLowerCase().startsWith("on")) {
                    element.removeAttr(attribute.getKey());
                }
            }
        }

        // childNodeSize counts text nodes too, but only child elements are visited, which is
        // enough to reach every descendant element.
        if (element.childNodeSize() > 0) {
            for (final Element child: element.children()) {
                 removeUnsafeAttributes(child);
            }
        }
    }

    private static void removeUnwantedTags(String[] tags, Element ele) {
        for (int i = 0, len = tags.length; i < len; i++) {
            Elements elements = ele.getElementsByTag(tags[i]);
            for (Element element: elements) {
                // Compares against the field removedTags, not the tags parameter. A link with text
                // becomes plain text, e.g. <a href="x"><b>More</b> info</a> becomes "More info". A
                // link without text is removed along with everything inside it.
                if (removedTags[0].equals(element.tagName())&& element.hasText()){
                    element.replaceWith(new TextNode(element.text(), null));
                } else {
                    element.remove();
                }
            }
        }
    }

    private static void fixImageUrls(String webUrl, Element element) {
        if (element != null) {
            Elements imgs = element.getElementsByTag("img");
            for (Element img : imgs) {
                // Fixed sizes are dropped from every img, including those whose src is then left
                // alone.
                img.removeAttr("width");
                img.removeAttr("height");

                String url = img.attr("src");
                // An empty src, or any src starting with "http" in any case, is left unchanged.
                if (TextUtils.isEmpty(url) || url.toLowerCase().startsWith("http")) {
                    continue;
                }

                try {
                    // The page URL is parsed for each image; if it is malformed, the exception is
                    // caught below and the src stays as it was.
                    URL nUrl = new URL(webUrl);
                    if (TextUtils.isEmpty(url) || img == null) {
                        continue;
                    }
                    if (url.startsWith("//")) {
                        img.attr("src", nUrl.getProtocol() + ":" + url);
                    } else if (url.startsWith("/")) {
                        // getAuthority keeps any port and user info, so "/a.png" on a page at host
                        // h port 8080 gets "h:8080" in front of its path.
                        String host = nUrl.getAuthority();
                        img.attr("src", nUrl.getProtocol() + "://" + host + url);
                    } else {
                        int lastSeparator = webUrl.lastIndexOf("/");
                        StringBuilder sb = new StringBuilder();
                        // a separator inside "://" is no path's
                        if (lastSeparator > webUrl.indexOf("//") + 1) {
                            sb.append(webUrl.substring(0, lastSeparator));
                        } else {
                            sb.append(webUrl);
                        }
                        // File.separator is "/" on Android. Segments such as "../" are copied as
                        // they are, not resolved.
                        sb.append(File.separator).append(url);
                        img.attr("src", sb.toString());
                    }

                } catch (Exception e) {

                }

            }
        }
    }

    private static boolean isInvalidInput(final XPathSelector xPathSelector, final String xPath) {
        // A whitespace-only xPath is not empty, so it passes this check and reaches the selector.
        return xPathSelector == null || TextUtils.isEmpty(xPath);
    }
}
