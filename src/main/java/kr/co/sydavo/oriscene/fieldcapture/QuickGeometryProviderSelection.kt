package kr.co.sydavo.oriscene.fieldcapture

/**
 * Picks the on-device geometry provider: the DA3 model when it can run here, else ARCore's own
 * points and depth. The choice and the reason DA3 was passed over are sent to emitEvent.
 */
internal fun selectQuickGeometryProvider(
    modelPath: String,
    emitEvent: (String, Map<String, Any?>) -> Unit,
): QuickGeometryProvider {
    val da3 = Da3QuickGeometryProvider()
    val selected: QuickGeometryProvider = if (da3.available) da3 else ArCoreQuickGeometryProvider()
    emitEvent(
        "quick_geometry_provider_selected",
        mapOf(
            "providerId" to selected.providerId,
            "modelPath" to modelPath,
            "da3UnavailableReason" to da3.unavailableReason.takeIf { selected !== da3 },
        ),
    )
    return selected
}
