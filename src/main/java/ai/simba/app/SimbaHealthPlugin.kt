/*
 * Gives the web page Health Connect through HealthBridge: SDK status, the permission screen and
 * the granted set, daily metric points, and the apps that wrote data. The calls that read data go
 * through resolveWith, which runs them on a background coroutine scope and turns an exception into
 * a rejection carrying its message. sdkStatus answers at once, while requestPermissions answers
 * only later, from the activity callback.
 */
package ai.simba.app

import androidx.activity.result.ActivityResult
import androidx.health.connect.client.PermissionController
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Brings HealthBridge's jobs to the page. Suspending calls run on Dispatchers.IO, so none blocks
 * the bridge; each resolves or rejects its call.
 */
@CapacitorPlugin(name = "SimbaHealth")
class SimbaHealthPlugin : Plugin() {

    /**
     * SupervisorJob keeps one failed call from cancelling the scope, so later calls can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @PluginMethod
    fun sdkStatus(call: PluginCall) = call.resolve(JSObject().put("status", HealthBridge.sdkStatus(context)))

    /** Opens Health Connect's permission screen; answers with the granted set once it closes. */
    @PluginMethod
    override fun requestPermissions(call: PluginCall) {
        val intent = PermissionController.createRequestPermissionResultContract()
            .createIntent(context, HealthBridge.PERMISSIONS)
        startActivityForResult(call, intent, "permissionsResult")
    }

    @ActivityCallback
    private fun permissionsResult(call: PluginCall?, result: ActivityResult) {
        // The ActivityResult is not read; the answer is the granted set queried afresh, so a
        // denial and a dismissed screen are handled alike.
        if (call != null) grantedPermissions(call)
    }

    @PluginMethod
    fun grantedPermissions(call: PluginCall) = resolveWith(call) {
        JSObject().put("granted", JSArray(HealthBridge.grantedPermissions(context)))
    }

    @PluginMethod
    fun readMetrics(call: PluginCall) {
        // A missing days rejects at once, and the elvis returns Unit, so no coroutine starts.
        val days = call.getInt("days") ?: return call.reject("days is required")
        resolveWith(call) { JSObject().put("points", HealthBridge.readMetrics(context, days)) }
    }

    @PluginMethod
    fun discoverSources(call: PluginCall) = resolveWith(call) {
        val days = call.getInt("days")
        // Without days, HealthBridge's own overload chooses the range.
        val sources = if (days != null) HealthBridge.discoverSources(context, days) else HealthBridge.discoverSources(context)
        JSObject().put("sources", sources)
    }

    private fun resolveWith(call: PluginCall, work: suspend () -> JSObject) {
        scope.launch {
            try {
                call.resolve(work())
            } catch (e: Exception) {
                call.reject(e.message, e)
            }
        }
    }
}
