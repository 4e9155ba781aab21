package org.talend.sap.model.hana;

/**
 * Chained builder of a HANA table; create runs it.
 */
public interface ISAPHanaTableCreate {

	ISAPHanaTableCreate addColumn(String name, String type, boolean nullable, boolean key);

	void create();

	ISAPHanaTableCreate useColumnStore(boolean useColumnStore);

	ISAPHanaTableCreate useRowStore(boolean useRowStore);
}
