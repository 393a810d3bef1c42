// Stand-in for the Parse SDK's repackaged httpmime ContentBody: an Apache httpmime ContentBody.
package com.parse.entity.mime.content;

public interface ContentBody extends org.apache.http.entity.mime.content.ContentBody {
}
