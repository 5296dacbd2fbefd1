package api

import app.account.Hasher
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.tortetor.authentication.LoginActivity
import com.tortetor.utils.TorteTor
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.Executors

class ApiRequest {
    private var callback : ApiRequest.ResultCallback?
    private var errorCallback : ApiRequest.ErrorCallback?
    private var baseUrl: String? = null
    private var contextRef : WeakReference<Activity?>? = null
    private  var method : String
    private var function : String
    private var params : JSONObject? = null
    private var urlString: String
    private var useCache = false
    private var files : Array<String>? = null


    interface ResultCallback {
        fun onSuccess(responseCode: Int, response: JSONObject?)
        fun onError(message: String, responseCode: Int, response: JSONObject?)
    }


    interface ErrorCallback {
        fun onError(message: String?, responseCode: Int, failedResponse: JSONObject?)
    }

    companion object StreamReader {
        /**
         * Line breaks are dropped when lines are joined. This is harmless for JSON, but it changes
         * multi-line text. A read error returns whatever was read up to that point.
         */
        fun readStream(stream: InputStream): String {
            val reader = BufferedReader(InputStreamReader(stream))
            val result = StringBuilder()
            try {
                while (true) {
                    val line = reader.readLine() ?: break
                    result.append(line)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return result.toString()
        }
    }

    /**
     * api/TorteTor
     * @param baseUrl String : base url the function is appended to
     * @param function String : request function
     * @param method String : request method
     * @param params JSONObject? : params as JSON (not sent for GET; otherwise sent as JSON body, or as form fields when uploading files)
     * @param files Array<String>? : file or files to upload
     * @param cacheable Boolean : will cache GET responses if true
     * @param context Context? : the caller activity (for opening login when response = 401)
     * @param callback ResultCallback? : call this callback with success or error response based on response status
     */
    constructor(baseUrl: String?, function: String, method: String,
                params: JSONObject?, files: Array<String>?, cacheable: Boolean, context: Context?, callback: ApiRequest.ResultCallback?) {
        this.method = method.uppercase(Locale.getDefault())
        this.function = function
        this.params = params
        this.callback = callback
        this.errorCallback = null
        this.files = files
        this.useCache = cacheable
        this.urlString = ""
        try {
            // A Context that is not an Activity fails the cast and contextRef stays null, so a
            // 401/403 then shows no dialog.
            this.contextRef = WeakReference(context as Activity?)
        } catch (e: Exception) {
        }

        this.baseUrl = baseUrl
    }

    /**
     * api/TorteTor
     * @param baseUrl String : base url the function is appended to
     * @param function String : request function
     * @param method String : request method
     * @param params JSONObject? : params as JSON (not sent for GET; otherwise sent as JSON body, or as form fields when uploading files)
     * @param files Array<String>? : file or files to upload
     * @param cacheable Boolean : will cache GET responses if true
     * @param context Context? : the caller activity (for opening login when response = 401)
     * @param errorCallback ErrorCallback? : call this callback with success and error response based on response status
     */
    constructor(baseUrl: String?, function: String, method: String,
                params: JSONObject?, files:  Array<String>?, cacheable: Boolean, context: Context?, errorCallback: ApiRequest.ErrorCallback?) {
        this.method = method.uppercase(Locale.getDefault())
        this.function = function
        this.params = params
        this.callback = null
        this.errorCallback = errorCallback
        this.files = files
        this.useCache = cacheable
        this.urlString = ""
        try {
            this.contextRef = WeakReference(context as Activity?)
        } catch (e: Exception) {
        }
        this.baseUrl = baseUrl
    }

    /**
     * Any Other Url
     * @param urlString String : request url
     * @param method String : request method
     * @param params JSONObject? : params as JSON (not sent for GET; otherwise sent as JSON body)
     * @param context Context? : the caller activity (for opening login when response = 401)
     * @param callback ResultCallback? : call this callback with success or error response based on response status
     */
    constructor(urlString: String, method: String,
                params: JSONObject?, context: Context?, callback: ApiRequest.ResultCallback?) {
        this.method = method.uppercase(Locale.getDefault())
        this.function = ""
        this.params = params
        this.callback = callback
        this.errorCallback = null
        this.files = null
        this.useCache = false
        this.urlString = urlString
        try {
            this.contextRef = WeakReference(context as Activity?)
        } catch (e: Exception) {
        }
        this.baseUrl = null
    }

    private var writer: PrintWriter? = null
    private var outputStream: OutputStream? = null
    private val CRLF = "\r\n"
    /**
     * Must not appear in any field value or file content, or the multipart body would split there.
     */
    private val boundary = "--------------------------385268511887432987672305"

    @Throws(IOException::class)
    private fun writeFilePart(fieldName: String, file: File) {
        val fileName = file.name
        writer!!.append("--").append(boundary).append(CRLF)
        writer!!.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(fileName).append("\"").append(CRLF)
        writer!!.append("Content-Type: ").append(URLConnection.guessContentTypeFromName(fileName)).append(CRLF)
        writer!!.append("Content-Transfer-Encoding: binary").append(CRLF)
        writer!!.append(CRLF)

        writer!!.flush()
        val inputStream = FileInputStream(file)
        val buffer = ByteArray(4096)
        var bytesRead: Int
        while (true) {
            bytesRead = inputStream.read(buffer)
            if (bytesRead == -1) {
                break
            }
            outputStream!!.write(buffer, 0, bytesRead)
        }
        outputStream!!.flush()
        inputStream.close()

        writer!!.append(CRLF)
        writer!!.flush()
    }

    private fun writeFormField(name: String, value: String) {
        writer!!.append("--").append(boundary).append(CRLF)
        writer!!.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(CRLF)
        writer!!.append("Content-Type: text/plain; charset=utf8").append(CRLF)
        writer!!.append(CRLF)
        writer!!.append(value).append(CRLF)
        writer!!.flush()
    }

    private fun writeMultipartEnd() {
        writer!!.append(CRLF).flush()
        writer!!.append("--").append(boundary).append("--").append(CRLF)
        writer!!.close()
    }


    /**
     * Excecute the request in background thread
     */
    fun execute() {
        // Each call creates a new single-thread executor that is shut down once its task ends. The request
        // reads the instance's fields when it runs, so changing function between calls affects
        // that run.
        val executor = Executors.newSingleThreadExecutor()
        val mainHandler = Handler(Looper.getMainLooper())
        val urlStr = urlString
        val currentFunction = function

        executor.execute {
            performRequest(this, currentFunction, urlStr, mainHandler)
        }
        executor.shutdown()
    }

    /**
     * Changes the URL function and fires the request again.
     */
    fun retryWithFunction(function: String) {
        // Mutates this request; an execute() already queued may pick up the new function.
        this.function = function
        execute()
    }

    /**
     * Runs on the executor thread. All callbacks reached after the request goes out are posted to
     * mainHandler, including the cache hit, but the "Bad URL" case calls back directly on this
     * background thread.
     */
    private fun performRequest(self: ApiRequest, currentFunction: String, urlStr: String, mainHandler: Handler) {
        try {
            // Cache check for GET requests
            if (self.useCache && self.method == "GET") {
                val cached = TorteTor.getAppInstance().imageCache.getJson(currentFunction)
                if (cached != null) {
                    val cb = self.callback
                    if (cb != null) {
                        mainHandler.post { cb.onSuccess(200, cached) }
                    } else {
                        // With no ResultCallback, successes also arrive through
                        // ErrorCallback.onError, with a null message. Exactly one of the two
                        // callbacks is expected to be set. If both are null, nobody is told.
                        mainHandler.post { self.errorCallback?.onError(null, 200, cached) }
                    }
                    return
                }
            }

            val executionUrl: URL
            // A non-empty function always wins over urlStr, so only the "Any Other Url"
            // constructor (function "") reaches urlStr. An empty function and an empty urlStr both
            // end in a 503 "Bad URL" error with no network call.
            if (currentFunction != "") {
                executionUrl = URL(self.baseUrl + currentFunction)
            } else if (urlStr != "") {
                executionUrl = URL(urlStr)
            } else {
                // No valid URL
                var cb = self.callback
                if (cb != null) {
                    cb.onError("Bad URL", 503, null)
                } else {
                    self.errorCallback?.onError("Bad URL", 503, null)
                }
                return
            }

            val urlConnection = executionUrl.openConnection() as HttpURLConnection
            urlConnection.setRequestMethod(self.method)
            urlConnection.setReadTimeout(30000)
            urlConnection.setConnectTimeout(45000)

            if (currentFunction != "") {
                urlConnection.setRequestProperty("Content-Type", "application/json")
                urlConnection.setRequestProperty("Accept", "application/json")
                urlConnection.setRequestProperty("User-Agent", "android/" + TorteTor.appVariant + "/" + TorteTor.getAppVersionCode())
            }

            val p = self.params

            // Only one Authorization header is added. A logged-in session takes priority, so the
            // "/auth" branches only apply when logged out. The session header is skipped for
            // full-URL requests (urlStr not empty), so it is not sent to other hosts.
            if (TorteTor.isLoggedIn() && urlStr == "") {
                val loginHeader = TorteTor.getMyAccountId().toString() + ":" + TorteTor.getSessionToken()
                urlConnection.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(loginHeader.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP))
            } else if (currentFunction == "/auth" && p != null) {
                val loginHeader = p.getString("username") + ":" + p.getString("password")
                urlConnection.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(loginHeader.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP))
            } else if (currentFunction == "/auth/facebook" && self.method == "GET") {
                // p!! means a "/auth/facebook" GET with null params throws, and the outer catch
                // delivers it as an exception with code 0.
                val loginHeader = p!!.getString("id") + ":" + p.getString("token")
                urlConnection.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(loginHeader.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP))
            }


            // Signs device id, salt, version code and this timestamp together. The same timestamp
            // string is sent in its own header so both sides can hash the same input.
            val currentTimestamp = System.currentTimeMillis().toString() + ""
            urlConnection.addRequestProperty("validation", Hasher.hash(TorteTor.getAppDeviceId().toString() + TorteTor.validationSalt + TorteTor.getAppVersionCode() + currentTimestamp))
            urlConnection.addRequestProperty("timestamp", currentTimestamp)
            urlConnection.addRequestProperty("device", (TorteTor.getAppDeviceId()).toString() + "")





            val currentFiles = self.files
            if (currentFiles == null || currentFiles.isEmpty()) {
                // Params are never sent for GET, and a null body goes out with no payload. For
                // other methods, writing to getOutputStream also starts the connection, so
                // connect() is not needed there.
                if (p == null || self.method == "GET") {
                    urlConnection.connect()
                } else {
                    urlConnection.setDoOutput(true)
                    val out = OutputStreamWriter(urlConnection.getOutputStream())
                    out.write(p.toString())
                    out.flush()
                }
            } else {
                // Multipart needs output enabled and its own Content-Type. This overrides the
                // "application/json" Content-Type set earlier for function requests.
                urlConnection.setUseCaches(false)
                urlConnection.setDoOutput(true)
                urlConnection.setDoInput(true)

                urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                self.outputStream = urlConnection.getOutputStream()
                // The writer and the raw outputStream share one connection stream. Headers are
                // flushed through the writer before file bytes go to outputStream, so the parts
                // stay in order.
                self.writer = PrintWriter(OutputStreamWriter(self.outputStream, "utf8"), true)

                // Send normal param.
                if (p != null) {
                    val keys = p.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        try {
                            // Every param value goes as a text field through toString(). Nested
                            // objects or arrays are sent as their JSON text.
                            self.writeFormField(key, p.get(key).toString() + "")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }

                // Send files.
                for ((index, value) in currentFiles.withIndex()) {
                    val uploadFile = File(value)
                    self.writeFilePart("file$index", uploadFile)
                }
                self.writeMultipartEnd()
            }

            // Reading the status also sends the request, so the multipart body has to be complete
            // (writeMultipartEnd has closed the writer) before this call. The status picks the
            // stream to read: 2xx uses the input stream, anything else the error stream.
            val responseCode = urlConnection.getResponseCode()

            // Forward-declared nullable JSONObject to pass to deliverError
            var responseObj: JSONObject? = null

            if (responseCode >= 200 && responseCode < 300) {
                // SUCCESS
                val inputStream = BufferedInputStream(urlConnection.getInputStream())
                val result = readStream(inputStream)
                try {
                    // A 2xx body that is not JSON, or is empty, reaches callers as success with a
                    // null response, through deliverEmpty.
                    responseObj = JSONObject(result)
                } catch (e: Exception) {
                    // Body is not JSON — deliver null on main thread
                    mainHandler.post { deliverEmpty(self, responseCode) }
                    return
                }

                // Cache GET responses
                if (self.useCache && self.method == "GET") {
                    TorteTor.getAppInstance().imageCache.putJson(currentFunction, responseObj!!)
                }

                val finalResponse = responseObj!!
                mainHandler.post { deliverSuccess(self, responseCode, finalResponse) }

            } else {
                // ERROR
                val inputStream = BufferedInputStream(urlConnection.getErrorStream())
                // A missing or non-JSON error body becomes an empty JSONObject, so the real
                // status is still reported.
                responseObj = try {
                    JSONObject(readStream(inputStream))
                } catch (e: Exception) {
                    JSONObject()
                }

                if (responseCode == 401) {
                    val host = executionUrl.getHost()
                    // Only a 401 from the app's own server triggers a local logout and the login prompt.
                    if (host == URL(TorteTor.getApiBaseUrl()).host) {
                        TorteTor.logoutLocal()
                        // The activity may have been collected or destroyed. Without a live
                        // reference the logout still happens, but no dialog is shown.
                        if (self.contextRef?.get() != null) {
                            TorteTor.showConfirmDialog(self.contextRef!!.get(), "NotLoggedIn") {
                                openLoginScreen(self)
                            }
                        }
                    }
                } else if (responseCode == 403) {
                    try {
                        val locked = responseObj.getLong("locked")
                        // locked is an epoch time in milliseconds. A lock is recorded only if it
                        // ends in the future, and a missing "locked" field is silently ignored.
                        if (locked > System.currentTimeMillis()) {
                            TorteTor.setBooleanForApps("locked", true)
                            TorteTor.setLongForApps("lockedExpiry", locked)
                            if (self.contextRef?.get() != null) {
                                TorteTor.showConfirmDialog(self.contextRef!!.get(), "YourAccountHasBeenBlocked") {
                                    finishActivity(self)
                                }
                            }
                        }
                    } catch (_: Exception) {
                    }
                }

                val finalError = responseObj
                // Runs after the 401/403 handling, so callers still receive the error even after
                // logout or lock handling.
                mainHandler.post { deliverError(self, finalError, responseCode) }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            mainHandler.post { deliverException(self, e) }
        }
    }

    private fun deliverEmpty(self: ApiRequest, responseCode: Int) {
        if (self.callback != null) {
            self.callback!!.onSuccess(responseCode, null)
        } else {
            self.errorCallback?.onError(null, responseCode, null)
        }
    }

    private fun deliverSuccess(self: ApiRequest, responseCode: Int, response: JSONObject) {
        if (self.callback != null) {
            self.callback!!.onSuccess(responseCode, response)
        } else if (self.errorCallback != null) {
            self.errorCallback!!.onError(null, responseCode, response)
        }
    }

    private fun deliverError(self: ApiRequest, responseObj: JSONObject?, responseCode: Int) {
        try {
            if (self.callback != null) {
                // If the error body has no "error" string, an empty message is passed on.
                self.callback!!.onError(responseObj!!.optString("error"), responseCode, responseObj)
            } else {
                self.errorCallback!!.onError(responseObj!!.optString("error"), responseCode, responseObj)
            }
        } catch (ignored: Exception) {
        }
    }

    private fun deliverException(self: ApiRequest, e: Exception) {
        if (self.callback != null) {
            // Code 0 marks a failure with no HTTP status, such as an I/O or parse error. An empty
            // JSONObject is passed instead of null.
            self.callback!!.onError(e.toString(), 0, JSONObject())
        } else {
            self.errorCallback?.onError(e.toString(), 0, JSONObject())
        }
    }

    private fun openLoginScreen(self: ApiRequest) {
        try {
            val loginIntent = Intent(self.contextRef!!.get(), LoginActivity::class.java)
            self.contextRef!!.get()!!.startActivity(loginIntent)
        } catch (ignored: Exception) {
        }
    }

    private fun finishActivity(self: ApiRequest) {
        try {
            self.contextRef!!.get()!!.finish()
        } catch (ignored: Exception) {
        }
    }
}
