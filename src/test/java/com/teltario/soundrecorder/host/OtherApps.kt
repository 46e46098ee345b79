package com.teltario.soundrecorder.host

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import com.teltario.aimodels.hub.AiModelHubForSummaries
import com.teltario.chatbotbackend.ChatbotBackendStandIn
import com.teltario.semanticservice.SemanticServiceStandIn
import com.teltario.settings.SettingsAppStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/* The host installs the stand-ins for other apps (stubs/) where the app binds or queries them. */

fun ChatbotBackendStandIn.install(app: Application) {
    val intent = Intent(ChatbotBackendStandIn.ACTION).setPackage(ChatbotBackendStandIn.PACKAGE)
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(ChatbotBackendStandIn.PACKAGE, "${ChatbotBackendStandIn.PACKAGE}.ChatbotService"), this)
}

fun SemanticServiceStandIn.install(app: Application) {
    val intent = Intent(SemanticServiceStandIn.ACTION).setPackage(SemanticServiceStandIn.PACKAGE)
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(SemanticServiceStandIn.PACKAGE, "${SemanticServiceStandIn.PACKAGE}.MLKitManageService"), this)
}

/** Other apps' screens that answer their caller at once, by component: the result code for the request. */
val answeringScreens = HashMap<ComponentName, (Intent) -> Int>()

/** Under the provider's authority, with the user-0 prefix the app writes; and the hub's model request screen. */
fun AiModelHubForSummaries.Companion.install(): AiModelHubForSummaries {
    val provider = Robolectric.buildContentProvider(AiModelHubForSummaries::class.java)
        .create(ProviderInfo().apply { authority = AUTHORITY }).get()
    ShadowContentResolver.registerProviderInternal("0@$AUTHORITY", provider)
    val screen = ComponentName(PACKAGE, "$PACKAGE.ModelRequestActivity")
    shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
        addActivityIfNotPresent(screen)
        addIntentFilterForActivity(screen, IntentFilter(ACTION_REQUEST_MODEL).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }
    answeringScreens[screen] = provider::requestModel
    return provider
}

/** The vendor's Settings app: its overlay-request receiver and its notification permission service. */
fun SettingsAppStandIn.install(app: Application): SettingsAppStandIn {
    app.registerReceiver(overlayRequests, IntentFilter(SettingsAppStandIn.ACTION_DRAW_OVERLAY_REQUEST), Context.RECEIVER_EXPORTED)
    // The Settings app holds its own permission; in this one-process host, that is the process's.
    shadowOf(app).grantPermissions(SettingsAppStandIn.PERMISSION_DRAW_OVERLAY)
    val service = ComponentName(SettingsAppStandIn.PACKAGE, SettingsAppStandIn.NOTIFICATION_PERMISSION_SERVICE)
    val binder = Robolectric.buildService(SettingsAppStandIn.NotificationPermissionService::class.java).create().get().onBind(null)
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(service), service, binder)
    return this
}
