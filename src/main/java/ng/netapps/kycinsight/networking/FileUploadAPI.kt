/*
 * Uploads a KYC document in three calls: a GraphQL mutation reserves a file id for the detected
 * file kind, the bytes go as multipart/form-data to a REST path under the client's API base URL,
 * and a second mutation completes the upload using that id as its key. `detect` maps a MIME type
 * or file name to the server's kind and gates the whole flow, so an unsupported file fails before
 * any network call. The byte transfer uses its own lazily built OkHttp client with longer
 * timeouts, while both mutations go through the shared GraphQLClient.
 */
package ng.netapps.kycinsight.networking

import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Two-step file upload (binary, multipart) plus extension/MIME detection.
 */
class FileUploadAPI(private val client: GraphQLClient) {

    /** Supported file kinds — matches API `FileEnum`. */
    enum class FileEnum(val raw: String) {
        PDF("pdf"),
        DOC("doc"),
        JPEG("jpeg"),
        PNG("png"),
        JPG("jpg"),
        /**
         * `detect` assigns this kind to `.docx` names and the OOXML word MIME type, while `.doc`
         * and `application/msword` map to DOC.
         */
        MSWORD("msword")
    }

    /**
     * `fileId` is the value returned by the reserve mutation; it is also the REST path segment and
     * the completion `key`.
     */
    data class UploadResult(val fileId: String, val fileEnum: FileEnum)

    companion object {
        /**
         * Map a content type / file-name extension to the API `FileEnum`.
         */
        fun detect(mime: String?, name: String?): FileEnum? {
            // Lowercasing makes matching case-insensitive, and a null MIME type or name simply
            // never matches any rule.
            val m = mime?.lowercase().orEmpty()
            val n = name?.lowercase().orEmpty()
            return when {
                // Rules are tried in order and MIME or suffix can trigger each, so the first hit
                // wins: MIME "application/pdf" with name "scan.png" yields PDF.
                m == "application/pdf" || n.endsWith(".pdf") -> FileEnum.PDF
                m == "image/png" || n.endsWith(".png") -> FileEnum.PNG
                // Checked before the jpeg/jpg rule so .jpeg isn't typed as JPG.
                n.endsWith(".jpeg") -> FileEnum.JPEG
                // With MIME "image/jpeg", the name "photo.jpeg" already matched JPEG above, while
                // "photo" with no suffix lands here as JPG.
                m == "image/jpeg" || n.endsWith(".jpg") -> FileEnum.JPG
                m == "application/msword" || n.endsWith(".doc") -> FileEnum.DOC
                m == "application/vnd.openxmlformats-officedocument.wordprocessingml.document" ||
                    n.endsWith(".docx") -> FileEnum.MSWORD
                else -> null
            }
        }
    }

    /**
     * Two-step upload: request a file id, POST the bytes (multipart), then
     * complete so it's bound to `fieldName`. Returns the server-assigned id
     * together with the detected kind.
     */
    suspend fun upload(
        data: ByteArray,
        fileName: String,
        mimeType: String?,
        processToken: String,
        kycType: String,
        fieldName: String? = null
    ): UploadResult {
        // Detection runs first, so an unsupported type throws before any upload slot is reserved.
        val kind = detect(mimeType, fileName)
            ?: throw GraphQLClientError.Server(
                "Unsupported file type for $fileName.", "UNSUPPORTED_TYPE"
            )

        // Step 1 — reserve an upload slot (returns the server-assigned file id).
        val requestQuery =
            "mutation RequestFileUploadTwo(\$file: FileEnum!, \$processToken: String!, \$kycType: String!, \$fieldName: String) {\n" +
            "  RequestFileUploadTwo(file: \$file, processToken: \$processToken, kycType: \$kycType, fieldName: \$fieldName)\n" +
            "}"
        // The mutation's result is decoded as a bare string and used as the file id; `fieldName`
        // is passed through even when null.
        val fileId: String = client.execute(
            requestQuery,
            mapOf(
                "file" to kind.raw,
                "processToken" to processToken,
                "kycType" to kycType,
                "fieldName" to fieldName
            ),
            "RequestFileUploadTwo",
            serializer<String>()
        )

        // Step 2 — POST the raw bytes, multipart, to the REST upload endpoint.
        postBytes(data, fileName, fileId)

        // Step 3 — complete so the file is bound to `fieldName`.
        val completeQuery =
            "mutation CompleteFileUploadTwo(\$status: Boolean!, \$processToken: String!, \$kycType: String!, \$key: String) {\n" +
            "  completeFileUploadTwo(status: \$status, processToken: \$processToken, kycType: \$kycType, key: \$key) {\n" +
            "    error message\n" +
            "  }\n" +
            "}"
        // Status is always true and the key is the reserved file id; a result with its error
        // flag set fails the upload with the server's message.
        val completed = client.execute<CompleteResult>(
            completeQuery,
            mapOf(
                "status" to true,
                "processToken" to processToken,
                "kycType" to kycType,
                "key" to fileId
            ),
            "completeFileUploadTwo",
            serializer<CompleteResult>()
        )
        if (completed.error) {
            throw GraphQLClientError.Server(
                completed.message ?: "File upload could not be completed.", "UPLOAD_FAILED"
            )
        }

        return UploadResult(fileId, kind)
    }

    @Serializable
    private data class CompleteResult(val error: Boolean, val message: String? = null)

    /**
     * Built on first use and then reused by every later upload through this instance.
     */
    private val multipartHttp: OkHttpClient by lazy {
        // Separate client with timeouts sized for binary transfer.
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /** POST the raw file bytes as multipart/form-data to /file/upload/<fileId>. */
    private suspend fun postBytes(data: ByteArray, fileName: String, fileId: String) {
        val url = client.apiBaseUrl + "/file/upload/" + fileId
        // A fresh random boundary per request, passed both to the builder and to the explicit
        // Content-Type header so the two agree.
        val boundary = "kyc-" + UUID.randomUUID().toString()
        val body = MultipartBody.Builder(boundary)
            .setType("multipart/form-data".toMediaType())
            .addFormDataPart(
                name = "file",
                filename = fileName,
                body = data.toRequestBody("application/octet-stream".toMediaType())
            )
            .build()

        val request = Request.Builder()
            .url(url)
            .header("Content-Type", "multipart/form-data; boundary=$boundary")
            .header("x-public-key", client.publicKey)
            .post(body)
            .build()

        // `execute()` blocks, so it runs on the IO dispatcher; `use` closes the response, a
        // non-2xx status throws UPLOAD_FAILED, and any IOException is rethrown as a network error.
        withContext(Dispatchers.IO) {
            try {
                multipartHttp.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        throw GraphQLClientError.Server(
                            "File upload failed (HTTP ${resp.code}).", "UPLOAD_FAILED"
                        )
                    }
                }
            } catch (io: IOException) {
                throw GraphQLClientError.Network(io)
            }
        }
    }
}
