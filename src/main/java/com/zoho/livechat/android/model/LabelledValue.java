/*
 * Pairs a display label with a sort key; instances order by the sort key alone, using
 * String.compareTo, so sorting a list orders the labels by their keys.
 */
package com.zoho.livechat.android.model;

public class LabelledValue implements Comparable<LabelledValue> {

    private String label;
    private String sortKey;

    public LabelledValue(String label, String sortKey) {
        this.label = label;
        this.sortKey = sortKey;
    }

    @Override
    public int compareTo(LabelledValue other) {
        // A null sort key on this instance throws NullPointerException.
        return getSortKey().compareTo(other.getSortKey());
    }

    public String getLabel() {
        return label;
    }

    public String getSortKey() {
        return sortKey;
    }

}
