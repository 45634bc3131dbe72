// Stand-in for the HciCloud speech SDK's CheckUpdateResultItem: one engine library file to fetch.
package com.sinovoice.hcicloudsdk.common;

public class CheckUpdateResultItem {

    private final String fileName;
    private final String downloadUrl;
    private final boolean missingFile;

    public CheckUpdateResultItem(String fileName, String downloadUrl, boolean missingFile) {
        this.fileName = fileName;
        this.downloadUrl = downloadUrl;
        this.missingFile = missingFile;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isMissingFile() {
        return missingFile;
    }
}
