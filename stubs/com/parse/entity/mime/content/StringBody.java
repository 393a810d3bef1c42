// Stand-in for the Parse SDK's repackaged httpmime StringBody: Apache httpmime's StringBody.
package com.parse.entity.mime.content;

import java.io.UnsupportedEncodingException;

@SuppressWarnings("deprecation")
public class StringBody extends org.apache.http.entity.mime.content.StringBody implements ContentBody {

    public StringBody(String text) throws UnsupportedEncodingException {
        super(text);
    }
}
