package com.zalratec.booknotes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.ycanbookreader.R;

import java.util.Map;

/**
 *   类名称：BookNoteEdit
 *   Summary: edits a note's text. The text is kept in the note's content as "&lt;Notes&gt;…&lt;/Notes&gt;" after the
 *   points. Extras: seltext, noteid, booknotes, bookId, bookdaoid, filetype ("0" PDF / "1" TXT),
 *   pageNum. Always returns an Intent with int "GoPageNum" = -1 (stay on the page).
 */
public class BookNoteEdit extends Activity {
	private EditText etNotes = null;
	private String strBookId = "";
	private String strNoteId = "";
	private String strBookDaoId = "";
	private String strPageNum = "";
	private int nFileType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.booknoteedit);

		Intent intent = getIntent();
		strBookId = Value(intent.getStringExtra("bookId"));
		strNoteId = Value(intent.getStringExtra("noteid"));
		strBookDaoId = Value(intent.getStringExtra("bookdaoid"));
		strPageNum = Value(intent.getStringExtra("pageNum"));
		// Anything but "1", including a missing extra, is treated as PDF (0).
		nFileType = "1".equals(intent.getStringExtra("filetype")) ? 1 : 0;

		// The readers read GoPageNum from the result whichever way this screen is left.
		Intent result = new Intent();
		result.putExtra("GoPageNum", -1);
		// Set before any button is wired, so back and cancel also return code 1 with GoPageNum -1.
		setResult(1, result);

		((TextView) findViewById(R.id.tv_booknoteeditseltext)).setText(Value(intent.getStringExtra("seltext")));
		etNotes = (EditText) findViewById(R.id.et_booknoteedit);
		etNotes.setText(Value(intent.getStringExtra("booknotes")));
		findViewById(R.id.tv_booknoteeditsave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving runs before finish. If the note is missing a toast shows, but the screen
				// still closes.
				SaveNotes(etNotes.getText().toString());
				finish();
			}
		});
		findViewById(R.id.tv_booknoteeditcancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/** 保存笔记文字：替换原来的 &lt;Notes&gt; 部分，空文字时去掉它 */
	private void SaveNotes(String text) {
		ParseNoteXml parse = new ParseNoteXml(this);
		Map<String, Object> note = parse.FindNote(strBookId, strNoteId, strBookDaoId);
		if (note == null) {
			Toast.makeText(getApplicationContext(), "笔记不存在", Toast.LENGTH_SHORT).show();
			return;
		}
		// FindNote may have left another note parsed, so the found one is parsed again here.
		parse.ParseNoteXmlData(note.get("context").toString());
		String data = parse.GetXmlData();
		// Everything from the first <Notes> on is dropped, so the points stay and old text is
		// replaced, not appended.
		int pos = data.indexOf("<Notes>");
		if (pos != -1) {
			data = data.substring(0, pos);
		}
		// Empty text leaves no <Notes> part at all.
		if (text.length() > 0) {
			data = data + "<Notes>" + text + "</Notes>";
		}
		parse.SetXmlData(data);
		// nUpdate 1 also sends the change to the server when the note has a server id.
		parse.SaveNote(note, strPageNum, 1, nFileType);
	}

	private static String Value(String s) {
		return s != null ? s : "";
	}
}
