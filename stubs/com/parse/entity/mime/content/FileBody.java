// Stand-in for the Parse SDK's repackaged httpmime FileBody: Apache httpmime's FileBody.
package com.parse.entity.mime.content;

import java.io.File;

public class FileBody extends org.apache.http.entity.mime.content.FileBody implements ContentBody {

    public FileBody(File file) {
        super(file);
    }
}
