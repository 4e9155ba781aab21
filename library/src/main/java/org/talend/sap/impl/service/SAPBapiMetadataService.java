/*
 * Lists BAPIs and BAPI groups by running the RFC_FUNCTION_SEARCH and RFC_GROUP_SEARCH functions,
 * and builds metadata for one BAPI that carries two XSD strings for its input and output
 * parameters. getBapiMetadata loads the function interface from the connection's repository, then
 * buildInputXsd and buildOutputXsd sort each parameter into CHANGING, IMPORT, EXPORT or TABLES
 * wrappers under a root element named after the function. addParameter recurses through structures
 * and tables using record metadata from the repository, so nested types become nested
 * element/complexType/all trees in the xs namespace. Whether structures and tables get a preceding
 * XML comment naming their record type is fixed once, at construction.
 */
package org.talend.sap.impl.service;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoTable;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.dom4j.dom.DOMComment;
import org.dom4j.dom.DOMDocument;
import org.dom4j.dom.DOMElement;
import org.dom4j.dom.DOMNamespace;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnection;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.model.bapi.SAPBapi;
import org.talend.sap.impl.model.bapi.SAPBapiGroup;
import org.talend.sap.impl.model.bapi.SAPBapiMetadata;
import org.talend.sap.impl.model.bapi.parameter.SAPParameterListType;
import org.talend.sap.model.bapi.ISAPBapi;
import org.talend.sap.model.bapi.ISAPBapiGroup;
import org.talend.sap.model.bapi.ISAPBapiMetadata;
import org.talend.sap.service.ISAPBapiMetadataService;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SAPBapiMetadataService extends AbstractSAPService implements ISAPBapiMetadataService {

	/**
	 * Read once in the constructor from the connection properties, so later property changes do
	 * not affect an existing instance.
	 */
	private final boolean includeComments;
	
	/**
	 * Creates a new service instance with given connection.
	 * 
	 * @param connection	the connection
	 */
	public SAPBapiMetadataService(SAPConnection connection) {
		super(connection);
		
		// Must run after super(connection), because includeComments() reads the properties of the
		// stored connection.
		includeComments = includeComments();
	}

	@Override
	public List<ISAPBapi> getBapisByGroup(ISAPBapiGroup group) throws SAPException {
		
		if (group == null) {
			throw new IllegalArgumentException("The given BAPI group is null.");
		}
		
		return getBapisByGroupName(group.getName());
	}

	@Override
	public List<ISAPBapi> getBapisByGroupName(String groupName) throws SAPException {
		
		if (groupName == null) {
			throw new IllegalArgumentException("The given BAPI group name is null.");
		}
		
		if (groupName.isEmpty()) {
			throw new IllegalArgumentException("The given BAPI group name is empty.");
		}
		
		// Passes null as the name condition; searchBapis turns it into "*" when isAll accepts it.
		return searchBapis(null, groupName);
	}

	@Override
	public ISAPBapiMetadata getBapiMetadata(ISAPBapi bapi) throws SAPException {
		
		if (bapi == null) {
			throw new IllegalArgumentException("The given BAPI is null.");
		}
		
		JCoListMetaData listMetaData;
		
		try {
			listMetaData = connection.getRepository().getFunctionInterface(bapi.getName());
		} catch (JCoException e) {
			
			int errorCode;
			
			// 123: function not found
			if (e.getGroup() == JCoException.JCO_ERROR_FUNCTION_NOT_FOUND) {
				errorCode = SAPException.ERROR_BAPI_NOT_AVAILABLE;
			} else {
				errorCode = SAPException.ERROR_COMMUNICATION;
			}
			
			throw SAPUtil.createExceptionBuilder(e)
				.errorCode(errorCode)
				.bapiName(bapi.getName()).build();
		}
		
		// When called through getBapiMetadataByName, the caller's SAPBapi was built from the name
		// alone, so only the name is known from the caller.
		SAPBapiMetadata metadata = new SAPBapiMetadata(connection.getRepository(), listMetaData);
		metadata.setDescription(bapi.getDescription());
		metadata.setGroupName(bapi.getGroupName());
		metadata.setName(bapi.getName());
		metadata.setInputXsd(buildInputXsd(listMetaData));
		metadata.setOutputXsd(buildOutputXsd(listMetaData));
		
		return metadata;
	}

	@Override
	public ISAPBapiMetadata getBapiMetadataByName(String bapiName) throws SAPException {
		
		if (bapiName == null) {
			throw new IllegalArgumentException("The given BAPI name is null.");
		}
		
		if (bapiName.isEmpty()) {
			throw new IllegalArgumentException("The given BAPI name is empty.");
		}
		
		return getBapiMetadata(new SAPBapi(bapiName));
	}

	@Override
	public List<ISAPBapi> searchBapis(String conditionOnName, String conditionOnGroupName) throws SAPException {
		
		final JCoFunction function = getFunction("RFC_FUNCTION_SEARCH");
		
		// A condition that isAll accepts is replaced by the SAP wildcard "*".
		conditionOnName = isAll(conditionOnName) ? "*" : conditionOnName;
		conditionOnGroupName = isAll(conditionOnGroupName) ? "*" : conditionOnGroupName;
		
		JCoParameterList parameter = function.getImportParameterList();
		parameter.setValue("FUNCNAME", conditionOnName);
		parameter.setValue("GROUPNAME", conditionOnGroupName);
		parameter.setValue("LANGUAGE", connection.getDestination().getLanguage().toUpperCase());
		
		boolean noFunctionFound = false;
		
		try {
			executeFunction(function);
		} catch (JCoException e) {
	
			// The NO_FUNCTION_FOUND key means an empty result rather than a failure, so an empty
			// list is returned; any other JCo error is rethrown as a communication error.
			noFunctionFound = "NO_FUNCTION_FOUND".equals(e.getKey());
			
			if (!noFunctionFound) {
				throw SAPUtil.createExceptionBuilder(e)
					.errorCode(SAPException.ERROR_COMMUNICATION)
					.bapiName("RFC_FUNCTION_SEARCH").build();				
			}
		}
		
		List<ISAPBapi> bapis = new LinkedList<>();

		if (!noFunctionFound) {
		
			final JCoTable functions = function.getTableParameterList().getTable("FUNCTIONS");
			
			// setRow moves the table cursor, and the getString calls below read the current row;
			// values are trimmed of surrounding whitespace.
			for (int i = 0; i < functions.getNumRows(); i++) {
				
				functions.setRow(i);
				
				final SAPBapi bapi = new SAPBapi();
				bapi.setDescription(functions.getString("STEXT").trim()); 
			    bapi.setGroupName(functions.getString("GROUPNAME").trim());     
			    bapi.setName(functions.getString("FUNCNAME").trim());
			    
			    bapis.add(bapi);
			}
		}
		
		return bapis;
	}

	@Override
	public List<ISAPBapiGroup> searchBapiGroups(String conditionOnGroupName) throws SAPException {
		
		final JCoFunction function = getFunction("RFC_GROUP_SEARCH");
		
		conditionOnGroupName = isAll(conditionOnGroupName) ? "*" : conditionOnGroupName;
		
		JCoParameterList parameter = function.getImportParameterList();
		parameter.setValue("GROUPNAME", conditionOnGroupName);
		parameter.setValue("LANGUAGE", connection.getDestination().getLanguage().toUpperCase());
		
		boolean noGroupFound = false;
		
		try {
			executeFunction(function);
		} catch (JCoException e) {
	
			// As in searchBapis, NO_GROUP_FOUND yields an empty list and any other error is a
			// communication error.
			noGroupFound = "NO_GROUP_FOUND".equals(e.getKey());
			
			if (!noGroupFound) {
				throw SAPUtil.createExceptionBuilder(e)
					.errorCode(SAPException.ERROR_COMMUNICATION)
					.bapiName("RFC_GROUP_SEARCH").build();				
			}
		}
		
		List<ISAPBapiGroup> groups = new LinkedList<>();

		if (!noGroupFound) {
		
			final JCoTable result = function.getTableParameterList().getTable("GROUPS");
			
			for (int i = 0; i < result.getNumRows(); i++) {
				
				result.setRow(i);
				
				final SAPBapiGroup group = new SAPBapiGroup();
				group.setDescription(result.getString("STEXT").trim());
				group.setName(result.getString("GROUPNAME").trim());
			    
				groups.add(group);
			}
		}
		
		return groups;
	}

	protected String buildInputXsd(JCoListMetaData listMetaData) throws SAPException {
		
		DOMDocument document = new DOMDocument();
		DOMElement schemaElement = addSchemaElement(document);
		DOMElement rootElement = addAllElement(schemaElement, listMetaData.getName());

		// The order of the checks decides placement: a changing parameter goes only to CHANGING,
		// and it appears in both the input and the output XSD. A table that is neither import nor
		// export passes the input test (not export) and the output test (not import), so it
		// appears in both.
		for (int i = 0; i < listMetaData.getFieldCount(); i++) {

			DOMElement parentElement = null;
			
			if (listMetaData.isChanging(i)) {
				// addAllElement reuses an existing wrapper with the same name, so a wrapper is
				// created only for the first parameter of its kind, and all later ones share it.
				parentElement = addAllElement(rootElement, SAPParameterListType.CHANGING.tagName());
			} else if (listMetaData.isImport(i)) {
				parentElement = addAllElement(rootElement, SAPParameterListType.IMPORT.tagName());
			} else if (listMetaData.isTable(i) 
					&& !listMetaData.isExport(i)) {
			
				// table is used as input parameter -> not used in response
				
				parentElement = addAllElement(rootElement, SAPParameterListType.TABLES.tagName());
			}
			
			// Fields matching no branch, such as export-only parameters, are left out of the input
			// XSD.
			if (parentElement != null) {
				addParameter(parentElement, listMetaData, i);
			}
		}
		
		return formatXsd(document);
	}
	
	protected String buildOutputXsd(JCoListMetaData listMetaData) throws SAPException {
		
		DOMDocument document = new DOMDocument();
		DOMElement schemaElement = addSchemaElement(document);
		DOMElement rootElement = addAllElement(schemaElement, listMetaData.getName());

		for (int i = 0; i < listMetaData.getFieldCount(); i++) {

			DOMElement parentElement = null;
			
			if (listMetaData.isChanging(i)) {
				parentElement = addAllElement(rootElement, SAPParameterListType.CHANGING.tagName());
			} else if (listMetaData.isExport(i)) {
				parentElement = addAllElement(rootElement, SAPParameterListType.EXPORT.tagName());
			} else if (listMetaData.isTable(i) 
					&& !listMetaData.isImport(i)) {
			
				// importing tables are already handled as input parameters
				
				parentElement = addAllElement(rootElement, SAPParameterListType.TABLES.tagName());
			}
			
			if (parentElement != null) {
				addParameter(parentElement, listMetaData, i);
			}
		}
		
		return formatXsd(document);
	}
	
	protected DOMElement addAllElement(DOMElement parentElement, String name) {
		return addAllElement(parentElement, name, null);
	}
	
	/**
	 * Creates element(name) > complexType > all in the parent's namespace, or reuses a direct
	 * child whose name attribute already matches. The comment is added only when the element is
	 * created. The name is passed through replaceNamespace before the lookup, so lookup and
	 * creation use the same value.
	 */
	protected DOMElement addAllElement(DOMElement parentElement, String name, DOMComment comment) {
		
		DOMNamespace xs = (DOMNamespace) parentElement.getNamespace();
		
		name = SAPUtil.replaceNamespace(name);

		DOMElement element = getChildByNameAttr(parentElement, name);
		
		if (element == null) {
			
			element = new DOMElement("element", xs);
			element.setAttribute("name", name);
			
			DOMElement complexType = new DOMElement("complexType", xs);
			DOMElement all = new DOMElement("all", xs);
			
			if (comment != null) {
				parentElement.add(comment);
			}
			
			parentElement.add(element);
			element.add(complexType);
			complexType.add(all);
		}

		// getElementsByTagName searches descendants in document order; the element's own all comes
		// before any nested ones, so item(0) is its direct all.
		return (DOMElement) element.getElementsByTagName("all").item(0);
	}
	
	/**
	 * Tables and structures recurse into their record fields; every other type becomes a leaf
	 * element.
	 */
	protected void addParameter(DOMElement parentElement, JCoMetaData metaData, int index) throws SAPException {
		
		if (metaData.getType(index) == JCoMetaData.TYPE_TABLE) {    	
			addParameterTable(parentElement, metaData, index);
		} else if (metaData.getType(index) == JCoMetaData.TYPE_STRUCTURE) {
			addParameterStructure(parentElement, metaData, index);
		} else {
			addParameterSingle(parentElement, metaData, index);
		}
	}
	
	protected void addParameterSingle(DOMElement parentElement, JCoMetaData metadata, int index) {
		
		String name = SAPUtil.replaceNamespace(metadata.getName(index));
		String baseType = SAPUtil.getXsdType(metadata.getType(index));
		
		if (baseType == null) {
			// An unmapped JCo type aborts XSD generation with an unchecked exception, not an
			// SAPException.
			throw new RuntimeException(String.format(
					"Type '%s' of parameter with name '%s' is not mapped!",
					metadata.getType(index), 
					metadata.getName(index)));
		}
		
		DOMNamespace xs = (DOMNamespace) parentElement.getNamespace();
		
	    DOMElement element = new DOMElement("element", xs);
		// If replaceNamespace gives null or an empty name, the default table parameter name is
		// used instead; minOccurs 0 makes every leaf optional.
		element.setAttribute("name", name != null && !name.isEmpty() ? name : SAPUtil.getTableParameterDefaultName());
		element.setAttribute("minOccurs", "0");
		
		DOMElement simpleType = new DOMElement("simpleType", xs);
		DOMElement restriction = new DOMElement("restriction", xs);
		restriction.setAttribute("base", baseType);
		
    	parentElement.add(element);
		element.add(simpleType);
		simpleType.add(restriction);
		
		int length = metadata.getLength(index);
		
		// Only string types get a length limit; for example, a field of length 10 yields maxLength
		// value="10", while numeric lengths are not written.
		if (baseType.equals("xs:string") && length > 0) {
			
			DOMElement maxLength = new DOMElement("maxLength", xs);
			maxLength.setAttribute("value", String.valueOf(length));
			
			restriction.add(maxLength);
		}
	}
	
	protected void addParameterStructure(DOMElement parent, JCoMetaData metadata, int index) throws SAPException {
		
		DOMComment comment = null;
		
		if (includeComments) {
			// The surrounding spaces make the comment render as <!-- Type 'X' -->.
			comment = new DOMComment(String.format(" Type '%s' ", metadata.getRecordTypeName(index)));
		}
		
		DOMElement allElement = addAllElement(parent, metadata.getName(index), comment);
		
		// The record metadata is fetched from the repository by record type name, and each field
		// is added recursively, so nested structures and tables nest further.
		JCoRecordMetaData recordMetaData = getRecordMetaData(metadata.getRecordTypeName(index));
		
		for (int i = 0; i < recordMetaData.getFieldCount(); i++) {
			addParameter(allElement, recordMetaData, i);
		}
	}
	
	protected void addParameterTable(DOMElement parent, JCoMetaData metadata, int index) throws SAPException {

		DOMComment comment = null;
		
		if (includeComments) {
			comment = new DOMComment(String.format(" Type '%s' ", metadata.getRecordTypeName(index)));
		}
		
		// Unlike a structure, a table becomes element > complexType > sequence (0..unbounded) >
		// item, and the row fields go into the item's all.
		DOMElement allElement = addTableItemAll(parent, metadata.getName(index), comment);
		
		JCoRecordMetaData recordMetaData = getRecordMetaData(metadata.getRecordTypeName(index));
		
		for (int i = 0; i < recordMetaData.getFieldCount(); i++) {
			addParameter(allElement, recordMetaData, i);
		}
	}
	
	protected DOMElement addSchemaElement(DOMDocument document) {
		
		// Child elements take their namespace from their parent through getNamespace, so every
		// element below the schema carries this xs prefix.
		DOMElement schemaElement = new DOMElement("schema", new DOMNamespace("xs", "http://www.w3.org/2001/XMLSchema"));
		document.add(schemaElement);
		
		return schemaElement;
	}
	
	protected DOMElement addTableItemAll(DOMElement parentElement, String name, DOMComment comment) {
		
		DOMNamespace xs = (DOMNamespace) parentElement.getNamespace();
		
		name = SAPUtil.replaceNamespace(name);

		DOMElement element = getChildByNameAttr(parentElement, name);
		
		if (element == null) {
			
			element = new DOMElement("element", xs);
			element.setAttribute("name", name);
			
			DOMElement complexType = new DOMElement("complexType", xs);
			DOMElement sequence = new DOMElement("sequence", xs);
			sequence.setAttribute("minOccurs", "0");
			sequence.setAttribute("maxOccurs", "unbounded");

			if (comment != null) {
				parentElement.add(comment);
			}
			
			parentElement.add(element);
			element.add(complexType);
			complexType.add(sequence);
			
			// Adds the single repeated row element; its all holds the row's fields.
			addAllElement(sequence, "item");
		}

		// The first all in document order under the table element belongs to the item element.
		return (DOMElement) element.getElementsByTagName("all").item(0);
	}
	
	protected String formatXsd(DOMDocument xsd) {

		StringWriter sw = new StringWriter();
		// Pretty-prints into a StringWriter, whose IOException is wrapped in a RuntimeException.
		XMLWriter writer = new XMLWriter(sw, OutputFormat.createPrettyPrint());
		
		try {
			writer.write(xsd);
		} catch (IOException e) {
			
			// should never happen!
			
			throw new RuntimeException("XSD could not be written to string.", e);
		}
		
		return sw.toString();
	}
	
	protected DOMElement getChildByNameAttr(DOMElement parentElement, String value) {
		
		// Only direct children are checked, comments and text nodes are skipped, and the first
		// element whose name attribute equals the value wins.
		NodeList childNodes = parentElement.getChildNodes();
		
		for (int i = 0; i < childNodes.getLength(); i++) {
			
			Node node = childNodes.item(i);
			
			if (node instanceof DOMElement) {
				
				DOMElement element = (DOMElement) node;
				
				if (value.equals(element.getAttribute("name"))) {
					return element;
				}
			}
		}
		
		return null;
	}
	
	protected JCoRecordMetaData getRecordMetaData(String recordTypeName) throws SAPException {
		
		try {
			return connection.getRepository().getRecordMetaData(recordTypeName);
		} catch (JCoException e) {
			// A lookup failure becomes a communication error without a BAPI name.
			throw SAPUtil.createExceptionBuilder(e)
				.errorCode(SAPException.ERROR_COMMUNICATION)
				.build();
		}
	}
	
	protected boolean includeComments() {
		return includeComments(connection.getProperties());
	}
	
	protected boolean includeComments(Properties properties) {
		// The default is false, and parseBoolean accepts only "true" in any letter case, so for
		// example "yes" gives false.
		return Boolean.parseBoolean(properties.getProperty("api.include_xsd_comments", "false"));
	}
}
