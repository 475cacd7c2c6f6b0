/*
 * Converts a raw text resource written in a small line-prefix markup into an HTML page held in a
 * buffer. load writes the style header, reads the resource line by line, strips or drops lines by
 * their two-character prefix, and passes each remaining line to parseLine. parseLine dispatches on
 * the first non-blank character to the add helpers. Two flags shared by parseLine, addBullet,
 * addNumber and endParsing track an open bulleted or numbered list. getContent reads the buffer
 * that load creates, so load must run first.
 */
package com.raldefen.utils.text;

import android.content.Context;
import android.content.res.Resources;

import com.raldefen.apps.inputstickutility.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FormattedText {
	
	private String mFileName;
	private StringBuffer mSb;
	private boolean mUnorderedListMode;
	private boolean mOrderedListMode;
	
	public FormattedText(String fileName) {
		mFileName = fileName;
	}

	public String getContent() {
		return mSb.toString();
	}
	
	public boolean load(Context context) {
		mSb = new StringBuffer();
		mSb.append("<html>");
		mSb.append("<head>");
		mSb.append("<style type='text/css'>");
		 
		mSb.append("a {");
		mSb.append("color:#000000;");
		mSb.append("font-size:14px }");
		 
		mSb.append("div.title {");
		mSb.append("color:#287AA9;");
		mSb.append("font-size:18px;");
		mSb.append("font-weight:bold;");
		mSb.append("margin-top:1em;");
		mSb.append("margin-bottom:0.5em;");
		mSb.append("text-align:center }");
		 
		mSb.append("ul {");
		mSb.append("padding-left:15px }");

		mSb.append("ol {");
		mSb.append("padding-left:20px }");
		
		mSb.append("div.list {");
		mSb.append("color:#000000;");
		mSb.append("font-size:14px }");
		 
		mSb.append("</style>");
		mSb.append("</head>");
		mSb.append("<body>");


		
		Resources resources = context.getResources();
		try {
			// The resource is looked up by name in the raw type; an unknown name gives id 0, so
			// openRawResource throws and load returns false.
			int resId = resources.getIdentifier(mFileName, "raw", context.getPackageName());
			InputStream inputStream = resources.openRawResource(resId);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line = reader.readLine();
			while (line != null) {	
				String out = line;
				// "__" and "a_" lines keep their text minus the prefix, so "a_%Setup" becomes a
				// "%Setup" header line.
				if (line.startsWith("__")) {
					out = line.substring(2); //remove prefix
				} else if (line.startsWith("a_")) {
					out = line.substring(2);
				} else if (line.startsWith("i_")) {
					//lines with this prefix are skipped
					out = null;
				}
				if (out != null) {
					parseLine(out.trim(), context);
				}
				line = reader.readLine();
			}
			// Closes any list still open and ends the page; on an exception the buffer is left
			// without its closing tags.
			endParsing();
			reader.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private void parseLine(String line, Context context) {
		if (line.contains("%app_ver")) {
			line = line.replace("%app_ver", context.getString(R.string.app_version));
		}
		// On an empty line firstChar stays 0, which matches no marker, so any open list is closed
		// below.
		boolean nonWhitespaceFound = false;
		char firstChar = 0;
		int i = 0;
		//find first non-whitespace character, i is left at its index
		while ((i <line.length()) && !nonWhitespaceFound) {
			firstChar = line.charAt(i);
			if ((firstChar != '\t') && (firstChar != ' ')) {
				nonWhitespaceFound = true;
			} else {
				i++;
			}
		}
		// A list stays open only while consecutive lines keep its marker; any other line closes it
		// before being rendered.
		if (mUnorderedListMode) {
			if (firstChar != '*') {
				mSb.append("</ul></div>");
				mUnorderedListMode = false;
			}
		}
		if (mOrderedListMode) {
			if (firstChar != '^') {
				mSb.append("</ol></div>");
				mOrderedListMode = false;
			}
		}
		
		if (line.length() == 0) {
			addNewLine();
		} else {
			// The marker is skipped and the rest trimmed, e.g. "% Intro" gives i=1 and header text
			// "Intro".
			if (firstChar == '%') {
				i++;
				if (i <= line.length()) {
					String data = line.substring(i).trim();
					addHeader(data);
				} else {
					addHeader("");
				}				
			} else if (firstChar == '*') {
				i++;				
				if (i <= line.length()) {
					String data = line.substring(i).trim();
					addBullet(data);
				} else {
					addBullet("");
				}	
			} else if (firstChar == '^') {
				i++;				
				if (i <= line.length()) {
					String data = line.substring(i).trim();
					addNumber(data);
				} else {
					addNumber("");
				}		
			} else if (firstChar == '$') {
				i++;				
				if (i <= line.length()) {
					String data = line.substring(i).trim();
					
					addNewLine();
					addImage(data);
					addNewLine();
					addNewLine();
				} else {
					addNewLine();
				}					
			} else {
				// Any unmarked line becomes plain text followed by a break.
				addTextLine(line);
				addNewLine();
			}
		}
	}
	
	private void endParsing() {
		if (mUnorderedListMode) {
			mSb.append("</ul></div>");
			mUnorderedListMode = false;
		}
		if (mOrderedListMode) {
			mSb.append("</ol></div>");
			mOrderedListMode = false;
		}
		mSb.append("</body>");
		mSb.append("</html>");
	}
	
	private void addTextLine(String data) {
		mSb.append("<a>" + data + "</a>\n");
	}

	private void addNewLine() {
		mSb.append("<br>");
	}
	
	private void addHeader(String data) {
		mSb.append("<div class='title'>" + data  + "</div>\n");
	}
	
	private void addImage(String data) {
		mSb.append("<br/>");
		// data is used as a file name under the app's raw resources and drawn at half the page
		// width.
		mSb.append("<p style='text-align:center;'> <img src='file:///android_res/raw/" + data + "' width='50%'> </p>");
	}
	
	private void addBullet(String data){
		// Only the first consecutive bullet opens the list; later ones just add items.
		if (!mUnorderedListMode) {
			mSb.append("<div class='list'><ul>");
			mUnorderedListMode = true;
		}
		mSb.append("<li>" + data + "</li>");
	}
	
	private void addNumber(String data){
		if (!mOrderedListMode) {
			mSb.append("<div class='list'><ol>");
			mOrderedListMode = true;
		}
		mSb.append("<li>" + data + "</li>");
	}	

}
