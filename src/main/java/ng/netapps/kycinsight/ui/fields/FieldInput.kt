/*
 * Draws the input for one field by its kind and writes each change through session.setValue in
 * the shape SectionValidator and BuildSubmission read: strings for the text kinds, select and
 * radio (the option's value), a boolean for checkbox, and {fileId, fileName, fileType} for an
 * uploaded document or photo. Option lists open in a sheet built on SearchableOptionItem;
 * sysSelect and location fields have inputs of their own.
 */
package ng.netapps.kycinsight.ui.fields

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.launch
import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.FieldKind
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetOption
import ng.netapps.kycinsight.models.WidgetSchema
import ng.netapps.kycinsight.models.WidgetSection
import ng.netapps.kycinsight.networking.FileUploadAPI
import ng.netapps.kycinsight.networking.GraphQLClientError
import ng.netapps.kycinsight.state.KYCWidgetSession
import ng.netapps.kycinsight.ui.LivenessField
import ng.netapps.kycinsight.ui.components.KYCBrand
import ng.netapps.kycinsight.ui.components.SearchableOptionItem

@Composable
internal fun FieldInput(
    session: KYCWidgetSession,
    schema: WidgetSchema,
    section: WidgetSection,
    field: WidgetField,
    value: AnyCodable?,
) {
    // Every input below writes through this, keyed by the field's id, so the session holds one
    // value per field.
    val set = { v: AnyCodable -> session.setValue(field.id, v) }
    when (field.kind) {
        // All these kinds store the raw text as typed, with no parsing here; a NUMBER field holds
        // the string "12.5", not a number.
        FieldKind.TEXT, FieldKind.EMAIL, FieldKind.NUMBER, FieldKind.DATE, FieldKind.DATETIME,
        FieldKind.TIME, FieldKind.URL, FieldKind.PASSWORD,
        -> OutlinedTextField(
            value = value?.stringValue.orEmpty(),
            onValueChange = { set(AnyCodable.StringValue(it)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(field.label) },
            placeholder = when (field.kind) {
                FieldKind.DATE -> "YYYY-MM-DD"
                FieldKind.DATETIME -> "YYYY-MM-DD HH:MM"
                FieldKind.TIME -> "HH:MM"
                FieldKind.URL -> "https://"
                else -> null
            }?.let { { Text(it) } },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = when (field.kind) {
                    FieldKind.EMAIL -> KeyboardType.Email
                    FieldKind.NUMBER -> KeyboardType.Decimal
                    FieldKind.URL -> KeyboardType.Uri
                    FieldKind.PASSWORD -> KeyboardType.Password
                    else -> KeyboardType.Text
                },
            ),
            visualTransformation =
                if (field.kind == FieldKind.PASSWORD) PasswordVisualTransformation() else VisualTransformation.None,
        )
        // The option's value is stored and its label only shown; a stored value matching no option
        // shows "Choose" with the label.
        FieldKind.SELECT -> {
            val options = field.options.orEmpty()
            OptionPicker(
                label = field.label,
                shown = options.firstOrNull { it.value == value?.stringValue }?.label,
                items = options,
                selectedId = value?.stringValue,
                idFor = { (it as WidgetOption).value },
                labelFor = { (it as WidgetOption).label },
                onPick = { set(AnyCodable.StringValue((it as WidgetOption).value)) },
            )
        }
        // The whole row handles the toggle and the Checkbox has no handler of its own, so a tap
        // anywhere on the row flips the value; a missing value reads as unchecked.
        FieldKind.CHECKBOX -> Row(
            Modifier.fillMaxWidth().toggleable(value?.boolValue == true) { set(AnyCodable.BoolValue(it)) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = value?.boolValue == true, onCheckedChange = null)
            Text(field.label, Modifier.padding(start = 8.dp), color = KYCBrand.ink, fontSize = 14.sp)
        }
        // Each row writes its option's value when selected; a stored value matching no option
        // leaves every button unselected.
        FieldKind.RADIO -> Column {
            FieldLabel(field.label)
            for (option in field.options.orEmpty()) {
                Row(
                    Modifier.fillMaxWidth()
                        .selectable(value?.stringValue == option.value) { set(AnyCodable.StringValue(option.value)) }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = value?.stringValue == option.value, onClick = null)
                    Text(option.label, Modifier.padding(start = 8.dp), color = KYCBrand.ink, fontSize = 14.sp)
                }
            }
        }
        FieldKind.FILE -> FileInput(session, schema, section, field, value)
        FieldKind.IMAGE -> ImageInput(session, schema, section, field, value)
        FieldKind.SYS_SELECT -> SysSelectInput(session, schema, section, field, value)
        FieldKind.LOCATION -> LocationInput(session, section, field, value)
        FieldKind.BVN -> BvnInput(session, section, field, value)
        // All four consent kinds share ConsentInput, which picks the consent type from the kind.
        FieldKind.NIN_CONSENT, FieldKind.DRIVERS_LICENSE_CONSENT, FieldKind.PASSPORT_CONSENT, FieldKind.CAC_CONSENT,
        -> ConsentInput(session, schema, field, value)
        FieldKind.CAC_BUSINESS_LOOKUP -> CacBusinessLookupInput(session, schema, field, value)
        FieldKind.LIVENESS -> LivenessField(session, section, field, value)
        else -> Text("${field.label}: this kind of field can't be filled here yet.", color = KYCBrand.inkMuted)
    }
}

@Composable
internal fun FieldLabel(text: String) {
    Text(text, color = KYCBrand.ink, fontSize = 14.sp)
}

/**
 * A box showing the picked label (or "Choose …") that opens the items in a sheet with a search
 * box; a pick goes to onPick and closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun OptionPicker(
    label: String,
    shown: String?,
    items: List<Any?>,
    selectedId: String?,
    idFor: (Any?) -> String?,
    labelFor: (Any?) -> String,
    onPick: (Any?) -> Unit,
    detailFor: (Any?) -> String? = { null },
    loading: Boolean = false,
    enabled: Boolean = true,
) {
    // The open flag decides whether the sheet is composed at all, so its search text and sheet
    // state exist only while it is open.
    var open by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        FieldLabel(label)
        Row(
            Modifier.fillMaxWidth()
                .border(1.dp, KYCBrand.muted, RoundedCornerShape(4.dp))
                .clickable(enabled = enabled && !loading) { open = true }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Without a picked label the box reads "Choose" followed by the label, in the muted
            // colour.
            Text(shown ?: "Choose $label", Modifier.weight(1f), color = if (shown != null) KYCBrand.ink else KYCBrand.inkMuted)
            if (loading) CircularProgressIndicator(Modifier.padding(start = 8.dp), color = KYCBrand.primary, strokeWidth = 2.dp)
        }
    }
    if (open) {
        // Skipping the partly expanded state opens the sheet at full height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        val scope = rememberCoroutineScope()
        var query by remember { mutableStateOf("") }
        // Items are kept when their label contains the trimmed query, ignoring case; an empty
        // query keeps every item, and a query of " lag " matches a label "Lagos".
        val filtered = items.filter { labelFor(it).contains(query.trim(), ignoreCase = true) }
        val row = SearchableOptionItem(filtered, selectedId, idFor, onPick, scope, sheetState, { open = false }, labelFor, detailFor)
        ModalBottomSheet(onDismissRequest = { open = false }, sheetState = sheetState) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                placeholder = { Text("Search $label") },
                singleLine = true,
            )
            // Rows index into the filtered list, so positions refer to the current search results
            // and not to items.
            LazyColumn { items(filtered.size) { index -> with(row) { invoke(index) } } }
        }
    }
}

@Composable
private fun FileInput(session: KYCWidgetSession, schema: WidgetSchema, section: WidgetSection, field: WidgetField, value: AnyCodable?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The phase and message are remembered per field id and are not stored in the session; only
    // the uploaded file's details are.
    var phase by remember(field.id) { mutableStateOf(FilePhase.IDLE) }
    var message by remember(field.id) { mutableStateOf<String?>(null) }
    // A cancelled pick gives a null URI and changes nothing.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            phase = FilePhase.UPLOADING
            // On success the returned file name becomes the message and the phase UPLOADED; on any
            // failure, including an unreadable file, the phase is FAILED and the message is the
            // error's text.
            message = runCatching { readUri(context, uri).let { (bytes, name, mime) -> upload(session, schema, section, field, bytes, name, mime) } }
                .fold({ phase = FilePhase.UPLOADED; it }, { phase = FilePhase.FAILED; it.message })
        }
    }
    UploadBox(field.label, value, phase == FilePhase.UPLOADING, phase == FilePhase.FAILED, message) {
        // Any MIME type may be picked; the type check happens during the upload.
        OutlinedButton(onClick = { pick.launch("*/*") }, enabled = phase != FilePhase.UPLOADING) { Text("Choose document") }
    }
}

@Composable
private fun ImageInput(session: KYCWidgetSession, schema: WidgetSchema, section: WidgetSection, field: WidgetField, value: AnyCodable?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var phase by remember(field.id) { mutableStateOf(CamPhase.IDLE) }
    var message by remember(field.id) { mutableStateOf<String?>(null) }
    // The camera and gallery paths share this, so both follow the same upload and phase steps.
    fun send(read: () -> Triple<ByteArray, String, String?>) = scope.launch {
        phase = CamPhase.UPLOADING
        message = runCatching { read().let { (bytes, name, mime) -> upload(session, schema, section, field, bytes, name, mime) } }
            .fold({ phase = CamPhase.UPLOADED; it }, { phase = CamPhase.FAILED; it.message })
    }
    // A cancelled capture gives a null bitmap and starts nothing.
    val take = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) send {
            val out = ByteArrayOutputStream()
            // The preview bitmap is encoded as JPEG at quality 90 and named after the field, so a
            // field named N is uploaded as N.jpg.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            Triple(out.toByteArray(), "${field.name}.jpg", "image/jpeg")
        }
    }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) send { readUri(context, uri) }
    }
    UploadBox(field.label, value, phase == CamPhase.UPLOADING, phase == CamPhase.FAILED, message) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The preview contract takes no input, hence null.
            OutlinedButton(onClick = { take.launch(null) }, enabled = phase != CamPhase.UPLOADING) { Text("Take photo") }
            OutlinedButton(onClick = { pick.launch("image/*") }, enabled = phase != CamPhase.UPLOADING) { Text("Choose photo") }
        }
    }
}

@Composable
private fun UploadBox(label: String, value: AnyCodable?, uploading: Boolean, failed: Boolean, message: String?, buttons: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FieldLabel(label)
        buttons()
        // Upload status comes from the stored value, so a finished upload still shows after the
        // phase state is reset.
        val uploaded = value?.dictValue?.get("fileId")?.stringValue != null
        // Uploading wins over a failure, which wins over an upload on record; a failed retry shows
        // its error even though the earlier file is still stored.
        when {
            uploading -> Text("Uploading…", color = KYCBrand.inkMuted, fontSize = 12.sp)
            failed -> Text(message ?: "Upload failed.", color = KYCBrand.danger, fontSize = 12.sp)
            uploaded -> Text(
                "Uploaded: ${value?.dictValue?.get("fileName")?.stringValue ?: "file on record"}",
                color = KYCBrand.success,
                fontSize = 12.sp,
            )
        }
    }
}

/** The picked content's bytes, display name and MIME type. */
private fun readUri(context: Context, uri: Uri): Triple<ByteArray, String, String?> {
    val resolver = context.contentResolver
    // The display name is read from the provider; a failed query or a missing row falls back to
    // the URI's last path segment, then to "upload".
    val name = runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull() ?: uri.lastPathSegment ?: "upload"
    // A stream that can't be opened throws with the file's name, which the caller's runCatching
    // shows as the failure message.
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Could not read $name.")
    // The resolver may report no type, in which case the MIME type is null.
    return Triple(bytes, name, resolver.getType(uri))
}

/**
 * Uploads through FileUploadAPI (reserve, multipart POST, complete) and stores the result as the
 * field's value; returns the file name. Demo mode checks the type the same way but sends nothing.
 */
private suspend fun upload(
    session: KYCWidgetSession,
    schema: WidgetSchema,
    section: WidgetSection,
    field: WidgetField,
    bytes: ByteArray,
    name: String,
    mime: String?,
): String {
    // In demo mode the type is still detected from the MIME type and name; an unsupported file
    // throws a server error with the code UNSUPPORTED_TYPE, otherwise a random id prefixed "demo-"
    // stands for the upload.
    val result = if (session.config.demoMode) {
        val kind = FileUploadAPI.detect(mime, name)
            ?: throw GraphQLClientError.Server("Unsupported file type for $name.", "UNSUPPORTED_TYPE")
        FileUploadAPI.UploadResult("demo-" + UUID.randomUUID(), kind)
    } else {
        // The real upload is tagged with the process token, the section's provider type and the
        // field's name.
        FileUploadAPI(session.client).upload(bytes, name, mime, schema.processToken, section.providerType, field.name)
    }
    // This is the {fileId, fileName, fileType} shape UploadBox reads back, with fileType taken
    // from the detected kind's raw value.
    session.setValue(
        field.id,
        AnyCodable.of(mapOf("fileId" to result.fileId, "fileName" to name, "fileType" to result.fileEnum.raw)),
    )
    // The caller uses the returned name as its message after a successful upload.
    return name
}
