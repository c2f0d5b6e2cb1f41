/*
 * Holds a requested file type string and the number of files to choose at once.
 */
package com.garbenor.web;

/**
 * 需要操作文件
 */
public class FileProtocol {

    public String acceptType;//文件类型 application/pdf|application/doc|application/docx|application/wps|application/xlsx|image/*|video/*|

    public int chooseCount;//一次性选择文件个数

    public FileProtocol(String acceptType) {
        this.acceptType = acceptType;
    }
}
