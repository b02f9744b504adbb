/*
 * Fetches the app's index page and returns it to the WebView with an extra script in its head that
 * defines gacMobile, a promise-based wrapper around realGACMobile. Only statuses 200 to 399
 * produce a response; otherwise, or on an IOException, null comes back.
 */
package com.elveza.goldaccountcentermobile.webViewClient

import android.webkit.WebResourceResponse

import com.elveza.goldaccountcentermobile.parseContentTypeHeader

import java.io.IOException

import org.jsoup.Jsoup

class GACIndexHTMLManager(private val userAgent: String?, private val appURL: String?) {
    /**
     * getPromiseFunc allows one pending call per key: the first call stores its resolve and reject
     * in gacMobileResolvers and invokes realGACMobile[callKey](), and its promise settles only
     * when those stored functions are called. A second call while one is pending, e.g. two quick
     * getToken calls, is rejected at once and leaves the first entry alone; finally clears the
     * entry after settling. The other members wrap synchronous realGACMobile calls in
     * already-resolved promises.
     */
    private val jsAPI = """
var gacMobileResolvers = {};
function getPromiseFunc(callKey)
{
    return () => {
        let hasExistingPromise = false;
        let prom = new Promise((resolve, reject) => {
            if (gacMobileResolvers[callKey] && gacMobileResolvers[callKey].reject)
            {
                reject()
                hasExistingPromise = true;
            }
            else
            {
                gacMobileResolvers[callKey] = {
                    resolve: resolve,
                    reject: reject
                };
                realGACMobile[callKey]()
            }
        })
        
        if (!hasExistingPromise)
        {
            prom.finally(() => {
                gacMobileResolvers[callKey] = undefined;
            });
        }
        
        return prom;
    }
}

var gacMobile = {
    runAsApiVersion: (apiVersionObj) => Promise.resolve(realGACMobile.runAsApiVersion(apiVersionObj.apiVersion)),
    getToken: getPromiseFunc("getToken"),
    enableBiometrics: getPromiseFunc("enableBiometrics"),
    disableBiometrics: getPromiseFunc("disableBiometrics"),
    setToken: (tokeObj) => new Promise((resolve, reject) => {
        realGACMobile.setToken(tokeObj.userToken, tokeObj.expirationDate);
        resolve();
    }),
    getDeviceInfo: () => Promise.resolve(realGACMobile.getDeviceInfo()),
    trySolicitInAppReview: () => Promise.resolve(realGACMobile.trySolicitInAppReview()),
    openURLOutsideApp: (url) => {
        realGACMobile.openURLOutsideApp(url)
        return Promise.resolve()
    }
}
""".trim()

    fun getGACIndexHTML(): WebResourceResponse? {
        try {
            val conn = appURL?.let { Jsoup.connect(it).userAgent(userAgent) }
                ?: throw IllegalStateException("Could not connect to app URL")
            conn.execute()
            val res = conn.response()
            val status = res.statusCode()

            if (status in 200..399) {
                val parsed = res.parse()
                val headers = res.headers()
                val contentType = res.header("Content-Type").parseContentTypeHeader()
                val mimeType = contentType.first
                val encoding = contentType.second

                val script = parsed.createElement("script")
                script.html(jsAPI)
                parsed.head().appendChild(script)

                // The page is serialised again with the script included; the original headers and
                // status are kept, and the reason phrase is always Ok.
                val responseStream = parsed.toString().toByteArray().inputStream()

                return WebResourceResponse(
                    mimeType,
                    encoding,
                    status,
                    "Ok",
                    headers,
                    responseStream
                )
            }
        } catch (ignored: IOException) {
        }

        return null
    }

}
