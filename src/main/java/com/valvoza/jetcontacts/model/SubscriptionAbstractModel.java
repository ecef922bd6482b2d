/*
 * Passes the subscription changes held in AbstractModel's groups to JCDatabaseHelper's add, update
 * and delete calls.
 */
package com.valvoza.jetcontacts.model;

import com.valvoza.jetcontacts.database.JCDatabaseHelper;

public class SubscriptionAbstractModel extends AbstractModel<Subscription> {

    public SubscriptionAbstractModel() {
        super(Subscription.class);
    }

    @Override
    public void insert(JCDatabaseHelper databaseHelper) {

        for (Subscription s : getUpd()) {
            databaseHelper.addSubscription(s);
        }
    }

    @Override
    public void update(JCDatabaseHelper databaseHelper) {

        for (Subscription s : getUpd()) {
            databaseHelper.updateSubscription(s);
        }
    }

    @Override
    public void delete(JCDatabaseHelper databaseHelper) {

        // deleteSubscription takes no argument, so the loop only sets how many times it runs: once
        // per pending element, never for an empty group.
        for (Subscription s : getDel()) {
            databaseHelper.deleteSubscription();
        }
    }

    @Override
    public String getElementKey() {
        return null;
    }

}
