/*
 * Checks the wire rules the server link depends on, with no live server. GeneralLineReader must
 * split a character stream on a terminator that can be changed. CommsActivity must build XML
 * messages whose attribute values survive a real XML parser, and Hello messages with the right
 * attributes. FlowState must map status names and numbers both ways. The Trickle reader hands out
 * one character per read, so the line reader has to hold partial terminators across reads.
 */
package com.evdelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evdelix.activity.CommsActivity;
import com.evdelix.activity.FlowState;
import com.evdelix.comms.GeneralLineReader;
import com.evdelix.util.StateNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * The rules the server link rests on: message framing, message building and flow state names.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

	/** Hands out one character per read, as a slow link does. */
	static class Trickle extends Reader {
		final String text;
		/**
		 * Index of the next character to hand out; it only grows, so the reader cannot be rewound.
		 */
		int at = 0;

		Trickle(String text) {
			this.text = text;
		}

		@Override
		public int read(char[] buf, int off, int len) {
			// Returning -1 once the text is used up is how readLine sees the end of the stream.
			if (at >= text.length()) {
				return -1;
			}
			// Writes a single character whatever len asks for, so a two-character terminator such
			// as "||" is always split across reads.
			buf[off] = text.charAt(at++);
			return 1;
		}

		@Override
		public void close() {
		}
	}

	/**
	 * Frames messages on NUL, the same terminator the loopback servers in RedirectTest put after
	 * each reply.
	 */
	private static GeneralLineReader nulReader(Reader in) {
		GeneralLineReader reader = new GeneralLineReader(in);
		reader.setInputTerminator("\0");
		return reader;
	}

	@Test
	public void nulTerminatedMessagesSplitGluedAndUnterminated() throws Exception {
		// The doubled NUL yields an empty string rather than being skipped. Text left at the end
		// of the stream with no terminator is still returned as a last message before null.
		GeneralLineReader glued = nulReader(new StringReader("<a x=\"1\" />\0<b />\0\0tail"));
		assertEquals("<a x=\"1\" />", glued.readLine());
		assertEquals("<b />", glued.readLine());
		assertEquals("", glued.readLine());
		assertEquals("tail", glued.readLine());
		assertNull(glued.readLine());

		GeneralLineReader trickled = nulReader(new Trickle("<Ping />\0<Bye />\0"));
		assertEquals("<Ping />", trickled.readLine());
		assertEquals("<Bye />", trickled.readLine());
		assertNull(trickled.readLine());

		// Scanning "a|b||c|||d" from the left, "a|b" ends at the first pair and "c" ends at the
		// next pair. The third bar is left over to start "|d", so a match is taken from its first
		// bar and matches never overlap.
		GeneralLineReader pairs = new GeneralLineReader(new Trickle("a|b||c|||d"));
		pairs.setInputTerminator("||");
		assertEquals("a|b", pairs.readLine());
		assertEquals("c", pairs.readLine());
		assertEquals("|d", pairs.readLine());

		// Setting a new terminator replaces NUL rather than adding to it, so after switching to
		// newline the NUL stays inside "a\0b".
		GeneralLineReader lines = nulReader(new StringReader("a\0b\nc"));
		lines.setInputTerminator("\n");
		assertEquals("a\0b", lines.readLine());
		assertEquals("c", lines.readLine());
	}

	@Test
	public void makeMessageEscapesValuesAndParsesBack() throws Exception {
		// With no attributes the message is the name in a self-closing tag.
		assertEquals("<Bye />", CommsActivity.makeMessage("Bye"));
		assertTrue(CommsActivity.makeMessage("Bye").startsWith("<Bye "));
		// Arguments after the element name are attribute name and value pairs. The value holds all
		// five XML special characters, and parsing the result with the platform DOM parser shows
		// escapeXML's output gives back exactly the original text.
		String xml = CommsActivity.makeMessage("error", "message", "a<b & \"c\" 'd'>", "stack", "x");
		Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		assertEquals("error", e.getNodeName());
		assertEquals("a<b & \"c\" 'd'>", e.getAttribute("message"));
		assertEquals("x", e.getAttribute("stack"));
		// A null value escapes to an empty string instead of throwing.
		assertEquals("", CommsActivity.escapeXML(null));
	}

	@Test
	public void helloNamesTheClientAndOnlyAQuickCheckCarriesTheNumber() throws Exception {
		// One normal Hello with no number and one quick check with a number. The clientID parsed
		// from the check must appear verbatim in the normal Hello, so both carry the same client
		// identity.
		String hello = CommsActivity.makeHello(Host.app(), "Hello", "0.2.2", null);
		String check = CommsActivity.makeHello(Host.app(), "Hello", "QUICKCHECK", "08001234567");
		Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(check))).getDocumentElement();
		assertEquals("QUICKCHECK", e.getAttribute("version"));
		assertEquals("08001234567", e.getAttribute("number"));
		assertEquals(Settings.appVersion, e.getAttribute("appVersion"));
		assertTrue(hello.contains("clientID=\"" + e.getAttribute("clientID") + "\""));
		// A null number leaves the number attribute out entirely rather than writing it empty.
		assertTrue(!hello.contains("number="));
	}

	@Test
	public void flowStateNamesBothWaysAndUnknownOnes() throws Exception {
		// Negative codes are valid too, as -10 for AGENTHUNGUP shows.
		assertEquals(3, FlowState.getCodeNumber("WAITINGOFFHOLD"));
		assertEquals(11, FlowState.getCodeNumber("DONE"));
		assertEquals("WAITINGOFFHOLD", FlowState.getCodeName(3));
		assertEquals("AGENTHUNGUP", FlowState.getCodeName(-10));
		// Two FlowState objects with the same code count as one in a HashSet, so equals and
		// hashCode go by the code.
		assertEquals(1, new HashSet<>(Arrays.asList(new FlowState(3), new FlowState(3))).size());
		// Unknown names and unknown codes both throw StateNotFoundException rather than returning
		// a default.
		try {
			FlowState.getCodeNumber("NOSUCHSTATUS");
			fail("unknown status");
		} catch (StateNotFoundException expected) {
		}
		try {
			FlowState.getCodeName(99);
			fail("unknown code");
		} catch (StateNotFoundException expected) {
		}
	}
}
