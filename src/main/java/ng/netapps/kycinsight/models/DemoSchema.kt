/*
 * Builds a fixed, hard-coded three-step form schema in memory, with no parsing or I/O. Fields are
 * grouped into sections, sections into steps, and the steps are returned in a WidgetSchema with a
 * literal token string. Every step and section stays INITIALIZED except the three step-two
 * sections, which are set to APPROVED, PENDING and REJECTED.
 */
package ng.netapps.kycinsight.models

object DemoSchema {
    /**
     * Builds a new object graph on every call and caches nothing, so each caller gets its own
     * lists.
     */
    fun make(): WidgetSchema {
        // The SELECT and RADIO fields carry option lists, each pairing a display label with a
        // short stored value, such as "Male" with "m".
        val personalFields = listOf(
            WidgetField("fullName", "fullName", "Full name", FieldKind.TEXT, true),
            WidgetField("email", "email", "Email address", FieldKind.EMAIL, true),
            WidgetField("phone", "phone", "Phone number", FieldKind.TEXT, true),
            WidgetField("dob", "dob", "Date of birth", FieldKind.DATE, true),
            WidgetField(
                "gender", "gender", "Gender", FieldKind.SELECT, true,
                options = listOf(
                    WidgetOption("Male", "m"),
                    WidgetOption("Female", "f"),
                    WidgetOption("Prefer not to say", "x"),
                ),
            ),
            WidgetField(
                "marital", "marital", "Marital status", FieldKind.RADIO, false,
                options = listOf(
                    WidgetOption("Single", "single"),
                    WidgetOption("Married", "married"),
                    WidgetOption("Other", "other"),
                ),
            ),
            WidgetField(
                "terms", "terms",
                "I agree to the verification terms and consent to data processing.",
                FieldKind.CHECKBOX, true,
            ),
        )
        // In every section here the first and fourth arguments are the same string, and the fifth
        // is a separate snake_case key.
        val personal = WidgetSection("p_personal", "Personal information", WidgetStatus.INITIALIZED, "p_personal", "personal_info", personalFields)

        val addressFields = listOf(
            WidgetField("street", "street", "Street", FieldKind.TEXT, true),
            WidgetField("city", "city", "City", FieldKind.TEXT, true),
            WidgetField(
                "country", "country", "Country", FieldKind.SELECT, true,
                options = listOf(
                    WidgetOption("Nigeria", "NG"),
                    WidgetOption("Ghana", "GH"),
                    WidgetOption("Kenya", "KE"),
                    WidgetOption("South Africa", "ZA"),
                ),
            ),
        )
        val address = WidgetSection("p_address", "Address", WidgetStatus.INITIALIZED, "p_address", "address", addressFields)

        // Only the file and image fields pass a docType; text and choice fields leave it out.
        val selfieFields = listOf(
            WidgetField("selfie", "selfie", "Take a selfie", FieldKind.IMAGE, true, docType = "selfie"),
            WidgetField("documentFront", "documentFront", "Document — front", FieldKind.FILE, true, docType = "id_document"),
        )
        val selfie = WidgetSection("p_selfie", "Selfie + liveness", WidgetStatus.INITIALIZED, "p_selfie", "selfie", selfieFields)

        // Step one takes the three sections above in list order: personal, address, selfie.
        val tier1 = WidgetStep("tier_1", "Personal details", "tier_1", WidgetStatus.INITIALIZED, listOf(personal, address, selfie))

        // Step two's sections are the only ones preset to a non-INITIALIZED status, one each of
        // APPROVED, PENDING and REJECTED.
        val ninConsent = WidgetSection(
            "p_nin", "NIN consent", WidgetStatus.APPROVED, "p_nin", "nin_consent",
            listOf(WidgetField("nin", "nin", "Verify your NIN", FieldKind.NIN_CONSENT, true)),
        )
        val emailVerification = WidgetSection(
            "p_email_verify", "Email verification", WidgetStatus.PENDING, "p_email_verify", "email_verification",
            listOf(WidgetField("verify_email", "verify_email", "Confirm your email", FieldKind.EMAIL, true)),
        )
        // This section mixes a required file with two fields whose flag is false, the same flag
        // value as marital status earlier and matching their "(optional)" labels.
        val supportingDocument = WidgetSection(
            "p_doc", "Supporting document", WidgetStatus.REJECTED, "p_doc", "document_upload",
            listOf(
                WidgetField("doc", "doc", "Supporting document", FieldKind.FILE, true, docType = "supporting_doc"),
                WidgetField("notes", "notes", "Notes (optional)", FieldKind.TEXT, false),
                WidgetField("website", "website", "Website (optional)", FieldKind.URL, false),
            ),
        )
        // The step stays INITIALIZED even though its sections carry other statuses; nothing here
        // derives a step's status from its sections.
        val tier2 = WidgetStep("tier_2", "Identity verification", "tier_2", WidgetStatus.INITIALIZED, listOf(ninConsent, emailVerification, supportingDocument))

        val confirmation = WidgetSection(
            "p_confirm", "Confirmation", WidgetStatus.INITIALIZED, "p_confirm", "confirm",
            listOf(
                WidgetField(
                    "confirm", "confirm",
                    "I confirm that everything I've submitted is accurate.",
                    FieldKind.CHECKBOX, true,
                ),
            ),
        )
        // The last step holds a single section with one checkbox field.
        val tier3 = WidgetStep("tier_3", "Final review", "tier_3", WidgetStatus.INITIALIZED, listOf(confirmation))

        // Steps are passed as tier_1, tier_2, tier_3, and the first argument is the same literal
        // string on every call.
        return WidgetSchema("demo-process-token", listOf(tier1, tier2, tier3))
    }
}
