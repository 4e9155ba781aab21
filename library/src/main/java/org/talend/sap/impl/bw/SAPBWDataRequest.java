/*
 * Holds one data request as a plain mutable bean: the transaction id and the language set are
 * fixed at construction, and every other field is filled through setters afterwards.
 * SAPBWSourceSystem builds one per incoming call from the function's import parameters and queues
 * it. SAPBWUtil creates one with a reserved tid to serve as the queue's stop marker. toString
 * renders every field on its own line for logging.
 */
package org.talend.sap.impl.bw;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.talend.sap.bw.ISAPBWDataRequest;
import org.talend.sap.bw.request.SAPDataRequestType;
import org.talend.sap.model.SAPDataSourceType;

public class SAPBWDataRequest implements ISAPBWDataRequest {
    
    /**
     * Transaction id of the call that carried the request; null when the no-argument constructor
     * is used.
     */
    private final String tid;
    
    /**
     * A hash set, so adding the same language code twice keeps one entry, and iteration order is
     * unspecified.
     */
    private final Set<String> languageSelection;

    private String dataSourceName;

    private SAPDataSourceType dataSourceType;

    private String id;

    private int packageSize;

    private String sourceSystemName;

    private Date time;

    private SAPDataRequestType type;

    private String username;
    
    public SAPBWDataRequest() {
        // Delegates with a null tid, which SAPBWUtil.isPoison never matches, so such a request is
        // never taken for the stop marker.
        this(null);        
    }
    
    public SAPBWDataRequest(String tid) {
        super();

        this.tid = tid;
        this.languageSelection = new HashSet<String>();
    }
    
    public void addLanguage(String language) {
        this.languageSelection.add(language);        
    }
    
    @Override
    public String getDataSourceName() {
        return this.dataSourceName;
    }
    
    public SAPDataSourceType getDataSourceType() {
        return this.dataSourceType;
    }

    @Override
    public String getId() {
        return this.id;
    }

    public Set<String> getLanguageSelection() {
        // Returns the live set rather than a copy, so changes made by the caller show up in this
        // request.
        return this.languageSelection;
    }

    @Override
    public int getPackageSize() {
        return this.packageSize;
    }

    @Override
    public String getSourceSystemName() {
        return this.sourceSystemName;
    }

    @Override
    public String getTID() {
        return this.tid;
    }

    public Date getTime() {
        return this.time;
    }

    public SAPDataRequestType getType() {
        return this.type;
    }

    public String getUsername() {
        return this.username;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public void setDataSourceType(SAPDataSourceType dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPackageSize(int packageSize) {
        this.packageSize = packageSize;
    }

    public void setSourceSystemName(String sourceSystemName) {
        this.sourceSystemName = sourceSystemName;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setType(SAPDataRequestType type) {
        this.type = type;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(512);

        sb.append(this.getClass().getSimpleName());
        sb.append("@").append(Integer.toHexString(this.hashCode()));
        sb.append(" [\n");
        sb.append("   tid=").append(this.tid).append("\n");
        sb.append("   dataSourceName=").append(this.dataSourceName).append("\n");
        sb.append("   dataSourceType=").append(this.dataSourceType).append("\n");
        sb.append("   id=").append(this.id).append("\n");
        sb.append("   languageSelection=").append(this.languageSelection.toString()).append("\n");
        sb.append("   packageSize=").append(this.packageSize).append("\n");
        sb.append("   sourceSystemName=").append(this.sourceSystemName).append("\n");
        // Time is printed as year-month-day hours:minutes:seconds in the default time zone, or as
        // "null" when unset; a new SimpleDateFormat per call avoids sharing one, since that class
        // is not thread-safe.
        sb.append("   time=").append(this.time == null ? null
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(this.time))
            .append("\n");
        sb.append("   type=").append(this.type).append("\n");
        sb.append("   username=").append(this.username).append("\n");

        return sb.toString();
    }

}
