/*
 * Base for per-table sync payloads. Gson fills the ins, upd and del lists from one table's JSON,
 * and each subclass writes those lists to the database through insert, update and delete.
 */
package com.valvoza.jetcontacts.model;

import com.valvoza.jetcontacts.database.JCDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractModel<TModel> {
    /**
     * These start as empty lists, so a payload missing a key yields no work instead of a null
     * list.
     */
    private List<TModel> ins = new ArrayList<>();
    private List<TModel> upd = new ArrayList<>();
    private List<TModel> del = new ArrayList<>();

    private Class<TModel> modelClass;

    public AbstractModel(Class<TModel> modelClass){
        this.modelClass = modelClass;
    }

    public abstract void insert(JCDatabaseHelper db);

    public abstract void update(JCDatabaseHelper db);

    public abstract void delete(JCDatabaseHelper db);

    public abstract String getElementKey();

    public List<TModel> getDel() {
        return del;
    }

    public void setDel(List<TModel> del) {
        this.del = del;
    }

    public List<TModel> getUpd() {
        return upd;
    }

    public void setUpd(List<TModel> upd) {
        this.upd = upd;
    }

    public List<TModel> getIns() {
        return ins;
    }

    public void setIns(List<TModel> ins) {
        this.ins = ins;
    }
}
