/*
 * Static helpers that parse XML from files or streams into DOM documents, build empty documents
 * with a single root element, write documents to streams or files, and escape strings for text and
 * attributes. Every overload funnels into one parsing method, one creating method and one writing
 * method, with namespace awareness on and validation off by default. Parser and transformer
 * failures are wrapped in XMLException, while I/O errors reach the caller as IOException.
 */
package net.obvitro.utils.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLFactory {
	/**
	 * Output encoding for every write; it is public and non-final, so changing it affects all
	 * later writes.
	 */
	public static String ENCODING = "UTF-8";
	
	//--------------------
	// loading documents
	//--------------------
	
	public static Document read(String filename) throws XMLException, IOException {
		return read(filename, true, false);
	}
	
	public static Document read(String filename, boolean namespaceAware, boolean validating) throws XMLException, IOException {
		return read(new File(filename),namespaceAware,validating);
	}
	
	public static Document read(File file) throws XMLException, IOException {
		return read(file, true, false);
	}
	
	public static Document read(File file, boolean namespaceAware, boolean validating) throws XMLException, IOException {
		// The stream opened here is closed here once parsing has returned or failed.
		try (FileInputStream fis = new FileInputStream(file)) {
			// The absolute path serves as the system id, giving relative references in the file a
			// base, and afterwards also as the document URI.
			Document result = read(fis, namespaceAware, validating, file.getAbsolutePath());
			result.setDocumentURI(file.getAbsolutePath());
			return result;
		}
	}
	
	public static Document read(InputStream is) throws XMLException, IOException {
		return read(is, true, false);
	}
	
	public static Document read(InputStream is, boolean namespaceAware, boolean validating) throws XMLException, IOException {
		return read(is, namespaceAware, validating, null);
	}
	
	public static Document read(InputStream is,boolean namespaceAware, boolean validating, String systemId) throws XMLException, IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(namespaceAware);
			factory.setValidating(validating);
			// Coalescing merges CDATA sections into the text around them, so readers see one text
			// node per run of character data.
			factory.setCoalescing(true);
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource input = new InputSource(is);
			// The stream-only overloads pass null here, which leaves relative references without a
			// base.
			input.setSystemId(systemId);
			// SAXException from malformed input is wrapped below, while an IOException from the
			// stream passes out unchanged.
			return builder.parse(input);
		} catch (SAXException e) {
			throw new XMLException(e);
		} catch (ParserConfigurationException e) {
			throw new XMLException(e);
		}
	}
	
	//--------------------
	// creating documents
	//--------------------
	
	public static Document create(String rootelement) throws XMLException {
		return create(null,rootelement,true,false);
	}
	
	public static Document create(String rootnamespace,String rootelement) throws XMLException {
		return create(rootnamespace,rootelement,true,false);
	}
	
	public static Document create(String rootelement, boolean namespaceAware, boolean validating) throws XMLException {
		return create(null,rootelement,namespaceAware,validating);
	}
	
	public static Document create(String rootnamespace,String rootelement, boolean namespaceAware, boolean validating) throws XMLException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(namespaceAware);
			factory.setValidating(validating);
			factory.setCoalescing(true);
			Document result = factory.newDocumentBuilder().newDocument();
			// With a null namespace, as the shorter overloads pass, the root element is created
			// without a namespace.
			Element root = result.createElementNS(rootnamespace,rootelement);
			result.appendChild(root);
			return result;
		} catch (ParserConfigurationException e) {
			throw new XMLException(e);
		}
	}
	
	//--------------------
	// writing documents
	//--------------------
	
	public static void write(Document doc, String filename) throws XMLException, IOException {
		write(doc,filename,true);
	}
	
	public static void write(Document doc, String filename, boolean indent) throws XMLException, IOException {
		// The stream opened here is closed by the overload below once the transform finishes, and
		// here too if it fails.
		try (FileOutputStream out = new FileOutputStream(filename)) {
			write(doc,out,indent);
		}
	}
	
	public static void write(Document doc, OutputStream out) throws XMLException, IOException {
		write(doc,out,true);
	}
	
	public static void write(Document doc, OutputStream out, boolean indent) throws XMLException, IOException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource dsource = new DOMSource(doc);
			StreamResult sresult = new StreamResult(out);
			transformer.setOutputProperty(OutputKeys.ENCODING,ENCODING);
			transformer.setOutputProperty(OutputKeys.METHOD,"xml");
			if (indent) {
				transformer.setOutputProperty(OutputKeys.INDENT,"yes");
				// The JDK's built-in transformer honours this key; it asks for four spaces per
				// nesting level.
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			} else {
				transformer.setOutputProperty(OutputKeys.INDENT,"no");
			}
			transformer.transform(dsource, sresult);
			// The caller's stream is closed too, so nothing can be appended to it after the
			// document.
			out.close();
		} catch (TransformerException e) {
			throw new XMLException(e);
		}
	}
	
	//--------------------
	// escaping
	//--------------------
	
	public static String escapeText(String text) {
		// Ampersands go first; if replaced later, the & in a freshly made &lt; would become
		// &amp;lt;. Example: a<b&c becomes a&lt;b&amp;c.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	public static String escapeAttribute(String value) {
		// Both quote characters are escaped on top of text escaping, so the result fits in single-
		// or double-quoted attributes.
		return escapeText(value).replace("'", "&apos;").replace("\"", "&quot;");
	}
}
