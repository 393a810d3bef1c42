// Stand-in for the Parse SDK's repackaged httpmime HttpMultipartMode: the same modes as Apache
// httpmime's, which MultipartEntity hands them on to.
package com.parse.entity.mime;

public enum HttpMultipartMode {
    STRICT,
    BROWSER_COMPATIBLE;

    org.apache.http.entity.mime.HttpMultipartMode toApache() {
        return org.apache.http.entity.mime.HttpMultipartMode.valueOf(name());
    }
}
