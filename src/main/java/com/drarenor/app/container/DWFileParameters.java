package com.drarenor.app.container;

/**
 * multipart/form-data请求的参数：表单字段为字符串，文件为DWFile(或DWFile列表)
 */
public class DWFileParameters extends DWDefaultParameters {
}
