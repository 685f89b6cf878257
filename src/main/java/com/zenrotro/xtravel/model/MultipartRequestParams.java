/*
 * Collects text fields and files for MultipartRequest in two insertion-ordered maps, which the
 * package-private getters hand over as they are.
 */
package com.zenrotro.xtravel.model;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Text fields and files of a multipart/form-data request.
 */
public class MultipartRequestParams {

    private final Map<String, String> strings = new LinkedHashMap<String, String>();
    private final Map<String, File> files = new LinkedHashMap<String, File>();

    /**
     * Putting a key twice replaces the value but keeps the key's first position.
     */
    public void put(String key, String value) {
        strings.put(key, value);
    }

    public void put(String key, File file) {
        files.put(key, file);
    }

    Map<String, String> getStrings() {
        return strings;
    }

    Map<String, File> getFiles() {
        return files;
    }
}
