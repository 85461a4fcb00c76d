/*
 * One location field. Fields of a section whose names share a prefix ("home_country",
 * "home_state", "home_lga") form a group, each at the tier LocationTier.from(name) gives. The
 * country picker lists LocationLoader's countries, the state picker the states loaded for the
 * group's country, the LGA picker the LGAs of its state. A pick stores the entry with its _id,
 * marks the selection (dropping the group's lower lists) and clears the group's lower fields,
 * then loads the next tier.
 */
package ng.netapps.kycinsight.ui.fields

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import ng.netapps.kycinsight.models.AnyCodable
import ng.netapps.kycinsight.models.FieldKind
import ng.netapps.kycinsight.models.WidgetField
import ng.netapps.kycinsight.models.WidgetSection
import ng.netapps.kycinsight.state.KYCWidgetSession

/** The name less its tier word: "home_state" → "home", "country" → "". */
internal fun locationPrefix(name: String) = name.replace(Regex("(?i)[_-]?(country|state|region|province|lga)$"), "")

@Composable
internal fun LocationInput(session: KYCWidgetSession, section: WidgetSection, field: WidgetField, value: AnyCodable?) {
    val loader = remember(session) { LocationLoader.shared(session) }
    val scope = rememberCoroutineScope()
    val loading by loader.loadingTiers.collectAsState()
    val countries by loader.countries.collectAsState()
    val states by loader.statesByPrefix.collectAsState()
    val lgas by loader.lgasByPrefix.collectAsState()
    val prefix = locationPrefix(field.name)
    val tier = LocationTier.from(field.name)
    // Only the country picker lists countries, so only it fetches them.
    if (tier == LocationTier.COUNTRY) LaunchedEffect(loader) { loader.loadCountries() }

    val options = when (tier) {
        LocationTier.COUNTRY -> countries.map { LocOption(it.id, it.name, it.code) }
        LocationTier.STATE -> states[prefix].orEmpty().map { LocOption(it.id, it.name, it.code) }
        LocationTier.LGA -> lgas[prefix].orEmpty().map { LocOption(it, it, null) }
    }
    val picked = value?.dictValue
    OptionPicker(
        label = field.label,
        shown = picked?.get("name")?.stringValue ?: value?.stringValue,
        items = options,
        selectedId = picked?.get("_id")?.stringValue,
        idFor = { (it as LocOption).value },
        labelFor = { (it as LocOption).label },
        detailFor = { (it as LocOption).detail },
        loading = (if (tier == LocationTier.COUNTRY) "all:country" else "$prefix:$tier") in loading,
        enabled = tier == LocationTier.COUNTRY || options.isNotEmpty(),
        onPick = { item ->
            val opt = item as LocOption
            session.setValue(field.id, AnyCodable.of(mapOf("_id" to opt.value, "name" to opt.label, "code" to opt.detail)))
            loader.markSelection(tier, prefix, opt.value)
            section.fields
                .filter { it.kind == FieldKind.LOCATION && locationPrefix(it.name) == prefix && LocationTier.from(it.name) > tier }
                .forEach { session.setValue(it.id, AnyCodable.Null) }
            scope.launch {
                when (tier) {
                    LocationTier.COUNTRY -> loader.loadStates(opt.value, prefix)
                    LocationTier.STATE -> loader.loadLgas(opt.value, prefix)
                    LocationTier.LGA -> Unit
                }
            }
        },
    )
}
