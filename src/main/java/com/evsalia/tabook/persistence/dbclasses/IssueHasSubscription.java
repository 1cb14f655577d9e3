package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;

/**
 * Links an issue (server id) to a subscription (its app store identifier).
 */
public class IssueHasSubscription {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "issue_id")
    private int issueId;
    @DatabaseField(columnName = "subscription_id")
    private String subscriptionId;

    /** For ORMLite. */
    public IssueHasSubscription() {
    }

    public IssueHasSubscription(int issueId, String subscriptionId) {
        this.issueId = issueId;
        this.subscriptionId = subscriptionId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }
}
