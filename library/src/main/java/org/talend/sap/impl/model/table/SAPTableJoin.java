/*
 * Builds a join read request: callers chain addField, from, where, fetchSize, ftp and the timeout
 * setters, then call batch, which checks the FROM clause and prefix and hands this object to
 * SAPTableDataService.batch. Fields keep the order in which they were added, and fields() returns
 * the live list rather than a copy. FTP host, port, credentials and mode are stored through the
 * inherited FTPProperties setters.
 */
package org.talend.sap.impl.model.table;

import java.util.LinkedList;
import java.util.List;

import org.talend.sap.impl.FTPProperties;
import org.talend.sap.impl.service.SAPTableDataService;
import org.talend.sap.model.FTP_MODE;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.table.ISAPBatchData;
import org.talend.sap.model.table.ISAPTableJoin;
import org.talend.sap.model.table.ISAPTableJoinField;

public class SAPTableJoin extends FTPProperties implements ISAPTableJoin {

   private final SAPTableDataService service;
   /**
    * Join output fields in insertion order, each with its source table, alias, offset, length and
    * type.
    */
   private final List<ISAPTableJoinField> fields;

   private int fetchSize;
   private String fromClause;
   private String whereClause;
   private Long startTimeoutInMs;
   private Long waitTimeoutInMs;

   public SAPTableJoin(SAPTableDataService service) {
      this.service = service;

      // Used unless fetchSize(int) is called; nothing here checks the value passed.
      fetchSize = 10_000; // Default fetch size is 10.000
      fields = new LinkedList<>();
   }

   public ISAPTableJoin addField(String tableName, String fieldName, String alias, int offset, int length, SAPType type) {
      // Control character replacement defaults to on.
      return addField(tableName, fieldName, alias, offset, length, type, true);
   }

   public ISAPTableJoin addField(String tableName, String fieldName, String alias, int offset, int length, SAPType type,
      boolean replaceControlCharacter) {
      SAPTableJoinField field = new SAPTableJoinField();
      field.setTableName(tableName);
      field.setFieldName(fieldName);
      field.setAlias(alias);
      field.setOffset(offset);
      field.setLength(length);
      field.setType(type);
      field.setReplaceControlCharacter(replaceControlCharacter);
      fields.add(field);
      return this;
   }

   public int fetchSize() {
      return fetchSize;
   }

   public ISAPTableJoin fetchSize(int fetchSize) {
      this.fetchSize = fetchSize;
      return this;
   }

   public List<ISAPTableJoinField> fields() {
      return fields;
   }

   public String from() {
      return fromClause;
   }

   public ISAPTableJoin from(String fromClause) {
      this.fromClause = fromClause;
      return this;
   }

   public String where() {
      return whereClause;
   }

   public ISAPTableJoin where(String whereClause) {
      this.whereClause = whereClause;
      return this;
   }

   public ISAPBatchData batch(String path, String prefix) throws Exception {
      return batch(path, prefix, null);
   }

   public ISAPBatchData batch(String path, String prefix, String remotePath) throws Exception {
      // Null and empty FROM clauses get separate messages, and both fail before the service is
      // called.
      if (fromClause == null) {
         throw new IllegalArgumentException("The specified FROM clause is null!");
      }
      if (fromClause.isEmpty()) {
         throw new IllegalArgumentException("The specified FROM clause is empty!");
      }
      // The 15-character prefix limit applies only when no path is given and counts characters
      // after trimming: with a null path, " ABCDEFGHIJKLMNOP" (16 characters after trim) is
      // rejected, while any prefix passes when a path is set.
      if (((path == null) || path.isEmpty()) && (prefix != null) && (prefix.trim().length() > 15)) {
         throw new IllegalArgumentException(String.format("Prefix '%s' is only allowed to be 15 characters long", prefix));
      }
      // The service receives this object itself, with its fields, clauses, fetch size, timeouts
      // and FTP settings.
      return service.batch(this, path, prefix, remotePath);
   }

   public ISAPTableJoin ftp(FTP_MODE mode, String host, int port, String username, String password) {
      setHost(host);
      setPort(port);
      setUsername(username);
      setPassword(password);
      setFtpMode(mode);
      return this;
   }

   /**
    * Both timeouts stay null unless set; this class only stores them.
    */
   public Long getStartTimeoutInMs() {
      return startTimeoutInMs;
   }

   public Long getWaitTimeoutInMs() {
      return waitTimeoutInMs;
   }

   public ISAPTableJoin setStartTimeoutInMs(Long startTimeoutInMs) {
      this.startTimeoutInMs = startTimeoutInMs;
      return this;
   }

   public ISAPTableJoin setWaitTimeoutInMs(Long waitTimeoutInMs) {
      this.waitTimeoutInMs = waitTimeoutInMs;
      return this;
   }
}
