/*
 * Parses the HTML once with jsoup, then compiles each XPath with Xsoup and returns a new mutable
 * list holding either extracted strings or matched elements.
 */
package com.ixlaren.secretary.webspread.xpath.selector;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.util.ArrayList;
import java.util.List;

import us.codecraft.xsoup.XPathEvaluator;
import us.codecraft.xsoup.Xsoup;

/**
 * 在jsoup解析的文档上执行XPath：选中元素时返回Element，选中文本或属性时返回String
 */
public final class XPathSelector {

    private final Document document;

    public XPathSelector(String html) {
        document = Jsoup.parse(html);
    }

    public List<Object> select(String xpath) {
        XPathEvaluator evaluator = Xsoup.compile(xpath);
        // hasAttribute is true for expressions that end by selecting an attribute or text, whose
        // results list() gives as strings.
        if (evaluator.hasAttribute()) {
            return new ArrayList<Object>(evaluator.evaluate(document).list());
        }
        return new ArrayList<Object>(evaluator.evaluate(document).getElements());
    }
}
