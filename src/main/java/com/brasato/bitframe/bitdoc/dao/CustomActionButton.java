/*
 * Describes one console button that opens the form for a CustomAction class, with a label, an icon
 * and flags for where it shows: bulk and table are off and per-entry is on unless changed. getUrl
 * builds the form link, for example /ad-o-ed?type=X, plus &field=value taken from the acted-on
 * record when the action class has @ActionedObjectLink.
 */
package com.brasato.bitframe.bitdoc.dao;

import com.brasato.bitframe.annotations.ActionedObjectLink;

public class CustomActionButton {

    private final String label, icon;
    public boolean bulkEnabled = false;
    public boolean tableEnabled = false;
    public boolean entryEnabled = true;
    private final Class actionClass;

    public CustomActionButton(String label, String icon, Class actionClass) {
        this.label = label;
        this.icon = icon;
        this.actionClass = actionClass;
    }

    public String getIcon() {
        return icon;
    }

    public Class getActionClass() {
        return actionClass;
    }

    public String getType() {
        return actionClass != null ? actionClass.getSimpleName() : "";
    }

    /**
     * actionClass must be non-null here, unlike getType, which returns an empty string for null.
     */
    public String getUrl(DataModule actionedObject) {
        String url = "/ad-o-ed?type=" + actionClass.getSimpleName();
        if (actionClass.isAnnotationPresent(ActionedObjectLink.class)) {
            ActionedObjectLink link = (ActionedObjectLink) actionClass.getAnnotation(ActionedObjectLink.class);
            url += "&" + link.field() + "=" + actionedObject.renderForLinkedFieldAsString();
        }
        return url;
    }

    public String getLabel() {
        return label;
    }

    public boolean isBulkEnabled() {
        return bulkEnabled;
    }

    public boolean isTableEnabled() {
        return tableEnabled;
    }

    public boolean isEntryEnabled() {
        return entryEnabled;
    }

}
