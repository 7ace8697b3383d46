package cn.com.albetor.ezmap.map;

import java.util.Vector;

/**
 * Reads the small HTML pages of reply 0x37 (already lower-cased by MapProtocol.parseHtml).
 * parse returns a Vector of four elements:
 * <ol>
 * <li>the title: the text of &lt;title&gt;, or "" when there is none;</li>
 * <li>the text: the body with its tags dropped, &lt;br&gt; and &lt;p&gt; as line breaks, link texts
 * left out;</li>
 * <li>the links as a String[] in groups of three: tag name "a", href value, link text; for
 * example &lt;a href="12"&gt;医院&lt;/a&gt; gives "a", "12", "医院";</li>
 * <li>the body as it was sent, between &lt;body&gt; and &lt;/body&gt;.</li>
 * </ol>
 */
public final class HtmlParser {

	public final Vector parse(String html) {
		String title = "";
		// Only the first title is used, and tags inside it are stripped.
		int t = html.indexOf("<title>");
		if (t != -1) {
			int e = html.indexOf("</title>", t);
			if (e != -1) {
				title = stripTags(html.substring(t + "<title>".length(), e)).trim();
			}
		}

		// The body runs from <body> to </body>; a missing tag takes the start or end of the page.
		int start = html.indexOf("<body>");
		// Without a body tag the whole page from its start counts as the body.
		start = start == -1 ? 0 : start + "<body>".length();
		int end = html.indexOf("</body>", start);
		if (end == -1)
			end = html.length();
		String body = html.substring(start, end);

		StringBuffer text = new StringBuffer();
		Vector links = new Vector();
		int i = 0;
		while (i < body.length()) {
			char c = body.charAt(i);
			if (c != '<') {
				text.append(c);
				i++;
				continue;
			}
			// An unclosed '<' ends the scan, and the rest of the body is dropped.
			int close = body.indexOf('>', i);
			if (close == -1)
				break;
			// Tags are matched after trim, so "br/" also counts as a break. Any other tag, closing
			// tags included, is dropped without leaving text.
			String tag = body.substring(i + 1, close).trim();
			i = close + 1;
			if (tag.startsWith("br") || tag.equals("p") || tag.startsWith("p ") || tag.equals("/p")) {
				text.append('\n');
			} else if (tag.equals("a") || tag.startsWith("a ")) {
				// The link text runs to the first "</a>"; without one it takes the rest of the
				// body.
				int endA = body.indexOf("</a>", i);
				if (endA == -1)
					endA = body.length();
				links.addElement("a");
				links.addElement(attribute(tag, "href"));
				links.addElement(stripTags(body.substring(i, endA)).trim());
				// min keeps i within the body when the closing tag is missing.
				i = Math.min(body.length(), endA + "</a>".length());
			}
		}

		String[] entries = new String[links.size()];
		links.copyInto(entries);

		Vector result = new Vector(4);
		result.addElement(title);
		// trim also drops line breaks at the start and end.
		result.addElement(text.toString().trim());
		result.addElement(entries);
		result.addElement(body);
		return result;
	}

	/**
	 * The value of name="..." (quotes optional) inside a tag, or "" when it is absent.
	 */
	private static String attribute(String tag, String name) {
		// There must be no space around '=', and only the first match in the tag counts.
		int p = tag.indexOf(name + "=");
		if (p == -1)
			return "";
		p += name.length() + 1;
		if (p >= tag.length())
			return "";
		char q = tag.charAt(p);
		int e;
		if (q == '"' || q == '\'') {
			p++;
			e = tag.indexOf(q, p);
		} else {
			// An unquoted value ends at the next space; a value with no end takes the rest of the
			// tag.
			e = tag.indexOf(' ', p);
		}
		if (e == -1)
			e = tag.length();
		return tag.substring(p, e);
	}

	private static String stripTags(String s) {
		StringBuffer buf = new StringBuffer();
		boolean inTag = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A stray '>' outside a tag is dropped as well.
			if (c == '<') {
				inTag = true;
			} else if (c == '>') {
				inTag = false;
			} else if (!inTag) {
				buf.append(c);
			}
		}
		return buf.toString();
	}
}
