// Stand-in for the provider API's shared HTTP clients (com.elvarex.cloudstream3.app, insecureApp), written from the app's callers.
package com.elvarex.cloudstream3

import com.elvarex.nicehttp.Requests

/** The shared client; the app hands it its configured OkHttpClient through setBaseClient. */
val app = Requests()

/** The same, but for hosts whose certificates can't be checked. */
val insecureApp = Requests()
