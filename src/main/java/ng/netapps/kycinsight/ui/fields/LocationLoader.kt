/*
 * Keeps the country, state and LGA lists for a session's location pickers as StateFlows the UI can
 * observe. Callers get an instance through shared, load countries once, and record each pick with
 * markSelection before calling loadStates or loadLgas for the same prefix. Each load adds a key to
 * loadingTiers while the fetch runs and removes it when the fetch ends. Picking a higher tier
 * drops the lower-tier lists and selections for that prefix, so lists from an older pick do not
 * remain.
 */
package ng.netapps.kycinsight.ui.fields

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ng.netapps.kycinsight.networking.GraphQLClient
import ng.netapps.kycinsight.networking.LocationAPI
import ng.netapps.kycinsight.networking.LocationCountry
import ng.netapps.kycinsight.networking.LocationState
import ng.netapps.kycinsight.state.KYCWidgetSession

/**
 * Caches country/state/lga fetches for the location fields of a
 * single widget session. The country list is fetched once; state
 * and lga lists are stored per field prefix.
 *
 * Lifecycle: scope the loader to the widget session; on session
 * end call [evict] so the next session pulls fresh server data.
 */
class LocationLoader private constructor(
    session: KYCWidgetSession,
) {
    /**
     * Built once in init from the session's endpoint and public key, and used by every load.
     */
    private val api: LocationAPI

    // MARK: Cached state

    private val _countries = MutableStateFlow<List<LocationCountry>>(emptyList())
    val countries: StateFlow<List<LocationCountry>> = _countries.asStateFlow()

    /**
     * Keyed by field prefix so separate location groups on one form keep separate lists; reloading
     * a prefix replaces its whole entry.
     */
    private val _statesByPrefix = MutableStateFlow<Map<String, List<LocationState>>>(emptyMap())
    val statesByPrefix: StateFlow<Map<String, List<LocationState>>> = _statesByPrefix.asStateFlow()

    private val _lgasByPrefix = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    val lgasByPrefix: StateFlow<Map<String, List<String>>> = _lgasByPrefix.asStateFlow()

    /**
     * Holds keys such as "all:country" or "home:STATE" only while that fetch runs, so the UI can
     * check membership to show progress.
     */
    private val _loadingTiers = MutableStateFlow<Set<String>>(emptySet())
    val loadingTiers: StateFlow<Set<String>> = _loadingTiers.asStateFlow()

    // prefix → selected country/state id.
    private val _selectedCountryIds = MutableStateFlow<Map<String, String>>(emptyMap())
    val selectedCountryIds: StateFlow<Map<String, String>> = _selectedCountryIds.asStateFlow()

    private val _selectedStateIds = MutableStateFlow<Map<String, String>>(emptyMap())
    val selectedStateIds: StateFlow<Map<String, String>> = _selectedStateIds.asStateFlow()

    init {
        api = LocationAPI(
            GraphQLClient(
                session.config.gqlEndpoint,
                session.config.publicKey,
            ),
        )
    }

    // MARK: Public API

    fun markSelection(tier: LocationTier, prefix: String, id: String) {
        // Example: COUNTRY for prefix "home" with id "NG" stores home→NG and removes the "home"
        // entries from the state selections, state lists and LGA lists, leaving other prefixes as
        // they were.
        when (tier) {
            LocationTier.COUNTRY -> {
                _selectedCountryIds.value = _selectedCountryIds.value + (prefix to id)
                _selectedStateIds.value = _selectedStateIds.value - prefix
                _statesByPrefix.value = _statesByPrefix.value - prefix
                _lgasByPrefix.value = _lgasByPrefix.value - prefix
            }

            LocationTier.STATE -> {
                _selectedStateIds.value = _selectedStateIds.value + (prefix to id)
                _lgasByPrefix.value = _lgasByPrefix.value - prefix
            }

            // LGA is the lowest tier, so no cached data depends on it and nothing changes.
            LocationTier.LGA -> { /* terminal */ }
        }
    }

    suspend fun loadCountries() {
        // Skips the fetch once the list is non-empty; a failed fetch leaves it empty, so a later
        // call tries again.
        if (_countries.value.isNotEmpty()) return
        val key = "all:country"
        _loadingTiers.value = _loadingTiers.value + key
        try {
            _countries.value = api.countries()
        } catch (_: Throwable) {
            // leave the country list empty on failure
        } finally {
            // Runs on success, failure or cancellation, so the key never stays in the set.
            _loadingTiers.value = _loadingTiers.value - key
        }
    }

    suspend fun loadStates(countryId: String, prefix: String) {
        val key = "$prefix:${LocationTier.STATE}"
        _loadingTiers.value = _loadingTiers.value + key
        try {
            // The map is updated only after the call returns, so on failure the prefix keeps
            // whatever entry it had before, and only while the prefix's country is still the one
            // asked for, so a late answer for an older pick is dropped.
            val states = api.states(countryId)
            if (_selectedCountryIds.value[prefix] == countryId) _statesByPrefix.value = _statesByPrefix.value + (prefix to states)
        } catch (_: Throwable) {
            // empty fallback
        } finally {
            _loadingTiers.value = _loadingTiers.value - key
        }
    }

    suspend fun loadLgas(stateId: String, prefix: String) {
        val key = "$prefix:${LocationTier.LGA}"
        _loadingTiers.value = _loadingTiers.value + key
        try {
            val lgas = api.lgas(stateId)
            if (_selectedStateIds.value[prefix] == stateId) _lgasByPrefix.value = _lgasByPrefix.value + (prefix to lgas)
        } catch (_: Throwable) {
            // empty fallback
        } finally {
            _loadingTiers.value = _loadingTiers.value - key
        }
    }

    companion object {
        // Per-session instances, keyed on the session's identity
        // hash so two concurrent widget sessions don't share a
        // loader.
        private val registry = mutableMapOf<Int, LocationLoader>()

        /**
         * Returns the loader associated with [session], creating
         * one on first access. Use this rather than the constructor
         * (which is private).
         */
        fun shared(session: KYCWidgetSession): LocationLoader {
            // Identity hash rather than equals, so two distinct session objects get separate
            // loaders even if they compare equal.
            val key = System.identityHashCode(session)
            return registry.getOrPut(key) { LocationLoader(session) }
        }

        /** Drops the memoised loader for [session]. */
        fun evict(session: KYCWidgetSession) {
            // The next shared call for this session then builds a new loader with empty caches.
            registry.remove(System.identityHashCode(session))
        }
    }
}
