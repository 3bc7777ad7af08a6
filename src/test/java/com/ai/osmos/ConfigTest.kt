/*
 * Checks how ConfigManager, the shared config store that OsmosSDK.initialize fills, is loaded and
 * replaced. Initialising from a map and then loading a JSON string must replace the whole config,
 * so sections absent from the second source read back as null. A Config object passed to
 * initialize must win over an older loaded config in real requests. Every malformed source must
 * report ERROR_CONFIGURATION and leave the config unloaded. The debug flag of the latest load
 * decides whether DebugLogger writes anything.
 */
package com.ai.osmos

import android.util.Log
import com.ai.osmos.AdFetcherSDK.AdFetcherSDK
import com.ai.osmos.utils.Config
import com.ai.osmos.utils.ConfigManager
import com.ai.osmos.utils.DebugLogger
import com.ai.osmos.utils.DisplayAdConfig
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    @get:Rule val server = MockWebServer()

    @Test fun initializeFromMapThenStringLoadsTheConfig() {
        OsmosSDK.initialize(app, mapOf(
            "client_id" to "c1", "debug" to false,
            "display_ads" to mapOf("domain_uri" to "http://d.example", "close_button_sec" to 4),
            "register_event" to mapOf("domain_uri" to "http://e.example")))
        val first = ConfigManager.getConfig()
        assertEquals("c1", first.clientId)
        assertEquals("http://d.example", first.displayAds!!.domainUri)
        assertEquals(4, first.displayAds.closeButtonSec)
        // connectionTimeout was not given, so 500 here is the default the config fills in.
        assertEquals(500, first.displayAds.connectionTimeout)
        assertEquals("http://e.example", first.registerEvent!!.domainUri)
        // pla_ads was left out of the map, so its section is null rather than an empty section.
        assertNull(first.plaAds)
        assertTrue(ConfigManager.isConfigLoaded())
        assertEquals("c1", ConfigManager.getString("client_id"))

        ConfigManager.loadConfigFromString(
            """{"client_id":"c2","debug":true,"pla_ads":{"domain_uri":"http://p.example"}}""")
        val second = ConfigManager.getConfig()
        assertEquals("c2", second.clientId)
        assertTrue(ConfigManager.isDebugEnabled())
        assertEquals("http://p.example", second.plaAds!!.domainUri)
        // The loaded string has no display_ads, so the section from the earlier map is not carried
        // over.
        assertNull(second.displayAds)
    }

    /** A host app may hand a Config object instead of JSON; later requests must carry its client_id. */
    @Test fun initializeWithConfigObjectDrivesRequests() = runBlocking {
        // A stale config is loaded first, so the client_id check below proves the Config object
        // replaced it.
        ConfigManager.loadConfigFromString("""{"client_id":"stale"}""")
        OsmosSDK.initialize(app, Config("c3", false, DisplayAdConfig(server.base(), 500, 2, 0, 0), null, null))
        // An empty ads map still counts as success: no error is reported, and the raw body comes
        // back as data.
        server.answer("""{"ads":{}}""")
        val errors = Errors()
        val result = AdFetcherSDK().fetchDisplayAdsWithPt(UBID, "HOME", 1, errorCallback = errors)
        assertEquals(emptyList<String>(), errors.codes)
        assertEquals("c3", server.next().q("client_id"))
        assertEquals("""{"ads":{}}""", result.data())
    }

    @Test fun badConfigsReachTheCallbackAsConfigurationError() {
        val errors = Errors()
        // Six bad sources in turn: an empty map, an empty string, resource id zero, a negative id,
        // an id with no resource, and truncated JSON. Each adds one code.
        OsmosSDK.initialize(app, emptyMap<String, Any>(), errors)
        ConfigManager.loadConfigFromString("", errors)
        OsmosSDK.initialize(app, 0, errors)
        OsmosSDK.initialize(app, -5, errors)
        OsmosSDK.initialize(app, 0x7f0effff, errors) // positive id with no such raw resource
        ConfigManager.loadConfigFromString("""{"client_id":""", errors)
        assertEquals(List(6) { "ERROR_CONFIGURATION" }, errors.codes)
        // After the failures, no config may be left loaded.
        assertFalse(ConfigManager.isConfigLoaded())
    }

    @Test fun debugFlagSwitchesDebugLogger() {
        // Clears the log so that output from earlier tests under this tag cannot be counted.
        ShadowLog.clear()
        ConfigManager.loadConfigFromString("""{"client_id":"c","debug":true}""")
        DebugLogger.log("OSMOS_T", "loud")
        ConfigManager.loadConfigFromString("""{"client_id":"c","debug":false}""")
        DebugLogger.log("OSMOS_T", "quiet")
        val logs = ShadowLog.getLogsForTag("OSMOS_T")
        // Only the message logged while debug was on appears, and it is logged at DEBUG level.
        assertEquals(listOf("loud"), logs.map { it.msg })
        assertEquals(Log.DEBUG, logs.single().type)
    }
}
