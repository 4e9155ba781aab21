package org.talend.sap.model.hana;

/**
 * Chained builder of a HANA table export into a CSV file; exportInto runs it.
 */
public interface ISAPHanaCsvExport {

	ISAPHanaCsvExport catalogOnly(boolean catalogOnly);

	ISAPHanaCsvExportResult exportInto(String path);

	ISAPHanaCsvExport filter(String filter);

	ISAPHanaCsvExport noDependencies(boolean noDependencies);

	ISAPHanaCsvExport noStatistics(boolean noStatistics);

	ISAPHanaCsvExport scramble(boolean scramble);

	ISAPHanaCsvExport scrambleBy(String scrambleSeed);

	ISAPHanaCsvExport statisticsOnly(boolean statisticsOnly);

	ISAPHanaCsvExport strip(boolean strip);

	ISAPHanaCsvExport threadSize(int threadSize);

	ISAPHanaCsvExport replace(boolean replace);
}
