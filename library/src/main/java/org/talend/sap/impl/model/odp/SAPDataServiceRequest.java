package org.talend.sap.impl.model.odp;

/**
 * Names the subscription of a data service: the data service and its subscriber and subscriber
 * process, as resetSubscription sends them to SAP.
 */
public class SAPDataServiceRequest {
    /** the name of the data service */
    private String name;
    /** the name of the subscriber */
    private String subscriberName;
    /** the name of the subscriber process */
    private String subscriberProcessName;

    public String getName() {
        return name;
    }

    public String getSubscriberName() {
        return subscriberName;
    }

    public String getSubscriberProcessName() {
        return subscriberProcessName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubscriberName(String subscriberName) {
        this.subscriberName = subscriberName;
    }

    public void setSubscriberProcessName(String subscriberProcessName) {
        this.subscriberProcessName = subscriberProcessName;
    }
}
