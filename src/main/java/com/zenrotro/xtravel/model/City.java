/*
 * A plain serializable bean holding one city's name, code, sort key and group-header flag.
 */
package com.zenrotro.xtravel.model;

import java.io.Serializable;

/**
 * A city of the bundled list: name, code, the upper-case pinyin sort key ("other") and whether
 * its row starts a letter group.
 */
public class City implements Serializable {

    /**
     * Fixed so that serialized instances still deserialize after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String code;
    private String other;
    /**
     * Defaults to false until setHasHead(true).
     */
    private boolean hasHead;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public boolean isHasHead() {
        return hasHead;
    }

    public void setHasHead(boolean hasHead) {
        this.hasHead = hasHead;
    }
}
