/*
 * Wraps one JCo function module and converts its parameters to and from dom4j XML. Callers first
 * pass an input document to setXml, which fills the import, changing and tables lists of the
 * function. Then execute calls the function on the destination and turns the changing, export and
 * tables lists into a result document. The function object is shared state: getFunction loads it
 * lazily by name, and execute drops it afterwards so that the next cycle starts from a newly
 * fetched function.
 */
package org.talend.sap.impl.model.bapi;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoTable;

import java.util.Base64;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.dom.DOMCDATA;
import org.dom4j.dom.DOMDocument;
import org.dom4j.dom.DOMElement;
import org.dom4j.tree.DefaultText;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.model.bapi.parameter.SAPParameterListType;
import org.talend.sap.model.bapi.ISAPBapiTemplate;

public class SAPBapiTemplate implements ISAPBapiTemplate {
	
	protected final JCoDestination destination;
	protected final JCoRepository repository;
	/**
	 * Not final: execute sets it to null and getFunction reloads it, so it holds input values only
	 * between setXml and execute.
	 */
	private JCoFunction function;
	/**
	 * Cached in the constructor so the function can be fetched again, and errors can be labelled,
	 * after the function has been dropped.
	 */
	private final String functionName;

	public SAPBapiTemplate(JCoDestination destination, JCoRepository repository, JCoFunction function) {
		this.destination = destination;
		this.repository = repository;
		this.function = function;
		this.functionName = function.getName();
	}

	@Override
	public Document execute() throws SAPException {
		try {
			getFunction().execute(destination);
			
			return toXml();
		} catch (JCoException e) {
			throw SAPUtil.createExceptionBuilder(e)
				.errorCode(SAPException.ERROR_BAPI_CALL)
				.bapiName(functionName)
				.build();
		} finally {
			// Runs on success and on failure, so no input values from this call carry over into
			// the next setXml/execute cycle.
			function = null;
		}
	}
	
	public JCoFunction getFunction() throws SAPException {
		if (function != null) {
			return function;
		}
		
		try {
			function = repository.getFunction(functionName);
			// A null from the repository is turned into a not-found JCoException so that it maps
			// to the same error code as a not-found reported by JCo.
			if (function == null) {
				throw new JCoException(JCoException.JCO_ERROR_FUNCTION_NOT_FOUND, String.format("Function module '%s' not found!", functionName));
			}
		} catch (JCoException e) {
			final int errorCode;
			// Only a not-found group means the BAPI is missing; any other JCo failure is reported
			// as a communication error.
			if (e.getGroup() == JCoException.JCO_ERROR_FUNCTION_NOT_FOUND) {
				errorCode = SAPException.ERROR_BAPI_NOT_AVAILABLE;
			} else {
				errorCode = SAPException.ERROR_COMMUNICATION;
			}
			
			throw SAPUtil.createExceptionBuilder(e)
				.errorCode(errorCode)
				.bapiName(functionName)
				.build();
		}
		
		return function;
	}
	
	@Override
	public String getName() {
		return functionName;
	}
	
	@Override
	public void setXml(Document document) throws SAPException {
		processXmlRoot(document);
	}
	
	protected void processParameterList(SAPParameterListType parameterListType, Element root) throws SAPException {
		// The element is built up front but only attached to the root when the function has a list
		// of this kind.
		final DOMElement element = new DOMElement(parameterListType.tagName());
		
		final JCoParameterList parameterList;
		switch (parameterListType) {
		case CHANGING:
			parameterList = getFunction().getChangingParameterList();
			break;
		case EXPORT:
			parameterList = getFunction().getExportParameterList();
			break;
		case TABLES:
			parameterList = getFunction().getTableParameterList();
			break;
		// IMPORT reaches this branch, so input parameters never appear in the result XML.
		default:
			parameterList = null;
			break;
		}
		
		if (parameterList != null) {
			root.add(element);
			processRecord(parameterList, element);
		}
		
	}
	
	protected void processRecord(JCoRecord record, Element parent) {
		if (record == null) {
			return;
		}
		
		final JCoMetaData recordMetaData = record.getMetaData();
		for (int i = 0; i < recordMetaData.getFieldCount(); ++i) {
			final String recordName = recordMetaData.getName(i);
			// A field with an empty name gets the default table parameter name from SAPUtil; other
			// names pass through replaceNamespace so they can be used as element names.
			final DOMElement element = new DOMElement(recordName.isEmpty()? SAPUtil.getTableParameterDefaultName() : SAPUtil.replaceNamespace(recordName));
			
			if (recordMetaData.isStructure(i)) {
				parent.add(element);
				processRecord(record.getStructure(recordName), element);
			} else if (recordMetaData.isTable(i)) {
				parent.add(element);
				final JCoTable table = record.getTable(recordName);
				// setRow moves the table's cursor, so the recursive processRecord(table, item)
				// reads the fields of row j; each row becomes one "item" child.
				for (int j = 0; j < table.getNumRows(); ++j) {
					table.setRow(j);
					final DOMElement item = new DOMElement("item");
					element.add(item);
					processRecord(table, item);
				}
			} else {
				// Uninitialized fields, invalid dates and invalid times produce no element at all,
				// and neither do other fields whose XML text is empty.
				if (record.isInitialized(recordName)) {
					final String text = record.toXML(recordName);
					if (recordMetaData.getType(recordName) == JCoMetaData.TYPE_DATE) {
						if (!SAPUtil.isInvalidDate(text)) {
							element.setText(text);
							parent.add(element);
						}
					} else if (recordMetaData.getType(recordName) == JCoMetaData.TYPE_TIME) {
						if (!SAPUtil.isInvalidTime(text)) {
							element.setText(text);
							parent.add(element);
						}
					} else {
						if (!text.isEmpty()) {
							// CHAR and STRING values are written as CDATA from getString rather
							// than toXML, so markup characters in them survive unescaped.
							if (recordMetaData.getType(recordName) == JCoMetaData.TYPE_CHAR || recordMetaData.getType(recordName) == JCoMetaData.TYPE_STRING) {
								element.add(new DOMCDATA(record.getString(recordName)));
							} else {
								element.setText(text);
							}
							parent.add(element);
						}
					}
				}
			}
		}
	}
	
	protected void processXmlRoot(Document document) throws SAPException {
		final Element rootElement = document.getRootElement();
		// Text nodes, such as the whitespace between elements, are skipped; each element child
		// must be named INPUT, CHANGING, TABLES or OUTPUT.
		for (int i = 0; i < rootElement.nodeCount(); ++i) {
			final Node node = rootElement.node(i);
			if (node instanceof DefaultText) {
				continue;
			}
			
			final JCoFunction function = getFunction();
			
			final String tagName = node.getName();
			try {
				// An unknown tag makes getByTagName throw IllegalArgumentException, which the
				// catch below turns into a malformed-input error.
				switch (SAPParameterListType.getByTagName(tagName)) {
				case CHANGING:
					processXmlNode((Element) node, function.getChangingParameterList());
					break;
				case TABLES:
					final JCoParameterList parameterList = function.getTableParameterList();
					if (parameterList == null) {
						throw SAPException.newBuilder()
							.errorCode(-1)
							.errorGroup(-1)
							.errorMessage(String.format("Encountered parameters of type '%s', but the BAPI has no tables parameter list - please check the parameter types", node.getName()))
							.bapiName(functionName)
							.build();
					} else {
						processXmlNode((Element) node, parameterList);
					}
					break;
				case IMPORT:
					processXmlNode((Element) node, function.getImportParameterList());
					break;
				// OUTPUT sections in the input are accepted and ignored, because export parameters
				// are only read after execution.
				case EXPORT:
				default:
					break;
				}
			} catch (IllegalArgumentException e) {
				throw SAPException.newBuilder()
					.errorCode(SAPException.ERROR_BAPI_INPUT_MALFORMED)
					.errorMessage(String.format("Encountered unknown parameter type %s under XML root.", tagName))
					.bapiName(functionName)
					.build();
			}
		}
	}
	
	protected void processXmlNode(Node ancestorNode, JCoRecord record) throws SAPException {
		if (record == null) {
			return;
		}
		
		if (!(ancestorNode instanceof Element)) {
			throw SAPException.newBuilder()
				.errorCode(SAPException.ERROR_BAPI_INPUT_MALFORMED)
				.errorMessage(String.format("Encountered node that should be an element node: %s", ancestorNode.getName()))
				.bapiName(functionName)
				.build();
		}
		
		final JCoMetaData recordMetaData = record.getMetaData();
		for (int i = 0; i < ((Element)ancestorNode).nodeCount(); ++i) {
			final Node node = ((Element)ancestorNode).node(i);
			if (node instanceof DefaultText) {
				continue;
			}
			
			String nodeName = node.getName();
			// A leading underscore marks a name written in replaced-namespace form, so
			// SAPUtil.resolveNamespace turns it back into the field name before the lookup.
			if (nodeName.charAt(0) == '_') {
				nodeName = SAPUtil.resolveNamespace(nodeName);
			}
			
			// An unknown field aborts the whole input; the message uses the original node name,
			// not the resolved name.
			if (!recordMetaData.hasField(nodeName)) {
				throw SAPException.newBuilder()
					.errorCode(SAPException.ERROR_BAPI_FIELD_INVALID)
					.errorMessage(String.format("Encountered unknown parameter or field for node: %s", node.getName()))
					.bapiName(functionName)
					.build();
			}
			
			if (recordMetaData.isTable(nodeName)) {
				JCoTable table = record.getTable(nodeName);
				// Each element child appends one row; appendRow also moves the cursor to that row,
				// so the recursive call fills the new row. For example, three item children give
				// three rows.
				for (int j = 0; j < ((Element) node).nodeCount(); ++j) {
					Node child = ((Element) node).node(j);
					if (child instanceof DefaultText) {
						continue;
					}
					
					table.appendRow();
					
					processXmlNode(child, table);
				}
			} else if (recordMetaData.isStructure(nodeName)) {
				processXmlNode(node, record.getStructure(nodeName));
			} else {
				try {
					// Binary fields expect Base64 text, which is decoded to bytes before it is
					// set; all other types pass the raw text on for JCo to convert.
					if (recordMetaData.getType(nodeName) == JCoMetaData.TYPE_XSTRING || recordMetaData.getType(nodeName) == JCoMetaData.TYPE_BYTE) {
						record.setValue(nodeName, Base64.getDecoder().decode(node.getText()));
					} else {
						record.setValue(nodeName, node.getText());
					}
				} catch (JCoRuntimeException e) {
					throw SAPUtil.createExceptionBuilder(e)
						.errorCode(SAPException.ERROR_BAPI_INPUT_MALFORMED)
						.errorMessage(String.format("Value '%s' of node '%s' could not be converted to JCo internal format.", node.getText(), nodeName))
						.bapiName(functionName)
						.build();
				} catch (IllegalArgumentException e) {
					// text that is no Base64 is reported here, not as an unknown parameter type
					throw SAPException.newBuilder()
						.errorCode(SAPException.ERROR_BAPI_INPUT_MALFORMED)
						.errorMessage(String.format("Value '%s' of node '%s' could not be converted to JCo internal format.", node.getText(), nodeName))
						.bapiName(functionName)
						.build();
				}
			}
		}
	}
	
	protected Document toXml() throws SAPException {
		final DOMDocument document = new DOMDocument();
		// The root element is named after the function; its children are emitted in CHANGING,
		// EXPORT, TABLES order.
		final DOMElement rootNode = new DOMElement(SAPUtil.replaceNamespace(functionName));
		
		document.add(rootNode);
		
		processParameterList(SAPParameterListType.CHANGING, document.getRootElement());
		processParameterList(SAPParameterListType.EXPORT, document.getRootElement());
		processParameterList(SAPParameterListType.TABLES, document.getRootElement());
		
		return document;
	}

}
