// Small working replacement for the iFlytek ISE result parser classes (com.iflytek.ise.result.*):
// XmlResultParser reads the service's XML result,
//   <xml_result><read_xxx lan="en|cn"><rec_paper><read_xxx total_score="..">
//     <sentence ..><word content=".." total_score=".."/>..</sentence>..</read_xxx></rec_paper></read_xxx></xml_result>
// into a Result: the language, the paper's total score (0-5) and each sentence's words with their
// scores (0 where the service gives none, as for Chinese words). Returns null for text it can't read.
package com.iflytek.ise.result.xml;

import com.iflytek.ise.result.Result;
import com.iflytek.ise.result.entity.Sentence;
import com.iflytek.ise.result.entity.Word;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class XmlResultParser {

    public Result parse(String xml) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            Element root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
            Element category = firstChild(root);
            if (category == null) return null;
            NodeList papers = category.getElementsByTagName("rec_paper");
            Element paper = papers.getLength() > 0 ? firstChild((Element) papers.item(0)) : null;
            if (paper == null) return null;
            Result result = new Result();
            result.language = category.getAttribute("lan");
            result.total_score = score(paper);
            result.sentences = new ArrayList<>();
            NodeList sentences = paper.getElementsByTagName("sentence");
            for (int i = 0; i < sentences.getLength(); i++) {
                Sentence sentence = new Sentence();
                sentence.words = new ArrayList<>();
                NodeList words = ((Element) sentences.item(i)).getElementsByTagName("word");
                for (int j = 0; j < words.getLength(); j++) {
                    Element w = (Element) words.item(j);
                    Word word = new Word();
                    word.content = w.getAttribute("content");
                    word.total_score = score(w);
                    sentence.words.add(word);
                }
                result.sentences.add(sentence);
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    private static Element firstChild(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) return (Element) n;
        }
        return null;
    }

    private static float score(Element e) {
        String value = e.getAttribute("total_score");
        return value.isEmpty() ? 0 : Float.parseFloat(value);
    }
}
