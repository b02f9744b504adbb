package com.elveza.goldaccountcentermobile

/**
 * returns a pair of parsed contentType and encoding for this header, if it exists
 */
fun String?.parseContentTypeHeader(): Pair<String?, String?> {
    val parts = this?.split(';')?.map { it.trim().lowercase() }
    val encoding = parts?.find { it.startsWith("charset=") }?.substring(8)
    val contentType = parts?.firstOrNull()
    return contentType to encoding
}

/**
 * returns a parsed filename for this content-disposition, if it exists
 */
fun String?.parseContentDisposition(): String? {
    val parts = this?.split(';')?.map { it.trim().lowercase() }
    return parts?.find { it.startsWith("filename=") }?.substring(9)
}
