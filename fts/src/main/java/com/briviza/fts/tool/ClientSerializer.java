/*
 * Turns command queries into XML text and parses the server's XML answer into CommandResponse
 * objects, using the JDK DOM and transformer APIs. marshallCommandQuery writes a commandQuery
 * element with one param child per non-null parameter. unmarshallCommandResponse reads the
 * commandName and succeed attributes, the first error and the first output; for list outputs,
 * readElement turns each element tag into a file, directory or link object. Failures while
 * building, serializing or parsing the XML surface as INTERNAL_ERROR.
 */
package com.briviza.fts.tool;

import com.briviza.fts.bean.CommandQuery;
import com.briviza.fts.bean.CommandResponse;
import com.briviza.fts.bean.CommandResponseBoolean;
import com.briviza.fts.bean.CommandResponseError;
import com.briviza.fts.bean.CommandResponseList;
import com.briviza.fts.bean.CommandResponseString;
import com.briviza.fts.element.FtsDirElement;
import com.briviza.fts.element.FtsDirectory;
import com.briviza.fts.element.FtsFile;
import com.briviza.fts.element.FtsSymLink;
import com.briviza.fts.exception.ApplicationErrorCode;
import com.briviza.fts.exception.ApplicationException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Writes the command queries and reads the command responses exchanged with the FTS server, in XML:
 * 
 * <pre>
 * &lt;commandQuery name="list"&gt;&lt;param name="directoryPath"&gt;/&lt;/param&gt;&lt;/commandQuery&gt;
 * &lt;commandResponse commandName="list" succeed="yes"&gt;
 *   &lt;error code="1"&gt;message&lt;/error&gt;
 *   &lt;output type="string|boolean|list"&gt;value, or element tags&lt;/output&gt;
 * &lt;/commandResponse&gt;
 * &lt;element type="FILE|DIR|LINK" fullPath="" size="" lastModificationDate="" targetFullPath=""/&gt;
 * </pre>
 */
public final class ClientSerializer
{
	private ClientSerializer()
	{
	}

	public static String marshallCommandQuery(CommandQuery query) throws ApplicationException
	{
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement("commandQuery");
			root.setAttribute("name", query.getName());
			document.appendChild(root);
			// Params are written in the map's iteration order. An entry with a null value is
			// skipped, so that parameter is absent from the query rather than sent as an empty
			// tag.
			Iterator it = query.getParams().entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				if (entry.getValue() != null) {
					Element param = document.createElement("param");
					param.setAttribute("name", (String) entry.getKey());
					param.setTextContent((String) entry.getValue());
					root.appendChild(param);
				}
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Without the declaration the returned string starts directly with the commandQuery
			// element.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			// the query is sent in ISO-8859-1: other characters are written as character references
			transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			// Any failure, including a ClassCastException from a key or value that is not a
			// String, is wrapped with its cause kept.
			throw new ApplicationException(ApplicationErrorCode.INTERNAL_ERROR, e);
		}
	}

	public static CommandResponse unmarshallCommandResponse(String xml) throws ApplicationException
	{
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// the answer may not make the parser read external DTDs, entities or schemas
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			root = factory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new ApplicationException(ApplicationErrorCode.INTERNAL_ERROR, e);
		}
		// DOM getAttribute returns an empty string for a missing attribute, so commandName and
		// succeed are never null here.
		CommandResponse response = new CommandResponse(root.getAttribute("commandName"));
		response.setSucceed(root.getAttribute("succeed"));

		// getElementsByTagName searches every descendant, so an error tag nested at any depth
		// counts, and only the first one is read. A missing or non-numeric code makes
		// Integer.parseInt throw a NumberFormatException, which is not wrapped into an
		// ApplicationException.
		NodeList errors = root.getElementsByTagName("error");
		if (errors.getLength() > 0) {
			Element error = (Element) errors.item(0);
			response.setError(new CommandResponseError(Integer.parseInt(error.getAttribute("code")), error
					.getTextContent()));
		}

		NodeList outputs = root.getElementsByTagName("output");
		if (outputs.getLength() > 0) {
			Element output = (Element) outputs.item(0);
			String type = output.getAttribute("type");
			if (type.equals("boolean")) {
				// Boolean.parseBoolean gives true only for the text "true" in any letter case; any
				// other text, including "true" with surrounding whitespace, gives false.
				response.setOutput(new CommandResponseBoolean(Boolean.parseBoolean(output.getTextContent())));
			} else if (type.equals("list")) {
				CommandResponseList list = new CommandResponseList();
				// Collects element tags at any depth inside the output, in document order, so the
				// list keeps the server's order.
				NodeList elements = output.getElementsByTagName("element");
				for (int i = 0; i < elements.getLength(); i++) {
					list.addItem(readElement((Element) elements.item(i)));
				}
				response.setOutput(list);
			} else {
				response.setOutput(new CommandResponseString(output.getTextContent()));
			}
		}
		return response;
	}

	private static FtsDirElement readElement(Element tag)
	{
		// A type equal to neither FtsFile.TYPE nor FtsDirectory.TYPE, including an empty one, is
		// read as a symbolic link with targetFullPath as its target.
		String type = tag.getAttribute("type");
		FtsDirElement element;
		if (type.equals(FtsFile.TYPE)) {
			element = new FtsFile(tag.getAttribute("fullPath"));
		} else if (type.equals(FtsDirectory.TYPE)) {
			element = new FtsDirectory(tag.getAttribute("fullPath"));
		} else {
			element = new FtsSymLink(tag.getAttribute("fullPath"), tag.getAttribute("targetFullPath"));
		}
		// Both size and lastModificationDate must be numeric on every element; an empty attribute
		// makes Long.parseLong throw a NumberFormatException.
		element.setSize(Long.parseLong(tag.getAttribute("size")));
		element.setLastModificationDate(Long.parseLong(tag.getAttribute("lastModificationDate")));
		return element;
	}
}
