/*
 * Holds an uploaded file's name and its content stream. The stream is stored as given and is not
 * read, copied or closed here.
 */
package com.drarenor.app.service;

import java.io.InputStream;

/**
 * 上传的文件
 */
public class DWFile {

    private String fileName;

    private InputStream inputStream;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
