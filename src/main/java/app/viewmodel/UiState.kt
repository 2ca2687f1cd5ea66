/*
 * Loading-screen state: still loading, a failed verification with its attempt number and reason,
 * or a fallback release carrying a reason code.
 */
package app.viewmodel

data class UiState(val step: LoadingStep = LoadingStep.Loading)

sealed class LoadingStep {
    data object Loading : LoadingStep()

    data class VerificationFailed(val attempt: Int, val reason: String) : LoadingStep()

    data class FallbackRelease(val fallbackReason: String) : LoadingStep()
}

/** 没有 routePath 时 activity 对应的目标页。 */
val activityRouteMap = mapOf("deposit" to "/casino/deposit", "vip" to "/casino/vip")
