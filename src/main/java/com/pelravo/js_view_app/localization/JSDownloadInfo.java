/*
 * Mutable holder for one downloadable package: its name, path, url, version, file list and an md5
 * string, with plain getters and setters that do no validation.
 */
package com.pelravo.js_view_app.localization;

import java.util.Collection;

public class JSDownloadInfo {
    private String name;
    private String path;
    private String url;
    private String version;
    /**
     * The setter stores the collection by reference, so later changes to it show through getFiles.
     */
    private Collection<String> files;
    private String md5;

    public Collection<String> getFiles() {
        return files;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public String getMd5() {
        return md5;
    }

    public void setFiles(Collection<String> files) {
        this.files = files;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
