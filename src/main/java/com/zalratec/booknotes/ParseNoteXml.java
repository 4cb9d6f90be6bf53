/*
 * Holds one parsed note XML at a time and reads or edits its Comment element. FindNote reparses
 * the rows it searches, so callers parse the found row again before they edit it. SaveNote writes
 * the parser's current XML to that row and, when asked, sends it to the server.
 */
package com.zalratec.booknotes;

import android.content.Context;

import com.pelviro.digitallibrary.data.dao.BookNoteDao;
import com.zalratec.bookreadpdf.bookreadslideview.PDFViewShowActivity;
import com.zalratec.bookreadtxt.bookslidview.BookReadViewShow;
import com.jalriria.BookReadHttpOperate;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *   类名称：ParseNoteXml
 *   内容摘要：解析笔记 XML：&lt;Comments&gt;&lt;Comment 属性…&gt;&lt;![CDATA[点集&lt;Notes&gt;笔记文字&lt;/Notes&gt;]]&gt;&lt;/Comment&gt;&lt;/Comments&gt;。
 *   The parser keeps the last parsed document; the getters and setters act on its Comment.
 */
public class ParseNoteXml {
	private Context mContext = null;
	/**
	 * The last parsed document; null after a failed parse.
	 */
	private Document mDocument = null;
	/**
	 * Either the root itself or the root's first Comment child; null when neither exists.
	 */
	private Element mComment = null;

	public ParseNoteXml(Context context) {
		mContext = context;
	}

	/** 解析一条笔记；解析失败时之后的读取都返回空串 */
	public void ParseNoteXmlData(String xml) {
		// Reset first, so a failed parse leaves no state from an earlier note.
		mDocument = null;
		mComment = null;
		try {
			mDocument = DocumentHelper.parseText(xml);
			Element root = mDocument.getRootElement();
			mComment = "Comment".equals(root.getName()) ? root : root.element("Comment");
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}

	/** Comment 的属性值，没有时返回空串 */
	public String GetAttributeValue(String attr) {
		if (mComment == null) {
			return "";
		}
		String value = mComment.attributeValue(attr);
		return value != null ? value : "";
	}

	public void SetAttributeValue(String attr, String value) {
		if (mComment != null) {
			// Replaces the attribute's value when it already exists.
			mComment.addAttribute(attr, value);
		}
	}

	/** 整个笔记 XML（存入数据库的 context） */
	public String getxml() {
		if (mDocument == null) {
			return "";
		}
		// The root is serialized, so a Comments wrapper is kept in the stored XML.
		return mDocument.getRootElement().asXML();
	}

	/** Comment 的内容：点集，加上编辑过的笔记文字 "&lt;Notes&gt;…&lt;/Notes&gt;" */
	public String GetXmlData() {
		if (mComment == null) {
			return "";
		}
		// Returns the text and CDATA directly inside Comment joined together, so the points and
		// the Notes part come back as one string.
		return mComment.getText();
	}

	/** 替换 Comment 的内容（作为 CDATA） */
	public void SetXmlData(String data) {
		if (mComment == null) {
			return;
		}
		// Nodes are gathered first and removed afterwards, so removal does not shift the indexes
		// the loop is reading; child elements stay.
		List<Node> old = new ArrayList<Node>();
		for (int i = 0; i < mComment.nodeCount(); i++) {
			Node node = mComment.node(i);
			if (node.getNodeType() == Node.CDATA_SECTION_NODE || node.getNodeType() == Node.TEXT_NODE) {
				old.add(node);
			}
		}
		for (Node node : old) {
			mComment.remove(node);
		}
		mComment.addCDATA(data);
	}

	/**
	 * Changes a note's colour and saves it. The note is the row bookDaoId, or the book's note whose NoteID is noteId.
	 * @param nUpdate 1: a note already on the server is also updated there
	 * @param nFileType 0 PDF, 1 TXT
	 */
	public void EditBookNotes(String bookId, String noteId, String bookDaoId, String pageNum, String color, int nUpdate, int nFileType) {
		Map<String, Object> note = FindNote(bookId, noteId, bookDaoId);
		if (note == null) {
			return;
		}
		// Reparsed because a match by row id in FindNote parses nothing, which would leave the
		// parser holding an earlier note.
		ParseNoteXmlData(note.get("context").toString());
		SetAttributeValue("Color", color);
		SaveNote(note, pageNum, nUpdate, nFileType);
	}

	/** 笔记所在的数据库行：先按 bookDaoId（行 id），再按 NoteID 查找 */
	Map<String, Object> FindNote(String bookId, String noteId, String bookDaoId) {
		List<Map<String, Object>> notes = new BookNoteDao(mContext).findist(bookId);
		if (notes == null) {
			return null;
		}
		for (Map<String, Object> note : notes) {
			// String equals: this matches only when the row's id is stored as a String equal to
			// bookDaoId.
			if (bookDaoId != null && bookDaoId.length() > 0 && bookDaoId.equals(note.get("id"))) {
				return note;
			}
		}
		for (Map<String, Object> note : notes) {
			// Each row is parsed in turn, so after a miss the parser holds the last row.
			ParseNoteXmlData(note.get("context").toString());
			// NoteID is compared ignoring case; an empty noteId never matches.
			if (noteId != null && noteId.length() > 0 && noteId.equalsIgnoreCase(GetAttributeValue("NoteID"))) {
				return note;
			}
		}
		return null;
	}

	/** 保存当前解析的笔记到行 note，并按需同步到服务器 */
	void SaveNote(Map<String, Object> note, String pageNum, int nUpdate, int nFileType) {
		// Relies on the parser holding this row's note, as set up by ParseNoteXmlData.
		String xml = getxml();
		// The local row is written before any server check, so it is updated even when no sync
		// follows.
		new BookNoteDao(mContext).updata(note.get("id").toString(), xml);
		Object serverId = note.get("serverId");
		// Syncs only when nUpdate is 1 and the row has a serverId that is neither empty nor "-1".
		if (nUpdate != 1 || serverId == null || serverId.toString().length() == 0 || serverId.toString().equals("-1")) {
			return;
		}
		// Uses the PDF or TXT reader's static request helper; when that is null the change stays
		// local.
		BookReadHttpOperate operate = nFileType == 0 ? PDFViewShowActivity.mbookreadhttpoperate : BookReadViewShow.mbookreadhttpoperate;
		if (operate == null) {
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("noteId", serverId.toString());
		params.put("bookId", note.get("bookId"));
		params.put("pageNum", pageNum != null && pageNum.length() > 0 ? pageNum : note.get("pageNum"));
		params.put("annotationIndex", note.get("annotationIndex"));
		params.put("annotation", xml);
		// The server's type codes: "1" PDF, "2" TXT.
		params.put("type", nFileType == 0 ? "1" : "2");
		operate.UpdateUserBookNote(params);
	}
}
