/*
 * Declares how streams are tracked by a string guid. Start takes a stream's metadata, and the set
 * and increase methods record package and row counts. Lookups return the live or historic stream,
 * and complete or cancel each return a historic record.
 */
package org.talend.sap.stream;

import org.talend.sap.model.stream.ISAPHistoricStream;
import org.talend.sap.model.stream.ISAPStream;
import org.talend.sap.model.stream.ISAPStreamMetadata;

public interface ISAPStreamReceiverService {
  
  void start(ISAPStreamMetadata metadata);
  
  void setPackageCount(String guid, int packageCount);
  
  void increasePackageCount(String guid);
  
  void increaseRowCount(String guid, int packageNumber, int rowCount);  
  
  int getCount();
  
  ISAPStream getById(String guid);
  
  ISAPStream getById(String guid, long timeoutInMillis);
  
  ISAPHistoricStream getHistoricById(String guid);
  
  ISAPHistoricStream complete(String guid);
  
  ISAPHistoricStream cancel(String guid, String reason);
}
