// Stand-in for the Parse SDK's repackaged httpmime MultipartEntity: Apache httpmime's
// MultipartEntity, taking the parts as this package's ContentBody.
package com.parse.entity.mime;

import com.parse.entity.mime.content.ContentBody;

import java.nio.charset.Charset;

@SuppressWarnings("deprecation")
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {

    public MultipartEntity() {
        super();
    }

    public MultipartEntity(HttpMultipartMode mode) {
        super(mode == null ? null : mode.toApache());
    }

    public MultipartEntity(HttpMultipartMode mode, String boundary, Charset charset) {
        super(mode == null ? null : mode.toApache(), boundary, charset);
    }

    public void addPart(String name, ContentBody contentBody) {
        super.addPart(name, (org.apache.http.entity.mime.content.ContentBody) contentBody);
    }
}
