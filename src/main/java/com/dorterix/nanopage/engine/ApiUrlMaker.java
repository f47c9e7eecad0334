/*
 * Contract for building request URLs for actions, pages and offline files from server-issued
 * tokens, plus the authorization header to send with them. Each URL method can fail when no server
 * is available, when the engine is not initialised, or on I/O.
 */
package com.dorterix.nanopage.engine;

import com.dorterix.nanopage.engine.exception.EngineNotInitedException;
import com.dorterix.nanopage.engine.exception.NoServerAvailableException;

import java.io.IOException;

import org.apache.http.Header;

interface ApiUrlMaker {

    public String makeActionRequestUrl(String token) throws NoServerAvailableException, EngineNotInitedException,
    IOException;

    public String makePageUrl(String pageToken) throws NoServerAvailableException, EngineNotInitedException,
    IOException;

    /*
     * 取得离线文件的get请求url
     */
    public String makeOfflineFileUrl(String offlineFileToken, int offlineIndex, boolean forceImgLightMode)
            throws NoServerAvailableException, EngineNotInitedException, IOException;

    public Header makeAuthHeader(boolean force);
}
