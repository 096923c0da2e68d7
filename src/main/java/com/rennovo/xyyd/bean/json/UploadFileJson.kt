package com.rennovo.xyyd.bean.json

/**
 * file: the file's bytes in Base64.
 */
class UploadFileJson(var uid: Int, var type: String, var name: String, var file: String)
